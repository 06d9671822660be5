package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetec.jni.EdgePreservingMaskFilter;
import com.solderia.rippleeffectmaker.Completion;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.filter.Callbacks.CountCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.DoneCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.FilterCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.filter.Callbacks.ValueCallback;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.PostUploader;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.models.ImageLayer;
import com.solderia.rippleeffectmaker.models.PostResponse;
import com.solderia.rippleeffectmaker.models.TextLayer;
import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.Pulse;
import com.solderia.rippleeffectmaker.opengl.QuadShape;
import com.solderia.rippleeffectmaker.opengl.filter.VideoFilterGroup;
import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;
import com.solderia.rippleeffectmaker.opengl.video.ExportBuilder;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.opengl.video.QuadVertices;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.opengl.video.VideoPulseRenderer;
import com.solderia.rippleeffectmaker.opengl.video.VideoRenderer;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.DeviceCapability;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.InitialsDrawable;
import com.solderia.rippleeffectmaker.util.ScaleDetector;
import com.solderia.rippleeffectmaker.util.Vector2D;
import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;
import com.solderia.rippleeffectmaker.view.customviews.SaveShareBottomSheet;
import com.solderia.rippleeffectmaker.view.customviews.UiControlButtons;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;
import com.solderia.rippleeffectmaker.view.popup.ModalPanel;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class EffectEditorView extends EditToolView implements SurfaceTexture.OnFrameAvailableListener,
        View.OnTouchListener, DoneCallback, FilterCallback, ValueCallback, CountCallback,
        QuadVertices.GPUImageViewListener, QuadVertices.RecorderListener,
        RippleEffectView.ShapeTouchListener, UiControlTools.OnTouchModeChangeListener,
        ExportDialog.ExportListener, MiniFilterPanel.EditorHost {
    /**
     * Both paints are created in initPaints: strokePaint outlines the selected layer's quad at
     * half of lineWidth, and fillPaint fills the round corner handles that are drawn only in pan
     * mode.
     */
    private Paint strokePaint;
    private Paint fillPaint;
    private float lineWidth;
    /**
     * View size minus padding, set in onSizeChanged; drag deltas and the screen-to-image mapping
     * divide by these, so onSizeChanged must have run before the first touch is handled.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Set by the four picker entry points and read when a picked item comes back: true makes the
     * callback overwrite the current layer instead of adding a new one. addTextLayer clears it
     * after a text replace.
     */
    private boolean isReplacing;
    private MediaPlayer musicPlayer;
    /**
     * True while the pulse panel is open; setCurrentLayer, updateLayerUi and onShapeTouchEnd check
     * it to keep the pulse editor in step with the selection.
     */
    private boolean pulseEditing;
    private RelativeLayout pulseContainer;
    private ImageLayer baseLayer;
    private UiControlButtons controlButtons;
    private AnimFilterPanel animationPanel;
    private PulseEditorView pulsePanel;
    /**
     * Created lazily by getFilter; setPlayPauseUI and startPulseAnimation call it without a null
     * check, so getFilter must have run (setBitmap does so) before playback state changes.
     */
    private VideoFilterGroup animationFilter;
    /**
     * advanceAnimation raises frameCounter on every tick and derives animationProgress as
     * frameCounter / cycleFrames; animationTime grows separately. The tick loop zeroes all three
     * when playback stops.
     */
    private float animationProgress;
    private float animationTime;
    /**
     * Bound to a HandlerThread made in startPulseAnimation; the tick loop quits that looper when
     * playback stops, so each start creates a fresh thread and handler.
     */
    private Handler animationHandler;
    private float frameCounter;
    private RippleEffectView rippleView;
    /**
     * Points at the first video layer's SurfaceTexture; updateSurfaceTexture re-picks it after
     * layers are added, moved or removed.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * onFrameRendered turns the time since lastFrameTime into seconds in elapsedSeconds, which
     * advanceAnimation adds to its frame counter once and then zeroes.
     */
    private long lastFrameTime;
    private float elapsedSeconds;
    private String outputPath;
    private LayerPanel layerPanel;
    private ByteBuffer quadBuffer;
    /**
     * isRecording blocks repeated onRecordingStarted calls within one export; recordingRequested
     * blocks a second startRecording until onRecordingFinished clears both.
     */
    private boolean isRecording;
    private View populatedView;
    private boolean recordingRequested;
    /**
     * RGB copy of scaledBitmap handed to the mask filter in initMask; onApply releases it together
     * with maskMat and rgbaMat.
     */
    private Mat imageMat;
    private UploadDialog competitionDialog;
    private Competition competition;
    private SaveShareBottomSheet exportDialog;
    /**
     * Export size read by startRecording and the export; both paths that set these, onVideoExport
     * and submitToCompetition, round them down to even values first.
     */
    private int exportWidth;
    private int exportHeight;
    private Uri musicUri;
    /**
     * The layer all tools act on. baseLayer or null both count as the base (isBaseLayerSelected).
     * Touches, taps, the layer strip, the pickers and commitChanges all reassign it.
     */
    private MultiTextureFilter.TextureItem currentLayer;
    /**
     * Corner handle radius in pixels, fixed at brushRadius * 1.5 when initPaints runs (15 with the
     * default radius of 10); findLayerAt also sizes its handle hit box from it.
     */
    private float handleRadius;
    private String postCaption;
    /**
     * Cleared by every layer edit, drag and pinch; handleBack consults it, together with hasEdits,
     * before letting the user leave.
     */
    private boolean saved;
    private View disableOverlayView;
    /**
     * originalBitmap is the picked image, scaledBitmap the budget-limited copy that layers, mask
     * and export work on, and maskBitmap the grey mask copied out of maskMat; onApply recycles all
     * of them.
     */
    private Bitmap originalBitmap;
    private Bitmap scaledBitmap;
    private Bitmap previewBitmap;
    private Bitmap maskBitmap;
    private VideoGPUImageView gpuImageView;
    /**
     * Size of scaledBitmap. Layer corners are stored normalized, so they are multiplied by these
     * to get image pixels in findLayerAt.
     */
    private int imageWidth;
    private int imageHeight;
    private VideoPulseRenderer layerFilter;
    private Mat maskMat;
    private Mat rgbaMat;
    /**
     * onDraw draws nothing until the first extra layer has been added.
     */
    private boolean layerAdded = false;
    private float zoom = 1.0F;
    /**
     * Native edge-aware mask painter created once in initMask; brush dabs, undo, redo and
     * cancelStroke all go through it, and its mask is then copied into maskBitmap.
     */
    private EdgePreservingMaskFilter maskFilter = null;
    /**
     * Brush radius and edge strength both run from 1 to 20; onValue and onCount map the 0 to 100
     * slider values onto that range.
     */
    private int brushRadius = 10;
    private int edgeStrength = 10;
    /**
     * Initial slider positions are integer divisions of the starting values: 10 * 100 / 20 = 50
     * for edge strength and 10 * 100 / 20 = 50 for brush radius.
     */
    private int edgeStrengthProgress = edgeStrength * 100 / 20;
    private int brushRadiusProgress = brushRadius * 100 / 20;
    /**
     * Height over width of scaledBitmap, e.g. 0.75 for a 640x480 image; passed to the layer filter
     * and to layer rotation in GestureHandler.
     */
    private float aspectRatio = 1.0F;
    /**
     * Size the image occupies on screen at zoom 1, computed in onSizeChanged; drawLayerBounds maps
     * normalized corners with it.
     */
    private float displayWidth = 0.0F;
    private float displayHeight = 0.0F;
    /**
     * touchMode is what touches do right now; defaultTouchMode is what zoom and pan mode return
     * to. The four brush modes set both, while zoom and pan change only touchMode.
     */
    private TouchMode touchMode = TouchMode.TOUCH_MAGIC_ERASE;
    private TouchMode defaultTouchMode = TouchMode.TOUCH_MAGIC_ERASE;
    private float lastTouchX = 0.0F;
    private float lastTouchY = 0.0F;
    /**
     * Pointer followed by drags; -1 means none, which makes findPointerIndex return -1 so the move
     * is skipped.
     */
    private int activePointerId = -1;
    /**
     * A second finger clears isTouching and sets isMultiTouch, so the rest of that gesture neither
     * paints nor drags until its final ACTION_UP resets both.
     */
    private boolean isTouching = false;
    private boolean isMultiTouch = false;
    private float initialScale = 1.0F;
    /**
     * Image pixels per view pixel. onSizeChanged sets both to the larger of the two axis ratios so
     * the whole image fits inside the view at zoom 1.
     */
    private float widthRatio = 1.0F;
    private float heightRatio = 1.0F;
    private int maxProgress = 100;
    private UiControlTools controlTools = null;
    private LinearLayout optionsLayout = null;
    /**
     * View centre in pixels; the image centre sits here until pan offsets move it.
     */
    private float centerX = 0.0F;
    private float centerY = 0.0F;
    /**
     * Shared playback flag: onTouch ignores touches while it is true, and the animation tick loop
     * shuts itself down once it turns false.
     */
    boolean isPlaying = false;
    /**
     * Factor setBitmap passes to PostUploader.scaleBitmap; it stays at 1 when the picked image is
     * within the pixel budget.
     */
    private float downscaleFactor = 1.0F;
    private boolean soundEnabled = true;
    /**
     * Pan offsets last sent to gpuImageView during a zoomed eraser-tab drag; ACTION_UP stores them
     * into viewTransform.
     */
    private float panX = 0.0F;
    private float panY = 0.0F;
    /**
     * Bottom tab: 0 layers, 1 mask eraser, 2 animation, 3 audio, as wired in inflateMenu;
     * isEraserTab and isAnimationTab test it.
     */
    private int selectedTab = 0;
    /**
     * Reused buffer of four line segments, four floats each, filled by drawLayerBounds so onDraw
     * allocates nothing.
     */
    private float[] linePoints = new float[16];
    /**
     * Index of the corner handle under the last touch-down in pan mode, or -1 for none; drags pass
     * it to the layer transform.
     */
    private int selectedCorner = -1;
    /**
     * One callback handed to every picker (videos, images, text, cutouts, audio); depending on
     * which result arrives, it adds or replaces a layer, sets the music track or uploads a
     * finished video.
     */
    private ImageLoadListener mediaPickCallback = new ImageLoadListener() {
        // A picked video with its sticker settings. isReplacing decides between a new video layer
        // and swapping the source of the current one; frameCount is zeroed so the render throttle
        // starts over.
        @Override
        public void onUriSticker(Uri uri, Stickers stickers, int stickerIndex) {
            if (uri != null) {
                EffectEditorView.this.frameCount = 0;
                if (!EffectEditorView.this.isReplacing) {
                    EffectEditorView.this.addVideoWithStickers(uri.toString(), stickers, stickerIndex);
                } else {
                    EffectEditorView.this.replaceVideoWithStickers(uri.toString(), stickers, stickerIndex);
                }
            } else {
                Toast.makeText(EffectEditorView.this.activity, "No Video selected..", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onUriNameScale(Uri uri, String path, float duration) {
            if (uri != null) {
                EffectEditorView.this.frameCount = 0;
                // Adds a new video layer carrying the current layer's sticker settings. The
                // current layer must be a MultiTextureFilter.VideoItem here.
                EffectEditorView.this.addVideoWithStickers(uri.toString(),
                        (Stickers) ((MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer).effectHolder,
                        ((MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer).getFilterIndex());
            } else {
                Toast.makeText(EffectEditorView.this.activity, "No Video selected..", Toast.LENGTH_SHORT).show();
            }
        }

        // A non-null uri becomes the music track and prepareMusic replaces any existing music
        // player; a null uri leaves the current music untouched.
        @Override
        public void onUriNameFailed(Uri uri, String name) {
            if (uri == null) {
                return;
            }
            EffectEditorView.this.musicUri = uri;
            EffectEditorView.this.prepareMusic();
        }

        // Decodes a picked image through the content resolver and adds it as an image layer; a
        // stream that cannot be opened or decoded shows the corrupted-image error. The stream is
        // closed in finally on every path.
        @Override
        public void onUriName(Uri uri, String name) {
            if (uri != null) {
                InputStream in = null;
                try {
                    in = EffectEditorView.this.activity.getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        EffectEditorView.this.addImageLayer(bitmap);
                    } else {
                        EffectEditorView.this.activity.showErrorResource(R.string.image_corrupted);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    EffectEditorView.this.activity.showErrorResource(R.string.image_corrupted);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // A ready bitmap goes straight to addImageLayer; null adds nothing.
        @Override
        public void onBitmap(Bitmap bitmap) {
            super.onBitmap(bitmap);
            if (bitmap != null) {
                EffectEditorView.this.addImageLayer(bitmap);
            }
        }

        // Rendered text plus its metadata; addTextLayer either adds a new text layer or, when
        // isReplacing, updates the current one in place.
        @Override
        public void onBitmapWithMetadata(Bitmap bitmap, TextMetadata metadata) {
            if (bitmap != null) {
                EffectEditorView.this.addTextLayer(bitmap, metadata);
            }
        }

        // Called with the exported file only when posting to a competition, so competition is set
        // here. Uploads it with caption, export size and competition hash; the audio flag is true
        // only when sound is on and music was chosen. Both outcomes clear competition.
        @Override
        public void onUri(Uri uri) {
            if (uri != null) {
                EffectEditorView.this.activity.showProgress(Boolean.valueOf(false),
                        EffectEditorView.this.activity.getResources().getString(R.string.uploading));
                PostUploader.getInstance()
                        .uploadVideoPost("EFFECTS", EffectEditorView.this.soundEnabled && EffectEditorView.this.musicUri != null,
                                EffectEditorView.this.postCaption, EffectEditorView.this.exportWidth,
                                EffectEditorView.this.exportHeight, uri.toString(),
                                EffectEditorView.this.competition.getCompetitionHash(), new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object result) {
                        EffectEditorView.this.activity.hideProgress();
                        EffectEditorView.this.competition = null;
                        PostResponse response = (PostResponse) result;
                        // Only status code 2000 counts as success; any other code, or a null
                        // response, shows the generic error.
                        if (response != null && response.getStatusCode() == 2000) {
                            if (EffectEditorView.this.competitionDialog != null
                                    && EffectEditorView.this.competitionDialog.isShowing()) {
                                EffectEditorView.this.competitionDialog.dismiss();
                            }
                            LightxCommunity.loadMyPosts();
                            EffectEditorView.this.activity.showRateDialogIfNeeded();
                            // The time stored here is what canUpload measures its waiting period
                            // from.
                            AppSettings.putLong(MainApplication.getInstance(),
                                    "last_upload_timestamp", System.currentTimeMillis());
                            Toast.makeText(EffectEditorView.this.activity, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            EffectEditorView.this.activity.showErrorResource(R.string.generic_error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        EffectEditorView.this.activity.hideProgress();
                        EffectEditorView.this.competition = null;
                        Toast.makeText(EffectEditorView.this.activity,
                                EffectEditorView.this.activity.getResources().getString(R.string.generic_error),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };
    private int frameCount = 0;
    ModalPanel modalPanel = null;
    private boolean refreshPending = false;
    private boolean animationRunning = false;
    private float cycleFrames = 30.0F;
    private boolean frameReady = true;
    private long lastUpdateTime = 0L;
    private boolean layerStripVisible = true;
    private ViewTransform viewTransform;
    private ScaleDetector scaleDetector;

    public EffectEditorView(Context context, ToolbarFragment fragment) {
        super(context, fragment);
        // The view draws layer outlines itself, so setWillNotDraw(false) is needed for onDraw to
        // run; it is also its own touch listener, and onTouch forwards events to the
        // ScaleDetector.
        setWillNotDraw(false);
        setOnTouchListener(this);
        viewTransform = new ViewTransform();
        scaleDetector = new ScaleDetector(context, new GestureHandler());
        isZoomEnabled = true;
    }

    /**
     * Text arrives as a rendered bitmap, scaled to the pixel budget, with a lettered tile as its
     * strip thumbnail. In replace mode the current layer, which must be a TextLayer, is updated in
     * place and re-uploaded via applyLayerPreview; otherwise a new TextLayer is added and, once
     * the filter reports it ready, it gets the default sticker, the shared mask and becomes
     * current, and the UI is rebuilt on the main looper.
     */
    private void addTextLayer(Bitmap bitmap, TextMetadata metadata) {
        Bitmap layerBitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
        // The thumbnail is a 120x120 tile with the letter T in the app colour, drawn into its own
        // ARGB_8888 bitmap below.
        InitialsDrawable drawable = InitialsDrawable.builder().beginConfig().width(120)
                .height(120).applyStyle().endConfig()
                .build("T", getResources().getColor(R.color.app_default));
        Canvas canvas = new Canvas();
        Bitmap thumbnail = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(thumbnail);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        if (isReplacing) {
            isReplacing = false;
            TextLayer editedLayer = (TextLayer) getCurrentLayer();
            editedLayer.thumbnail = thumbnail;
            editedLayer.setBitmap(layerBitmap);
            editedLayer.setTextMetadata(metadata);
            applyLayerPreview(editedLayer, layerBitmap);
            return;
        }
        TextLayer textLayer = new TextLayer();
        textLayer.setTextMetadata(metadata);
        textLayer.setBitmap(layerBitmap);
        textLayer.thumbnail = thumbnail;
        // onItemReady fires once the layer filter has created the texture; the item is then cast
        // to VideoItem, so the filter must hand back one.
        layerFilter.addLayer(textLayer, layerBitmap, new MultiTextureFilter.ItemCallback() {
            @Override
            public void onItemReady(MultiTextureFilter.TextureItem layer) {
                MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) layer;
                textureLayer.effectHolder = AppUtils.getDefaultSticker();
                textureLayer.setFilterIndex(0);
                EffectEditorView.this.layerFilter.setMaskBitmap(EffectEditorView.this.maskBitmap);
                EffectEditorView.this.layerAdded = true;
                EffectEditorView.this.currentLayer = layer;
                EffectEditorView.this.refreshPending = true;
                EffectEditorView.this.gpuImageView.setRenderEnabled(true);
                EffectEditorView.this.updateCurrentLayer();
                // UI work is posted to the main looper so it runs on the UI thread whichever
                // thread delivers onItemReady. It reselects tab 0, rebuilds the tool row for the
                // new layer, dismisses any open panel and rebuilds the layer strip.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((RippleEditFragment) EffectEditorView.this.fragment).setLayerVisible(true);
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .setPlayVisible(EffectEditorView.this.layerFilter.hasEdits());
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .updateActionBarIcons(EffectEditorView.this.layerFilter.hasEdits());
                        EffectEditorView.this.setPlayPauseUI(EffectEditorView.this.isPlaying);
                        EffectEditorView.this.selectedTab = 0;
                        EffectEditorView.this.controlButtons.setSelectedIndex(EffectEditorView.this.selectedTab);
                        EffectEditorView.this.showLayerTools(false);
                        if (EffectEditorView.this.modalPanel != null) {
                            EffectEditorView.this.modalPanel.dismiss();
                        }
                        EffectEditorView.this.showLayerPanel();
                    }
                });
            }
        });
    }

    /**
     * A base layer change replaces the GL base image directly; any other layer has its texture
     * replaced in the filter, and the layer strip is refreshed on the main looper once that is
     * done. A render is requested in both cases.
     */
    @Override
    public void applyLayerPreview(MultiTextureFilter.VideoItem layer, Bitmap bitmap) {
        if (layer != baseLayer) {
            layerFilter.replaceLayer(layer, bitmap, new MultiTextureFilter.ItemCallback() {
                @Override
                public void onItemReady(MultiTextureFilter.TextureItem updatedLayer) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (EffectEditorView.this.layerPanel != null) {
                                EffectEditorView.this.layerPanel.refreshLayers();
                            }
                        }
                    });
                }
            });
        } else {
            gpuImageView.setBaseImage(bitmap);
        }
        gpuImageView.requestRender();
    }

    /**
     * Same flow as the add branch of addTextLayer, but the thumbnail is a 120x120 copy of the
     * image itself and there is no replace branch.
     */
    private void addImageLayer(Bitmap bitmap) {
        Bitmap layerBitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
        Bitmap thumbnail = BitmapUtils.createThumbnail(layerBitmap, 120, 120);
        ImageLayer imageLayer = new ImageLayer();
        imageLayer.setBitmap(layerBitmap);
        imageLayer.thumbnail = thumbnail;
        layerFilter.addLayer(imageLayer, layerBitmap, new MultiTextureFilter.ItemCallback() {
            @Override
            public void onItemReady(MultiTextureFilter.TextureItem layer) {
                MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) layer;
                textureLayer.effectHolder = AppUtils.getDefaultSticker();
                textureLayer.setFilterIndex(0);
                EffectEditorView.this.layerFilter.setMaskBitmap(EffectEditorView.this.maskBitmap);
                EffectEditorView.this.layerAdded = true;
                EffectEditorView.this.currentLayer = layer;
                EffectEditorView.this.refreshPending = true;
                EffectEditorView.this.gpuImageView.setRenderEnabled(true);
                EffectEditorView.this.updateCurrentLayer();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((RippleEditFragment) EffectEditorView.this.fragment).setLayerVisible(true);
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .setPlayVisible(EffectEditorView.this.layerFilter.hasEdits());
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .updateActionBarIcons(EffectEditorView.this.layerFilter.hasEdits());
                        EffectEditorView.this.setPlayPauseUI(EffectEditorView.this.isPlaying);
                        EffectEditorView.this.selectedTab = 0;
                        EffectEditorView.this.controlButtons.setSelectedIndex(EffectEditorView.this.selectedTab);
                        EffectEditorView.this.showLayerTools(false);
                        if (EffectEditorView.this.modalPanel != null) {
                            EffectEditorView.this.modalPanel.dismiss();
                        }
                        EffectEditorView.this.showLayerPanel();
                    }
                });
            }
        });
    }

    /**
     * Builds a new LayerPanel on every call, with the base layer selected, and swaps it into the
     * fragment's layer container in place of whatever panel was there.
     */
    private void showLayerPanel() {
        layerPanel = new LayerPanel(activity, this);
        layerPanel.selectLayer(baseLayer);
        ((RippleEditFragment) fragment).getLayerContainer().removeAllViews();
        ((RippleEditFragment) fragment).getLayerContainer().setVisibility(View.VISIBLE);
        ((RippleEditFragment) fragment).getLayerContainer().addView(layerPanel.createView());
    }

    /**
     * Replaces any existing music player with one for musicUri, prepared asynchronously. Volume is
     * applied once prepared, because updateVolume decides between music and video sound;
     * completion restarts the track only while isPlaying, which loops it by hand since setLooping
     * is false.
     */
    private void prepareMusic() {
        if (musicUri == null) {
            return;
        }
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            musicPlayer = new MediaPlayer();
            musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            musicPlayer.setDataSource(activity, musicUri, null);
            musicPlayer.setLooping(false);
            musicPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    EffectEditorView.this.updateVolume();
                }
            });
            musicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    if (EffectEditorView.this.isPlaying) {
                        EffectEditorView.this.musicPlayer.start();
                    }
                }
            });
            musicPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each brush mode pauses playback, becomes both the current and the default mode, and can show
     * its slider: the manual modes get the radius slider, the magic modes the edge-strength
     * slider. TOUCH_ZOOM changes only touchMode, so leaving zoom returns to the last brush mode.
     */
    @Override
    public void onModeChanged(TouchMode mode, boolean showSlider) {
        switch (mode) {
            case MANUAL_ERASE_MODE:
                pausePlayback();
                touchMode = TouchMode.MANUAL_ERASE_MODE;
                defaultTouchMode = TouchMode.MANUAL_ERASE_MODE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (showSlider) {
                    ((RippleEditFragment) fragment)
                            .showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                }
                break;
            case MANUAL_SELECT_MODE:
                pausePlayback();
                touchMode = TouchMode.MANUAL_SELECT_MODE;
                defaultTouchMode = TouchMode.MANUAL_SELECT_MODE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (showSlider) {
                    ((RippleEditFragment) fragment)
                            .showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                }
                break;
            case TOUCH_MAGIC_ERASE:
                pausePlayback();
                touchMode = TouchMode.TOUCH_MAGIC_ERASE;
                defaultTouchMode = TouchMode.TOUCH_MAGIC_ERASE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (showSlider) {
                    ((RippleEditFragment) fragment)
                            .showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
                }
                break;
            case TOUCH_MAGIC_BRUSH:
                pausePlayback();
                touchMode = TouchMode.TOUCH_MAGIC_BRUSH;
                defaultTouchMode = TouchMode.TOUCH_MAGIC_BRUSH;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (showSlider) {
                    ((RippleEditFragment) fragment)
                            .showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
                }
                break;
            case TOUCH_ZOOM:
                touchMode = TouchMode.TOUCH_ZOOM;
                break;
            default:
                break;
        }
        ((RippleEditFragment) fragment).setPanSelected(isPanMode());
        invalidate();
    }

    private boolean isPostingToCompetition() {
        return competition != null;
    }

    @Override
    public ArrayList<MultiTextureFilter.TextureItem> getLayerList() {
        return layerFilter.getLayers();
    }

    /**
     * Swaps the source of the current video layer in place, reusing its MediaPlayer: reset, new
     * data source, asynchronous prepare. When prepared the player seeks to getThumbPos(), starts,
     * and pausePlayback then leaves it paused with the play button shown; the strip refresh waits
     * 250 ms. The current layer must be a VideoItem.
     */
    @Override
    public void setPreviewPath(String path) {
        frameCount = 0;
        MultiTextureFilter.VideoItem layer = (MultiTextureFilter.VideoItem) this.currentLayer;
        try {
            // reset returns the player to its idle state, which setDataSource requires; a failure
            // here is only logged and the new source is still tried.
            layer.mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            layer.path = path;
            layer.mediaPlayer.setDataSource(activity, Uri.parse(path), null);
            layer.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    EffectEditorView.this.refreshPending = true;
                    EffectEditorView.this.gpuImageView.setRenderEnabled(true);
                    ((MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer).mediaPlayer
                            .seekTo(EffectEditorView.this.getThumbPos());
                    ((MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer).mediaPlayer.start();
                    EffectEditorView.this.pausePlayback();
                    ((RippleEditFragment) EffectEditorView.this.fragment).setPlayVisible(true);
                    ((RippleEditFragment) EffectEditorView.this.fragment).updateActionBarIcons(true);
                    EffectEditorView.this.setPlayPauseUI(EffectEditorView.this.isPlaying);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (EffectEditorView.this.layerPanel != null) {
                                EffectEditorView.this.layerPanel.refreshLayers();
                            }
                        }
                    }, 250L);
                }
            });
            gpuImageView.requestRender();
            layer.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same in-place source swap as setPreviewPath, but the new sticker settings are stored and the
     * tool row rebuilt first, and any failure also shows the generic error.
     */
    public void replaceVideoWithStickers(String path, Stickers stickers, int stickerIndex) {
        frameCount = 0;
        MultiTextureFilter.VideoItem layer = (MultiTextureFilter.VideoItem) this.currentLayer;
        try {
            layer.mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            layer.path = path;
            layer.effectHolder = stickers;
            layer.setFilterIndex(stickerIndex);
            updateLayerUi();
            layer.mediaPlayer.setDataSource(activity, Uri.parse(path), null);
            layer.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    EffectEditorView.this.refreshPending = true;
                    EffectEditorView.this.gpuImageView.setRenderEnabled(true);
                    ((MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer).mediaPlayer
                            .seekTo(EffectEditorView.this.getThumbPos());
                    ((MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer).mediaPlayer.start();
                    EffectEditorView.this.pausePlayback();
                    ((RippleEditFragment) EffectEditorView.this.fragment).setPlayVisible(true);
                    ((RippleEditFragment) EffectEditorView.this.fragment).updateActionBarIcons(true);
                    EffectEditorView.this.setPlayPauseUI(EffectEditorView.this.isPlaying);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (EffectEditorView.this.layerPanel != null) {
                                EffectEditorView.this.layerPanel.refreshLayers();
                            }
                        }
                    }, 250L);
                }
            });
            // Unlike setPreviewPath, this variant also pushes the new sticker settings to the layer
            // filter before the player prepares.
            updateCurrentLayer();
            gpuImageView.requestRender();
            layer.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            activity.showErrorResource(R.string.generic_error);
        }
    }

    /**
     * Selects the layer at the given index in the layer filter, as reported by the layer strip.
     */
    @Override
    public void seekToPosition(int index) {
        setCurrentLayer(layerFilter.getLayer(index));
    }

    /**
     * Selecting a layer pauses playback, rebuilds the tools for its type and, while the pulse
     * panel is open, clears the pulse selection there.
     */
    public void setCurrentLayer(MultiTextureFilter.TextureItem layer) {
        this.currentLayer = layer;
        pausePlayback();
        updateLayerUi();
        if (pulsePanel != null && isPulseEditing()) {
            pulsePanel.resetSelection();
        }
    }

    /**
     * On tab 0 the tool row is rebuilt for the current layer. An open panel is hidden unless
     * pulses are being edited, or it asks to stay open through keepsOpen while a non-base layer is
     * selected. The overlay that blocks the tools shows for muted layers; currentLayer must be
     * non-null here.
     */
    private void updateLayerUi() {
        if (this.selectedTab == 0) {
            showLayerTools(false);
        }
        ModalPanel panel = modalPanel;
        if (panel != null && panel.isShowing() && (!modalPanel.keepsOpen() || isBaseLayerSelected())
                && !isPulseEditing()) {
            modalPanel.hide();
        }
        disableOverlayView.setVisibility(currentLayer.isMuted() ? View.VISIBLE : View.GONE);
        invalidate();
    }

    /**
     * Falls back to the first filter layer when nothing is selected and keeps it as current; with
     * no layers it returns null. The cast means the current layer must be a VideoItem.
     */
    @Override
    public MultiTextureFilter.VideoItem getCurrentLayer() {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null) {
            return (MultiTextureFilter.VideoItem) layer;
        }
        if (layerFilter.getItemCount() > 0) {
            this.currentLayer = layerFilter.getLayer(0);
        }
        return (MultiTextureFilter.VideoItem) this.currentLayer;
    }

    /**
     * Flips the current layer's muted state and pushes it to the renderer, the strip and the tool
     * overlay.
     */
    @Override
    public void refreshEditor() {
        currentLayer.toggleMuted();
        updateCurrentLayer();
        layerPanel.refreshLayers();
        updateLayerUi();
    }

    /**
     * After a drag in the strip the filter reorders its layers and is set on the GL view again;
     * the surface texture is re-picked because the first video layer may have changed.
     */
    @Override
    public void onLayerMoved(int fromIndex, int toIndex) {
        pausePlayback();
        layerFilter.refreshLayerOrder();
        gpuImageView.setFilter(getFilter());
        invalidate();
        layerPanel.refreshLayers();
        updateSurfaceTexture();
    }

    /**
     * Stops and releases the layer's player; a non-video layer, or a player in a state where stop
     * is not allowed, only logs the exception.
     */
    private void releasePlayer(MultiTextureFilter.TextureItem layer) {
        try {
            ((MultiTextureFilter.VideoItem) layer).mediaPlayer.stop();
            ((MultiTextureFilter.VideoItem) layer).mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases every video layer's player before export; onRecordingFinished rebuilds them through
     * preparePlayers.
     */
    private void releaseAllPlayers() {
        for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
            releasePlayer(layer);
        }
    }

    /**
     * Removes the current layer from the filter. The completion releases that layer's player, then
     * on the main looper rebuilds the strip and selects the last remaining layer, or the base
     * layer when none remain. The filter is set on the GL view again straight away, before the
     * removal completes.
     */
    @Override
    public void commitChanges() {
        pausePlayback();
        layerFilter.removeLayer(currentLayer, new Completion() {
            @Override
            public void onComplete() {
                EffectEditorView.this.releasePlayer(EffectEditorView.this.currentLayer);
                EffectEditorView.this.gpuImageView.requestRender();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        EffectEditorView.this.showLayerPanel();
                        if (EffectEditorView.this.layerFilter.getItemCount() > 0) {
                            EffectEditorView.this.currentLayer = EffectEditorView.this.layerFilter
                                    .getLayer(EffectEditorView.this.layerFilter.getItemCount() - 1);
                        } else {
                            EffectEditorView.this.currentLayer = EffectEditorView.this.baseLayer;
                        }
                        EffectEditorView.this.updateSurfaceTexture();
                        EffectEditorView.this.updateLayerUi();
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .setPlayVisible(EffectEditorView.this.layerFilter.hasEdits());
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .updateActionBarIcons(EffectEditorView.this.layerFilter.hasEdits());
                        if (EffectEditorView.this.modalPanel != null) {
                            EffectEditorView.this.modalPanel.dismiss();
                        }
                    }
                });
            }
        });
        gpuImageView.setFilter(getFilter());
    }

    /**
     * Picks the first video layer in filter order; with no video layer the previous texture is
     * kept.
     */
    private void updateSurfaceTexture() {
        for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
            if (layer.isVideo()) {
                surfaceTexture = ((MultiTextureFilter.VideoItem) layer).surfaceTexture;
                break;
            }
        }
    }

    @Override
    public ToolbarFragment getFragment() {
        return fragment;
    }

    /**
     * Playback pauses while the ripple shape is being dragged on screen.
     */
    @Override
    public void onShapeTouchStart() {
        pausePlayback();
    }

    /**
     * While a pulse is edited, the shape's centre, radius and angle are written into the selected
     * pulse and the filter updated. pausePlayback first makes isPlaying false, so the following
     * togglePlayback starts playback to preview the change.
     */
    @Override
    public void onShapeTouchEnd() {
        if (pulsePanel != null && isPulseEditing()) {
            pausePlayback();
            Pulse pulse = pulsePanel.getSelectedPulse();
            pulse.setCenter(rippleView.getCenterPoint());
            pulse.setWaveWidth(rippleView.getRadius());
            pulse.setRotation(rippleView.getAngle());
            layerFilter.updatePulse(pulse);
            gpuImageView.requestRender();
            togglePlayback();
        }
    }

    private boolean isPulseEditing() {
        return pulseEditing;
    }

    /**
     * A pulse opens its on-screen shape editor; null removes the editor.
     */
    private void showPulseEditor(Pulse pulse) {
        if (pulse != null) {
            addPulseOverlay(pulse);
        } else {
            removePulseOverlay();
        }
    }

    private void removePulseOverlay() {
        RelativeLayout container = this.pulseContainer;
        if (container != null) {
            removeView(container);
        }
    }

    /**
     * Replaces any previous overlay with a new RippleEffectView inside a full-size container,
     * sized to the GL surface and centred so the shape sits over the rendered image; the view also
     * gets the image size to map between the two.
     */
    private void addPulseOverlay(Pulse pulse) {
        removePulseOverlay();
        rippleView = new RippleEffectView(activity, null);
        int surfaceHeight = gpuImageView.getSurfaceHeight();
        int surfaceWidth = gpuImageView.getSurfaceWidth();
        pulseContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pulseContainer.setLayoutParams(params);
        rippleView.setShapeTouchListener(this);
        rippleView.setImageSize(imageWidth, imageHeight);
        rippleView.setPulse(pulse);
        pulseContainer.addView(rippleView);
        addView(pulseContainer);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rippleView.getLayoutParams();
        layoutParams.height = surfaceHeight;
        layoutParams.width = surfaceWidth;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rippleView.setLayoutParams(layoutParams);
    }

    /**
     * Used by drag and pinch handlers, which fire on every move event; only calls let through by
     * shouldRender reach the renderer, and invalidateView also redraws the layer outline.
     */
    private void requestRenderThrottled(boolean invalidateView) {
        if (shouldRender()) {
            gpuImageView.requestRender();
            if (invalidateView) {
                invalidate();
            }
        }
    }

    @Override
    public void setGPUImageView(VideoGPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    /**
     * Creating the paints also inflates the menu and builds the mask, so setBitmap and
     * setGPUImageView must have run before this is called.
     */
    @Override
    public View getPopulatedView() {
        initPaints();
        return populatedView;
    }

    private void initPaints() {
        inflateMenu();
        // The outline stroke ends up half of this 4 dp width.
        lineWidth = AppUtils.dpToPx(activity, 4);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(activity.getResources().getColor(R.color.lightx_blue));
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(activity.getResources().getColor(R.color.lightx_blue));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth * 0.5F);
        handleRadius = brushRadius * 1.5F;
        quadBuffer = ByteBuffer.allocateDirect(8);
        ((Buffer) quadBuffer.put(new byte[]{-1, 1, -1, -1, 1, 1, 1, -1})).position(0);
    }

    /**
     * Entry point for the base image. The scale is the square root of area over the pixel budget:
     * a 1920x1080 picture gives sqrt(2073600 / 230400) = 3, and a smaller picture gives a value
     * below 1 that is clamped to 1, so the factor never drops below 1. A new layer filter is sized
     * to the scaled image and the base ImageLayer becomes current.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        this.originalBitmap = bitmap;
        float scale = (float) Math.sqrt(bitmap.getWidth() * bitmap.getHeight() / 230400.0F);
        downscaleFactor = !(scale > 1.0F) ? 1.0F : scale;
        scaledBitmap = PostUploader.scaleBitmap(bitmap, downscaleFactor);
        imageWidth = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();
        aspectRatio = (float) imageHeight / imageWidth;
        // A fresh MultiTextureFilter is created per bitmap. getFilter rewires the VideoFilterGroup to
        // whichever instance is current.
        layerFilter = new VideoPulseRenderer();
        layerFilter.setOutputHeight(imageHeight);
        layerFilter.setOutputWidth(imageWidth);
        layerFilter.setAspect(aspectRatio);
        Bitmap thumbnail = BitmapUtils.createThumbnail(scaledBitmap, 120, 120);
        this.baseLayer = new ImageLayer();
        this.baseLayer.setBitmap(scaledBitmap);
        ImageLayer layer = this.baseLayer;
        layer.thumbnail = thumbnail;
        currentLayer = layer;
        previewBitmap = BitmapUtils.scaleToFit(scaledBitmap, gpuImageView.getWidth(), gpuImageView.getHeight());
        gpuImageView.setBaseImage(scaledBitmap);
        gpuImageView.setRenderEnabled(true);
        gpuImageView.setFilter(getFilter());
    }

    @Override
    public View getOverlappingView() {
        AnalyticsManager.getInstance().trackScreenView(activity, getScreenName());
        return this;
    }

    /**
     * Works out how the image fits in the view. Both ratios become the larger axis ratio so the
     * whole image fits: a 480x480 image in a 1080x1500 view gives 0.444 and 0.32, both become
     * 0.444, and the image shows at 1080x1080 centred on (540, 750).
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();
        viewWidth = (int) (width - horizontalPadding);
        viewHeight = (int) (height - verticalPadding);
        viewTransform.setDimensions(viewWidth, viewHeight, imageWidth, imageHeight);
        widthRatio = (float) imageWidth / viewWidth;
        heightRatio = (float) imageHeight / viewHeight;
        widthRatio = Math.max(widthRatio, heightRatio);
        float ratio = heightRatio = widthRatio;
        displayHeight = (int) (imageHeight / heightRatio);
        displayWidth = (int) (imageWidth / ratio);
        // Integer division: an odd width such as 1081 centres at 540.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // fills the area its centred container offers: with no children it would measure 0x0, get no size and no touches
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * The tab switch passes 1 on the eraser tab and 0 elsewhere; setPlayPauseUI passes 0 while
     * playing and 1 while paused on that tab.
     */
    private void setEraserMode(float amount) {
        layerFilter.setEraserStrength(amount);
        gpuImageView.requestRender();
    }

    /**
     * Builds the bottom menu and wires the four tabs, then shows the layer strip and tools for tab
     * 0 and creates the mask, so scaledBitmap must already exist.
     */
    private void inflateMenu() {
        populatedView = inflater.inflate(R.layout.view_effects_filter_menu, null);
        populatedView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR,
                new TextView[]{(TextView) populatedView.findViewById(R.id.addLayout)});
        controlButtons = (UiControlButtons) populatedView.findViewById(R.id.controlButtons);
        controlTools = (UiControlTools) populatedView.findViewById(R.id.controlTools);
        optionsLayout = (LinearLayout) populatedView.findViewById(R.id.blendOptions);
        disableOverlayView = populatedView.findViewById(R.id.disableOverlayView);
        disableOverlayView.setOnClickListener(this);
        // Changing tab pauses playback; tabs 0, 2 and 3 also reset zoom, while tab 1 keeps it for
        // mask work. Every switch sets the eraser strength, shows undo and redo only on tab 1, and
        // drops the animation panel and its bus registration once tab 2 is left.
        controlButtons.setOnCheckedChangeListener(new UiControlButtons.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(int index) {
                if (EffectEditorView.this.selectedTab != index) {
                    EffectEditorView.this.pausePlayback();
                }
                EffectEditorView.this.selectedTab = index;
                switch (index) {
                    case 0:
                        EffectEditorView.this.showLayerStrip(true);
                        EffectEditorView.this.showLayerTools(false);
                        ((RippleEditFragment) EffectEditorView.this.fragment).setResetVisible(false);
                        EffectEditorView.this.resetZoom();
                        break;
                    case 1:
                        EffectEditorView.this.showLayerStrip(false);
                        EffectEditorView.this.optionsLayout.setVisibility(View.GONE);
                        EffectEditorView.this.controlTools.setVisibility(View.VISIBLE);
                        ((RippleEditFragment) EffectEditorView.this.fragment).setResetVisible(false);
                        break;
                    case 2:
                        EffectEditorView.this.showLayerStrip(false);
                        EffectEditorView.this.optionsLayout.setVisibility(View.VISIBLE);
                        EffectEditorView.this.controlTools.setVisibility(View.GONE);
                        EffectEditorView.this.showAnimationOptions();
                        ((RippleEditFragment) EffectEditorView.this.fragment).setResetVisible(false);
                        EffectEditorView.this.resetZoom();
                        break;
                    case 3:
                        EffectEditorView.this.showLayerStrip(false);
                        EffectEditorView.this.optionsLayout.setVisibility(View.VISIBLE);
                        EffectEditorView.this.controlTools.setVisibility(View.GONE);
                        EffectEditorView.this.showAudioOptions();
                        ((RippleEditFragment) EffectEditorView.this.fragment).setResetVisible(false);
                        EffectEditorView.this.resetZoom();
                        break;
                    default:
                        break;
                }
                EffectEditorView.this.setEraserMode(EffectEditorView.this.isEraserTab() ? 1.0F : 0.0F);
                EffectEditorView.this.setUndoRedoVisible(EffectEditorView.this.selectedTab == 1);
                ((RippleEditFragment) EffectEditorView.this.fragment)
                        .updateActionBarIcons(EffectEditorView.this.layerFilter.hasEdits());
                EffectEditorView.this.invalidate();
                if (!EffectEditorView.this.isAnimationTab() && EffectEditorView.this.animationPanel != null) {
                    EffectEditorView.this.animationPanel.unregisterBus();
                    EffectEditorView.this.animationPanel = null;
                }
            }
        });
        controlTools.setInteractive(false);
        controlTools.setOnTouchModeChangeListener(this);
        controlTools.setSelectedTouchMode(getTouchMode());
        populatedView.findViewById(R.id.optionLayout).setVisibility(View.VISIBLE);
        populatedView.findViewById(R.id.addLayout).setVisibility(View.GONE);
        ((RippleEditFragment) fragment).setLayerVisible(true);
        showLayerStrip(true);
        showLayerPanel();
        showLayerTools(false);
        initMask();
        updateMask();
    }

    /**
     * Back to zoom 1 with no pan, applied to the GL view and redrawn.
     */
    private void resetZoom() {
        zoom = 1.0F;
        viewTransform.reset();
        gpuImageView.setTransform(zoom, viewTransform.getOffsetX(), viewTransform.getOffsetY());
        gpuImageView.requestRender();
    }

    /**
     * Fills the options row with a new animation panel. Picking an animation sets it on both the
     * filter group and the layer filter and restarts playback unless it is ANIM_NONE. The speed
     * slider stores min + 1, so slider 0 gives speed 1 and 3 gives 4; intensity is stored as is.
     * Releasing either slider restarts playback.
     */
    private void showAnimationOptions() {
        LinearLayout layout = this.optionsLayout;
        if (layout != null && currentLayer != null) {
            layout.removeAllViews();
            animationPanel = new AnimFilterPanel(activity, this);
            animationPanel.setListener(new FilterCallback() {
                @Override
                public void onFilter(Filters.Filter filter) {
                    EffectEditorView.this.pausePlayback();
                    EffectEditorView.this.animationFilter.setPosition(filter.getType().getPosition());
                    EffectEditorView.this.layerFilter.setEffectIndex(filter.getType().getPosition());
                    EffectEditorView.this.gpuImageView.setFilter(EffectEditorView.this.getFilter());
                    ((RippleEditFragment) EffectEditorView.this.fragment)
                            .setPlayVisible(EffectEditorView.this.layerFilter.hasEdits());
                    ((RippleEditFragment) EffectEditorView.this.fragment)
                            .updateActionBarIcons(EffectEditorView.this.layerFilter.hasEdits());
                    if (filter.getType() != FilterCreater.FilterType.ANIM_NONE) {
                        EffectEditorView.this.togglePlayback();
                    }
                }
            });
            animationPanel.setRangeListener(new StoryzRangeSeekbar.RangeChangeListener() {
                @Override
                public void onRangeChanged(StoryzRangeSeekbar seekbar, float minValue, float maxValue, boolean fromUser) {
                    EffectEditorView.this.pausePlayback();
                    EffectEditorView.this.animationFilter.setSpeed((int) (minValue + 1.0F));
                    EffectEditorView.this.animationPanel.setProgress(EffectEditorView.this.animationFilter.getSpeed());
                }

                @Override
                public void onStopTrackingTouch(StoryzRangeSeekbar seekbar, boolean fromUser) {
                    EffectEditorView.this.togglePlayback();
                }

                @Override
                public void onStartTrackingTouch(StoryzRangeSeekbar seekbar, boolean fromUser) {}
            });
            animationPanel.setSecondRangeListener(new StoryzRangeSeekbar.RangeChangeListener() {
                @Override
                public void onRangeChanged(StoryzRangeSeekbar seekbar, float minValue, float maxValue, boolean fromUser) {
                    EffectEditorView.this.pausePlayback();
                    EffectEditorView.this.animationFilter.setIntensity((int) minValue);
                    EffectEditorView.this.animationPanel.setSecondProgress(EffectEditorView.this.animationFilter.getIntensity());
                }

                @Override
                public void onStopTrackingTouch(StoryzRangeSeekbar seekbar, boolean fromUser) {
                    EffectEditorView.this.togglePlayback();
                }

                @Override
                public void onStartTrackingTouch(StoryzRangeSeekbar seekbar, boolean fromUser) {}
            });
            animationPanel.setSecondProgress(animationFilter.getIntensity());
            animationPanel.setProgress(animationFilter.getSpeed());
            this.optionsLayout.addView(animationPanel.createView(animationFilter.getPosition()));
        }
    }

    private void showLayerStrip(boolean visible) {
        ((RippleEditFragment) fragment).setLayerPanelVisible(visible);
        layerStripVisible = true;
    }

    /**
     * Rebuilds the tool row for the current layer type. Each view's tag is its position, so the
     * order here must match the index switch in getEditClickListener. Text, video and added image
     * layers get four tools, the base image two; items flagged pro show a badge unless the user is
     * premium, and openAdjustments also opens the adjustment panel.
     */
    private void showLayerTools(boolean openAdjustments) {
        LinearLayout layout = this.optionsLayout;
        if (layout != null && this.currentLayer != null) {
            layout.setVisibility(View.VISIBLE);
            controlTools.setVisibility(View.GONE);
            this.optionsLayout.removeAllViews();
            ArrayList<UiControlTools.ToolItem> list = new ArrayList<>();
            MultiTextureFilter.TextureItem layer = this.currentLayer;
            if (layer != null) {
                if (layer instanceof TextLayer) {
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse),
                            R.drawable.ic_pulse, TouchMode.IGNORE));
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_edit),
                            R.drawable.ic_text, TouchMode.IGNORE));
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend),
                            R.drawable.ic_blend, TouchMode.IGNORE));
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform),
                            R.drawable.ic_transform, TouchMode.IGNORE));
                } else if (layer.isVideo()) {
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend_overlay),
                            R.drawable.ic_effects_overlay, TouchMode.IGNORE));
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse),
                            R.drawable.ic_pulse, TouchMode.IGNORE));
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend),
                            R.drawable.ic_blend, TouchMode.IGNORE));
                    list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform),
                            R.drawable.ic_transform, TouchMode.IGNORE));
                } else if (this.currentLayer instanceof ImageLayer) {
                    if (!isBaseLayerSelected()) {
                        list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse),
                                R.drawable.ic_pulse, TouchMode.IGNORE));
                        list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_adjustments),
                                R.drawable.ic_adjustment, TouchMode.IGNORE, true));
                        list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend),
                                R.drawable.ic_blend, TouchMode.IGNORE));
                        list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform),
                                R.drawable.ic_transform, TouchMode.IGNORE));
                    } else {
                        list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse),
                                R.drawable.ic_pulse, TouchMode.IGNORE));
                        list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_adjustments),
                                R.drawable.ic_adjustment, TouchMode.IGNORE, true));
                    }
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int itemLayout = R.layout.view_item_effects_multi;
            // Rows under four items, such as the two-item base image row, use the other item
            // layout.
            if (list.size() < 4) {
                itemLayout = R.layout.view_item_effects;
            }
            params.weight = 1.0F;
            int horizontalMargin = AppUtils.dpToPx(activity, 12);
            int verticalMargin = AppUtils.dpToPx(activity, 8);
            for (int i = 0; i < list.size(); i++) {
                View view = inflater.inflate(itemLayout, null, false);
                // One params object is shared by every item; the margins are the same each time.
                params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                view.setLayoutParams(params);
                TextView titleView = (TextView) view.findViewById(R.id.toolTitle);
                ImageView imageView = (ImageView) view.findViewById(R.id.toolImage);
                TextView proView = (TextView) view.findViewById(R.id.textPro);
                if (list.get(i).isPro && !LoginManager.getInstance().isPremium()) {
                    proView.setVisibility(View.VISIBLE);
                } else {
                    proView.setVisibility(View.GONE);
                }
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, titleView);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, proView);
                titleView.setText(list.get(i).title);
                titleView.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, list.get(i).iconRes));
                view.setId(i);
                view.setTag(Integer.valueOf(i));
                view.setOnClickListener(getEditClickListener());
                this.optionsLayout.addView(view);
            }
            if (openAdjustments) {
                ModalPanel panel = modalPanel;
                if (panel != null) {
                    panel.dismiss();
                }
                showAdjustmentPanel();
            }
        }
    }

    /**
     * Returns the click handler matching the row built by showLayerTools: each branch maps tag
     * positions to the same tools, in the same order, as the row for that layer type.
     */
    private View.OnClickListener getEditClickListener() {
        if (currentLayer.isVideo()) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch ((Integer) view.getTag()) {
                        case 0:
                            EffectEditorView.this.showAdjustmentPanel();
                            break;
                        case 1:
                            EffectEditorView.this.showPulsePanel();
                            break;
                        case 2:
                            EffectEditorView.this.showBlendPanel();
                            break;
                        case 3:
                            EffectEditorView.this.showTransformPanel();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        if (currentLayer instanceof TextLayer) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (Integer) view.getTag();
                    switch (index) {
                        case 0:
                            EffectEditorView.this.showPulsePanel();
                            break;
                        case 1:
                            // Passing index 1, which is not -1, puts setCurrentIndex into replace mode for
                            // the selected text layer.
                            EffectEditorView.this.setCurrentIndex(index);
                            break;
                        case 2:
                            EffectEditorView.this.showBlendPanel();
                            break;
                        case 3:
                            EffectEditorView.this.showTransformPanel();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // The base layer row has only pulse and adjustments.
        if (isBaseLayerSelected()) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch ((Integer) view.getTag()) {
                        case 0:
                            EffectEditorView.this.showPulsePanel();
                            break;
                        case 1:
                            EffectEditorView.this.showAdjustmentPanel();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        // Any other layer, an added image: pulse, adjustments, blend and transform.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch ((Integer) view.getTag()) {
                    case 0:
                        EffectEditorView.this.showPulsePanel();
                        break;
                    case 1:
                        EffectEditorView.this.showAdjustmentPanel();
                        break;
                    case 2:
                        EffectEditorView.this.showBlendPanel();
                        break;
                    case 3:
                        if (EffectEditorView.this.currentLayer != null) {
                            EffectEditorView.this.showTransformPanel();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * A null selection counts as the base layer, so layer-only tools and drags stay off.
     */
    private boolean isBaseLayerSelected() {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        return layer == null || layer == baseLayer;
    }

    /**
     * Opens a four-item panel: pan mode toggle, the two flips and reset. Flips and reset change
     * the current layer, re-upload image and text bitmaps through replaceLayer, refresh the
     * renderer and leave pan mode. keepsOpen returning true lets updateLayerUi keep this panel up
     * while another non-base layer is selected.
     */
    private void showTransformPanel() {
        modalPanel = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                LinearLayout layout = new LinearLayout(EffectEditorView.this.activity);
                int height = AppUtils.dpToPx(70);
                layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                ArrayList<UiControlTools.ToolItem> list = new ArrayList<>();
                list.add(new UiControlTools.ToolItem(EffectEditorView.this.activity.getString(R.string.string_transform),
                        R.drawable.selector_transform, TouchMode.IGNORE));
                list.add(new UiControlTools.ToolItem(EffectEditorView.this.activity.getString(R.string.string_horiz_flip),
                        R.drawable.ic_transform_flip_horizontal, TouchMode.IGNORE));
                list.add(new UiControlTools.ToolItem(EffectEditorView.this.activity.getString(R.string.string_vert_flip),
                        R.drawable.ic_transform_flip_vertical, TouchMode.IGNORE));
                list.add(new UiControlTools.ToolItem(EffectEditorView.this.activity.getString(R.string.string_reset),
                        R.drawable.ic_transform_reset, TouchMode.IGNORE));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1.0F;
                int horizontalMargin = AppUtils.dpToPx(EffectEditorView.this.activity, 12);
                int verticalMargin = AppUtils.dpToPx(EffectEditorView.this.activity, 0);
                for (int i = 0; i < list.size(); i++) {
                    View view = EffectEditorView.this.inflater.inflate(R.layout.view_item_adjustment_filter_pro,
                            null, false);
                    params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                    view.setLayoutParams(params);
                    TextView titleView = (TextView) view.findViewById(R.id.toolTitle);
                    ImageView imageView = (ImageView) view.findViewById(R.id.toolImage);
                    TextView proView = (TextView) view.findViewById(R.id.textPro);
                    FontUtils.applyFont(EffectEditorView.this.activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, titleView);
                    FontUtils.applyFont(EffectEditorView.this.activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, proView);
                    titleView.setText(list.get(i).title);
                    titleView.setTextColor(ContextCompat.getColorStateList(EffectEditorView.this.activity,
                            R.color.selector_primary_text));
                    imageView.setImageDrawable(ContextCompat.getDrawable(EffectEditorView.this.activity,
                            list.get(i).iconRes));
                    view.setId(i);
                    view.setTag(Integer.valueOf(i));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            // Any item pauses playback first.
                            EffectEditorView.this.pausePlayback();
                            switch (clicked.getId()) {
                                case 0:
                                    {
                                        EffectEditorView.this.togglePanMode();
                                        clicked.setSelected(EffectEditorView.this.isPanMode());
                                        break;
                                    }
                                case 1:
                                    // The item labelled horizontal flip calls onStart on the
                                    // layer, the vertical one onStop; both then reset the pan
                                    // toggle's selected state.
                                    EffectEditorView.this.currentLayer.onStart();
                                    if (EffectEditorView.this.currentLayer instanceof ImageLayer
                                            || EffectEditorView.this.currentLayer instanceof TextLayer) {
                                        EffectEditorView.this.layerFilter.replaceLayer(
                                                (MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer,
                                                EffectEditorView.this.currentLayer.bitmap,
                                                new MultiTextureFilter.ItemCallback() {
                                            @Override
                                            public void onItemReady(MultiTextureFilter.TextureItem layer) {}
                                        });
                                    }
                                    EffectEditorView.this.updateCurrentLayer();
                                    EffectEditorView.this.exitPanMode();
                                    layout.findViewById(0).setSelected(false);
                                    break;
                                case 2:
                                    EffectEditorView.this.currentLayer.onStop();
                                    if (EffectEditorView.this.currentLayer instanceof ImageLayer
                                            || EffectEditorView.this.currentLayer instanceof TextLayer) {
                                        EffectEditorView.this.layerFilter.replaceLayer(
                                                (MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer,
                                                EffectEditorView.this.currentLayer.bitmap,
                                                new MultiTextureFilter.ItemCallback() {
                                            @Override
                                            public void onItemReady(MultiTextureFilter.TextureItem layer) {}
                                        });
                                    }
                                    EffectEditorView.this.updateCurrentLayer();
                                    EffectEditorView.this.exitPanMode();
                                    layout.findViewById(0).setSelected(false);
                                    break;
                                case 3:
                                    // Reset replaces the layer's transform with a fresh one built
                                    // by the layer filter.
                                    EffectEditorView.this.currentLayer.transform =
                                            EffectEditorView.this.layerFilter.createTransform(EffectEditorView.this.currentLayer);
                                    if (EffectEditorView.this.currentLayer instanceof ImageLayer
                                            || EffectEditorView.this.currentLayer instanceof TextLayer) {
                                        EffectEditorView.this.layerFilter.replaceLayer(
                                                (MultiTextureFilter.VideoItem) EffectEditorView.this.currentLayer,
                                                EffectEditorView.this.currentLayer.bitmap,
                                                new MultiTextureFilter.ItemCallback() {
                                            @Override
                                            public void onItemReady(MultiTextureFilter.TextureItem layer) {}
                                        });
                                    }
                                    EffectEditorView.this.updateCurrentLayer();
                                    EffectEditorView.this.exitPanMode();
                                    layout.findViewById(0).setSelected(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    layout.addView(view);
                }
                return layout;
            }

            @Override
            public void onClosed() {
                // Closing the panel leaves pan mode.
                EffectEditorView.this.exitPanMode();
            }
        }) {
            @Override
            public boolean keepsOpen() {
                return true;
            }
        };
        View panelView = modalPanel.getPopulatedView();
        if (panelView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(panelView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * Image and text layers need premium for adjustments, and non-premium users get an upsell
     * dialog instead. Video layers, a null layer and premium users open the ToolPanel.
     */
    private void showAdjustmentPanel() {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null && !layer.isVideo() && !LoginManager.getInstance().isPremium()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
            builder.setTitle(activity.getResources().getString(R.string.string_adjustments));
            builder.setMessage(activity.getString(R.string.go_premium_to_unlock));
            builder.setPositiveButton(activity.getString(R.string.go_pro_text),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PurchaseManager.getInstance().trackPurchaseIntent("ADJUSTMENT", "Image - Popup");
                    EffectEditorView.this.activity.openProPage();
                }
            });
            builder.setNegativeButton(activity.getString(R.string.no_thanks),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.create().show();
            return;
        }
        modalPanel = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                return new ToolPanel(EffectEditorView.this.activity, EffectEditorView.this).buildPanel();
            }

            @Override
            public void onClosed() {}
        });
        View panelView = modalPanel.getPopulatedView();
        if (panelView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(panelView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * The pulse panel edits pulses through this provider, which forwards to the layer filter and
     * keeps playback and the action bar in step. Opening the panel sets pulseEditing; closing
     * clears it and removes the on-screen shape.
     */
    private void showPulsePanel() {
        modalPanel = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                EffectEditorView.this.pulsePanel = new PulseEditorView(EffectEditorView.this.activity,
                        EffectEditorView.this.fragment, EffectEditorView.this);
                EffectEditorView.this.pulsePanel.setPulseProvider(new PulseEditorView.PulseProvider() {
                    @Override
                    public ArrayList<Pulse> getPulses() {
                        return EffectEditorView.this.layerFilter.getPulses();
                    }

                    @Override
                    public int removePulse(Pulse pulse) {
                        EffectEditorView.this.pausePlayback();
                        // Playback resumes only if pulses remain.
                        int index = EffectEditorView.this.layerFilter.removePulse(pulse);
                        EffectEditorView.this.gpuImageView.requestRender();
                        if (EffectEditorView.this.layerFilter.getPulses().size() > 0) {
                            EffectEditorView.this.togglePlayback();
                        }
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .setPlayVisible(EffectEditorView.this.layerFilter.hasEdits());
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .updateActionBarIcons(EffectEditorView.this.layerFilter.hasEdits());
                        return index;
                    }

                    @Override
                    public int updatePulse(Pulse pulse) {
                        EffectEditorView.this.pausePlayback();
                        selectPulse(pulse);
                        int index = EffectEditorView.this.layerFilter.updatePulse(pulse);
                        EffectEditorView.this.gpuImageView.requestRender();
                        EffectEditorView.this.togglePlayback();
                        return index;
                    }

                    @Override
                    public Pulse addPulse(Filters.Filter filter) {
                        EffectEditorView.this.pausePlayback();
                        Pulse pulse = new Pulse(EffectEditorView.this.currentLayer, filter.getType().getPosition());
                        // selectPulse must run before the ripple view is read: it creates the
                        // overlay whose radius and centre seed the new pulse.
                        selectPulse(pulse);
                        pulse.setWaveWidth(EffectEditorView.this.rippleView.getRadius());
                        pulse.setCenter(EffectEditorView.this.rippleView.getCenterPoint());
                        pulse.setLabel(filter.getName());
                        pulse.setIndex(filter.getIndex());
                        EffectEditorView.this.layerFilter.addPulse(pulse);
                        EffectEditorView.this.gpuImageView.requestRender();
                        ((RippleEditFragment) EffectEditorView.this.fragment)
                                .setPlayVisible(EffectEditorView.this.layerFilter.hasEdits());
                        ((RippleEditFragment) EffectEditorView.this.fragment).updateActionBarIcons(true);
                        EffectEditorView.this.togglePlayback();
                        return pulse;
                    }

                    @Override
                    public void selectPulse(Pulse pulse) {
                        EffectEditorView.this.pulseEditing = true;
                        EffectEditorView.this.showPulseEditor(pulse);
                    }
                });
                EffectEditorView.this.pulseEditing = true;
                return EffectEditorView.this.pulsePanel.createPulseListing();
            }

            @Override
            public void onClosed() {
                EffectEditorView.this.pulseEditing = false;
                EffectEditorView.this.showPulseEditor((Pulse) null);
            }
        });
        View panelView = modalPanel.getPopulatedView();
        if (panelView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(panelView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * The blend panel reports choices through onFilter, which stores the value on the current
     * layer.
     */
    private void showBlendPanel() {
        modalPanel = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                MiniFilterPanel blendPanel = new MiniFilterPanel(EffectEditorView.this.activity, EffectEditorView.this, true);
                blendPanel.setListener(EffectEditorView.this);
                return blendPanel.createView();
            }

            @Override
            public void onClosed() {}
        });
        View panelView = modalPanel.getPopulatedView();
        if (panelView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(panelView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * Two items: add music, which opens the audio picker with mediaPickCallback, and a sound
     * switch whose label and icon flip in place on tap before updateVolume applies it.
     */
    private void showAudioOptions() {
        LinearLayout layout = this.optionsLayout;
        if (layout != null && currentLayer != null) {
            layout.removeAllViews();
            ArrayList<UiControlTools.ToolItem> list = new ArrayList<>();
            list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_add_music),
                    R.drawable.ic_add_audio, TouchMode.IGNORE));
            if (soundEnabled) {
                list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_sound_on),
                        R.drawable.ic_volume_on, TouchMode.IGNORE));
            } else {
                list.add(new UiControlTools.ToolItem(activity.getString(R.string.string_sound_off),
                        R.drawable.ic_volume_off, TouchMode.IGNORE));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1.0F;
            int horizontalMargin = AppUtils.dpToPx(activity, 12);
            int verticalMargin = AppUtils.dpToPx(activity, 8);
            for (int i = 0; i < list.size(); i++) {
                View view = inflater.inflate(R.layout.view_item_adjustment_filter_pro, null, false);
                params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                view.setLayoutParams(params);
                TextView titleView = (TextView) view.findViewById(R.id.toolTitle);
                ImageView imageView = (ImageView) view.findViewById(R.id.toolImage);
                TextView proView = (TextView) view.findViewById(R.id.textPro);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, titleView);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, proView);
                titleView.setText(list.get(i).title);
                titleView.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
                imageView.setImageDrawable(ContextCompat.getDrawable(activity, list.get(i).iconRes));
                view.setId(i);
                view.setTag(Integer.valueOf(i));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clicked) {
                        switch ((Integer) clicked.getTag()) {
                            case 0:
                                EffectEditorView.this.activity.pickAudio(EffectEditorView.this.mediaPickCallback);
                                break;
                            case 1:
                                {
                                    EffectEditorView.this.soundEnabled = !EffectEditorView.this.soundEnabled;
                                    if (EffectEditorView.this.soundEnabled) {
                                        ((TextView) clicked.findViewById(R.id.toolTitle))
                                                .setText(R.string.string_sound_on);
                                        ((ImageView) clicked.findViewById(R.id.toolImage))
                                                .setImageResource(R.drawable.ic_volume_on);
                                    } else {
                                        ((TextView) clicked.findViewById(R.id.toolTitle))
                                                .setText(R.string.string_sound_off);
                                        ((ImageView) clicked.findViewById(R.id.toolImage))
                                                .setImageResource(R.drawable.ic_volume_off);
                                    }
                                    EffectEditorView.this.updateVolume();
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                });
                this.optionsLayout.addView(view);
            }
        }
    }

    /**
     * The VideoFilterGroup is created lazily and re-pointed at the current layer filter on every call.
     */
    public ImageFilter getFilter() {
        if (animationFilter == null) {
            animationFilter = new VideoFilterGroup();
        }
        animationFilter.setMediaSource(layerFilter);
        return animationFilter;
    }

    // With background music the video layers stay muted and only the music follows the sound switch.
    private void updateVolume() {
        if (layerFilter.getLayers() != null) {
            for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
                if (layer.isVideo()) {
                    MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) layer;
                    if (musicPlayer == null) {
                        if (soundEnabled) {
                            textureLayer.mediaPlayer.setVolume(1.0F, 1.0F);
                            continue;
                        }
                        textureLayer.mediaPlayer.setVolume(0.0F, 0.0F);
                        continue;
                    }
                    textureLayer.mediaPlayer.setVolume(0.0F, 0.0F);
                }
            }
        }
        // The music follows the switch also when there is no video layer.
        if (musicPlayer != null) {
            musicPlayer.setVolume(soundEnabled ? 1.0F : 0.0F, soundEnabled ? 1.0F : 0.0F);
        }
    }

    private void setUndoRedoVisible(boolean visible) {
        ((RippleEditFragment) fragment).setUndoVisible(visible);
        ((RippleEditFragment) fragment).setRedoVisible(visible);
    }

    /**
     * Tear-down on leaving: playback is stopped and all players released, then the bitmaps are
     * recycled and the native mask filter and Mats released; none of them can be used after this.
     */
    @Override
    public void onApply() {
        super.onApply();
        stopPlayback();
        Bitmap original = this.originalBitmap;
        if (original != null && !original.isRecycled()) {
            this.originalBitmap.recycle();
        }
        Bitmap scaled = scaledBitmap;
        if (scaled != null && !scaled.isRecycled()) {
            scaledBitmap.recycle();
        }
        Bitmap mask = this.maskBitmap;
        if (mask != null && !mask.isRecycled()) {
            this.maskBitmap.recycle();
        }
        EdgePreservingMaskFilter filter = this.maskFilter;
        if (filter != null) {
            filter.release();
        }
        Mat mask1 = this.maskMat;
        if (mask1 != null) {
            mask1.release();
        }
        Mat image = this.imageMat;
        if (image != null) {
            image.release();
        }
        Mat rgba = rgbaMat;
        if (rgba != null) {
            rgba.release();
        }
    }

    @Override
    public void onComplete() {
        PanelAnimator.hidePanel(fragment);
    }

    public ImageFilter getGpuFilter() {
        return layerFilter;
    }

    /**
     * Uploads the current maskBitmap to the layer filter and requests a redraw.
     */
    private void updateMask() {
        layerFilter.setMaskBitmap(maskBitmap);
        gpuImageView.requestRender();
    }

    /**
     * Radius slider: 0 maps to 1, 100 to 20, others to ceil(progress / 5), e.g. 33 gives ceil(6.6)
     * = 7 and 1 gives 1. The filter is told only when the radius actually changes.
     */
    @Override
    public void onValue(int progress) {
        brushRadiusProgress = progress;
        int radius;
        if (progress == 0) {
            radius = 1;
        } else if (progress == 100) {
            radius = 20;
        } else {
            radius = (int) Math.ceil(progress * 20.0F / 100.0F);
        }
        if (brushRadius != radius) {
            setBrushRadius(radius);
        }
    }

    /**
     * Same mapping for edge strength: 50 gives 10, 99 gives ceil(19.8) = 20.
     */
    @Override
    public void onCount(int progress) {
        edgeStrengthProgress = progress;
        int strength;
        if (progress == 0) {
            strength = 1;
        } else if (progress == 100) {
            strength = 20;
        } else {
            strength = (int) Math.ceil(progress * 20.0F / 100.0F);
        }
        if (edgeStrength != strength) {
            setEdgeStrength(strength);
        }
    }

    /**
     * Zoom on switches touches to TOUCH_ZOOM; zoom off restores the default brush mode and its
     * tool selection.
     */
    @Override
    public void toggleZoom() {
        super.toggleZoom();
        if (isZoom()) {
            touchMode = TouchMode.TOUCH_ZOOM;
            invalidate();
        } else {
            touchMode = defaultTouchMode;
            controlTools.setSelectedTouchMode(touchMode);
        }
    }

    /**
     * Entering pan saves the current mode as the default, clears the tool selection and pauses;
     * leaving restores the saved mode. Returns the new state.
     */
    public boolean togglePanMode() {
        if (isPanMode()) {
            touchMode = defaultTouchMode;
            controlTools.restoreZoomSelection();
            controlTools.setSelectedTouchMode(touchMode);
        } else {
            defaultTouchMode = touchMode;
            touchMode = TouchMode.TOUCH_PAN;
            controlTools.clearSelection();
            pausePlayback();
        }
        invalidate();
        return isPanMode();
    }

    private boolean isPanMode() {
        return touchMode == TouchMode.TOUCH_PAN;
    }

    /**
     * Outside pan mode this only syncs the fragment's pan button and redraws.
     */
    public void exitPanMode() {
        if (isPanMode()) {
            touchMode = defaultTouchMode;
            controlTools.restoreZoomSelection();
            controlTools.setSelectedTouchMode(touchMode);
        }
        ((RippleEditFragment) fragment).setPanSelected(isPanMode());
        invalidate();
    }

    public int getEdgeStrengthProgress() {
        return edgeStrengthProgress;
    }

    public int getBrushRadiusProgress() {
        return brushRadiusProgress;
    }

    /**
     * Applies a play state to the UI and filters: the overlay blocking the tools shows while
     * playing or for a muted layer but never on the animation tab, and on the eraser tab the
     * eraser strength is 0 while playing and 1 while paused. animationFilter must already exist.
     */
    private void setPlayPauseUI(boolean playing) {
        ((RippleEditFragment) fragment).updatePlayIcon(playing);
        boolean animationTab = isAnimationTab();
        if (!animationTab) {
            MultiTextureFilter.TextureItem layer = this.currentLayer;
            if (layer != null) {
                disableOverlayView.setVisibility(playing || layer.isMuted() ? View.VISIBLE : View.GONE);
            } else {
                disableOverlayView.setVisibility(playing ? View.VISIBLE : View.GONE);
            }
        } else {
            disableOverlayView.setVisibility(View.GONE);
        }
        if (isEraserTab()) {
            setEraserMode(playing ? 0.0F : 1.0F);
        }
        animationFilter.setPlaying(playing);
        layerFilter.setPlaying(playing);
    }

    /**
     * Creates a video item for the path (nothing happens for an empty path or a null item), adds
     * it to the filter and, once ready, hooks its SurfaceTexture to onFrameAvailable, prepares a
     * player and makes it current. The sticker settings are set on both the created and the ready
     * item.
     */
    public void addVideoWithStickers(String path, Stickers stickers, int stickerIndex) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        MultiTextureFilter.VideoItem layer = layerFilter.createVideoItem(activity, path);
        if (layer != null) {
            layer.effectHolder = stickers;
            layer.setFilterIndex(stickerIndex);
            gpuImageView.setFilter(getFilter());
            layerFilter.addItem(layer, new MultiTextureFilter.ItemCallback() {
                @Override
                public void onItemReady(MultiTextureFilter.TextureItem addedLayer) {
                    MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) addedLayer;
                    EffectEditorView.this.updateSurfaceTexture();
                    // Frame callbacks from this layer's texture drive onFrameAvailable.
                    textureLayer.surfaceTexture.setOnFrameAvailableListener(EffectEditorView.this);
                    textureLayer.effectHolder = stickers;
                    textureLayer.setFilterIndex(stickerIndex);
                    try {
                        EffectEditorView.this.preparePlayer(textureLayer, false);
                        EffectEditorView.this.layerFilter.setMaskBitmap(EffectEditorView.this.maskBitmap);
                        EffectEditorView.this.layerAdded = true;
                        EffectEditorView.this.currentLayer = addedLayer;
                        EffectEditorView.this.updateCurrentLayer();
                        EffectEditorView.this.gpuImageView.setFilter(EffectEditorView.this.getFilter());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void preparePlayers() {
        for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
            // Rebuilds a player for every video layer in layerFilter after export released them,
            // in restoring mode so the UI is left as is.
            if (layer.isVideo()) {
                preparePlayer((MultiTextureFilter.VideoItem) layer, true);
            }
        }
    }

    /**
     * Builds a new player that decodes into the layer's SurfaceTexture. When prepared, a new layer
     * (restoring false) starts, seeks to getThumbPos() and is paused, then the UI switches to tab
     * 0 with adjustments open; after export (restoring true) only rendering is re-enabled.
     * Completion restarts the clip while playing, and the error listener returns false, which per
     * MediaPlayer leads to the completion callback.
     */
    private void preparePlayer(MultiTextureFilter.VideoItem layer, boolean restoring) {
        try {
            layer.paused = false;
            MediaPlayer player = new MediaPlayer();
            final Surface surface = new Surface(layer.surfaceTexture);
            player.setSurface(surface);
            surface.release();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(activity, Uri.parse(layer.path), null);
            player.setLooping(false);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer preparedPlayer) {
                    EffectEditorView.this.refreshPending = true;
                    EffectEditorView.this.gpuImageView.setRenderEnabled(true);
                    if (!restoring) {
                        player.start();
                        player.seekTo(EffectEditorView.this.getThumbPos());
                        EffectEditorView.this.pausePlayback();
                        ((RippleEditFragment) EffectEditorView.this.fragment).setLayerVisible(true);
                        ((RippleEditFragment) EffectEditorView.this.fragment).setPlayVisible(true);
                        ((RippleEditFragment) EffectEditorView.this.fragment).updateActionBarIcons(true);
                        EffectEditorView.this.setPlayPauseUI(EffectEditorView.this.isPlaying);
                        EffectEditorView.this.selectedTab = 0;
                        EffectEditorView.this.controlButtons.setSelectedIndex(EffectEditorView.this.selectedTab);
                        EffectEditorView.this.showLayerTools(true);
                        EffectEditorView.this.showLayerPanel();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer completedPlayer) {
                    if (EffectEditorView.this.isPlaying) {
                        player.start();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer failedPlayer, int what, int extra) {
                    return false;
                }
            });
            layer.mediaPlayer = player;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends recording on the GL view, clears both recording guards so another export can start, and
     * rebuilds the players released for export.
     */
    private void onRecordingFinished() {
        gpuImageView.setRecording(false);
        isRecording = false;
        recordingRequested = false;
        preparePlayers();
    }

    /**
     * Sets up mask painting once, while maskBitmap is still null: the scaled image becomes an RGB
     * Mat for the filter, the mask starts filled with 255, edge-aware painting is on, and the
     * brush is sized for the current zoom. The mask Mat is single-channel and the bitmap matches
     * scaledBitmap's size.
     */
    private void initMask() {
        isZoomEnabled = false;
        populatedView.findViewById(R.id.optionLayout).setVisibility(View.VISIBLE);
        populatedView.findViewById(R.id.addLayout).setVisibility(View.GONE);
        UiControlTools tools = controlTools;
        if (tools != null) {
            tools.setSelectedTouchMode(touchMode);
        }
        ((RippleEditFragment) fragment).setUndoVisible(false);
        ((RippleEditFragment) fragment).setRedoVisible(false);
        if (maskBitmap == null) {
            maskMat = new Mat();
            rgbaMat = new Mat();
            Mat mat = new Mat();
            Utils.bitmapToMat(scaledBitmap, mat);
            imageMat = new Mat();
            Imgproc.cvtColor(mat, imageMat, Imgproc.COLOR_RGBA2RGB);
            mat.release();
            maskBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    AppUtils.getBitmapConfig(scaledBitmap));
            if (maskFilter != null) {
                maskFilter = null;
            }
            if (maskFilter == null) {
                maskFilter = new EdgePreservingMaskFilter();
                maskFilter.setImage(imageMat);
                maskFilter.fillMask(255);
                maskFilter.setEdgeAware(true);
                // The brush is scaled by the square root of zoom, e.g. zoom 2.25 gives 1.5;
                // setBrushRadius and onScaleEnd keep this in step.
                maskFilter.setBrushRadius(brushRadius, (float) Math.sqrt(zoom));
                maskFilter.setEdgeStrength(edgeStrength);
            }
            maskMat.create(maskBitmap.getHeight(), maskBitmap.getWidth(), CvType.CV_8UC1);
            maskFilter.getMask(maskMat);
            rgbaMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(maskMat, maskBitmap);
        }
    }

    // Lets only every third call through to the renderer.
    private boolean shouldRender() {
        // frameCount is also zeroed by new picks and raised by onFrameAvailable, so which calls
        // pass also depends on incoming video frames.
        boolean render = frameCount % 3.0F == 0.0F;
        frameCount++;
        return render;
    }

    /**
     * Stores the radius and, once the mask filter exists, resends it with the current zoom factor.
     */
    public void setBrushRadius(int brushRadius) {
        this.brushRadius = brushRadius;
        EdgePreservingMaskFilter filter = this.maskFilter;
        if (filter != null) {
            filter.setBrushRadius(this.brushRadius, (float) Math.sqrt(zoom));
        }
    }

    public void setEdgeStrength(int edgeStrength) {
        this.edgeStrength = edgeStrength;
        EdgePreservingMaskFilter filter = this.maskFilter;
        if (filter != null) {
            filter.setEdgeStrength(this.edgeStrength);
        }
    }

    /**
     * Reads the filter's mask into maskMat, copies it into maskBitmap and uploads it. Marshmallow
     * and later copy the single-channel Mat directly; earlier versions go through a four-channel
     * copy that is released again.
     */
    private void refreshMask() {
        maskFilter.getMask(maskMat);
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, maskBitmap);
        } else {
            rgbaMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(rgbaMat, maskBitmap);
            rgbaMat.release();
        }
        updateMask();
    }

    /**
     * Same copy as refreshMask, without uploading to the filter.
     */
    private void copyMaskToBitmap() {
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, maskBitmap);
        } else {
            rgbaMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(rgbaMat, maskBitmap);
            rgbaMat.release();
        }
    }

    // Maps a touch point from view to image coordinates and applies the current brush there.
    private void applyBrush(float x, float y) {
        // Image centre on screen: pan offsets are in half-view units with y pointing up, hence the
        // minus; with no pan the centre is (centerX, centerY).
        float imageCenterX = centerX + viewTransform.getOffsetX() * (viewWidth / 2.0F);
        float imageCenterY = centerY - viewTransform.getOffsetY() * (viewHeight / 2.0F);
        int width = imageWidth;
        float scale = this.zoom;
        float ratioX = widthRatio;
        float left = imageCenterX - width / 2.0F * scale / ratioX;
        int height = this.imageHeight;
        float ratioY = heightRatio;
        float top = imageCenterY - height / 2.0F * scale / ratioY;
        // Touches outside the displayed image rectangle are ignored.
        if (!(x < left) && !(y < top) && !(x > imageCenterX + width / 2.0F * scale / ratioX)
                && !(y > imageCenterY + height / 2.0F * scale / ratioY)) {
            // Screen to image pixels. For a 480x480 image in a 1080x1500 view at zoom 1, left = 0,
            // top = 210 and the ratio is 0.444, so a touch at (540, 750) lands on (240, 240), the
            // image centre.
            float imageX = (x - left) / scale * ratioX;
            float imageY = (y - top) / scale * ratioY;
            switch (touchMode) {
                case MANUAL_ERASE_MODE:
                    maskFilter.manualErase(imageX, imageY);
                    break;
                case MANUAL_SELECT_MODE:
                    maskFilter.manualSelect(imageX, imageY);
                    break;
                case TOUCH_MAGIC_ERASE:
                    maskFilter.magicErase(imageX, imageY);
                    break;
                case TOUCH_MAGIC_BRUSH:
                    maskFilter.magicBrush(imageX, imageY);
                    break;
                default:
                    break;
            }
            // After each dab the whole mask is copied into maskBitmap and re-uploaded.
            maskFilter.getMask(maskMat);
            if (AppUtils.isAtLeastMarshmallow()) {
                Utils.matToBitmap(maskMat, maskBitmap);
            } else {
                rgbaMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
                Imgproc.cvtColor(maskMat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
                Utils.matToBitmap(rgbaMat, maskBitmap);
                rgbaMat.release();
            }
            layerFilter.setMaskBitmap(maskBitmap);
            gpuImageView.requestRender();
        }
    }

    /**
     * A second finger reverts the stroke in progress, so a pinch leaves no paint behind.
     */
    private void cancelStroke() {
        isTouching = false;
        EdgePreservingMaskFilter filter = this.maskFilter;
        if (filter != null) {
            filter.revertStroke(maskMat);
            copyMaskToBitmap();
        }
    }

    private boolean isEraserTab() {
        return selectedTab == 1;
    }

    private boolean isAnimationTab() {
        return selectedTab == 2;
    }

    /**
     * Touches are ignored while playing by returning false. A second pointer marks the gesture as
     * multi-touch and cancels any stroke, and the final ACTION_UP of such a gesture only resets
     * flags. All other events go to the scale detector, then to the eraser handler on tab 1, or
     * drag the selected non-base layer on the other tabs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (isPlaying) {
            return false;
        }
        // ACTION_MASK strips the pointer index, so a second finger's ACTION_POINTER_DOWN is
        // recognised whichever pointer it is.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_POINTER_DOWN) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isTouching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (isMultiTouch) {
                        isMultiTouch = false;
                        isTouching = false;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            isMultiTouch = true;
            cancelStroke();
        }
        scaleDetector.onTouchEvent(event);
        if (isEraserTab()) {
            return handleEraserTouch(view, event);
        }
        if (!isBaseLayerSelected()) {
            switch (event.getAction() & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    isTouching = true;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    activePointerId = event.getPointerId(0);
                    // On touch-down, with select false, this only records the corner handle under
                    // the finger; the selected layer stays the same.
                    currentLayer = findLayerAt(lastTouchX, lastTouchY, false);
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isTouching) {
                        return true;
                    }
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    {
                        if (!isTouching) {
                            return true;
                        }
                        int pointerIndex = event.findPointerIndex(activePointerId);
                        if (pointerIndex != -1) {
                            float x = event.getX(pointerIndex);
                            float y = event.getY(pointerIndex);
                            float dx = x - lastTouchX;
                            float scale = this.zoom;
                            float dy = (y - lastTouchY) / scale;
                            // Deltas are divided by zoom and view size, so a 108 px drag in a 1080
                            // px wide view at zoom 1 moves the layer by 0.1; selectedCorner tells
                            // the transform which handle, if any, is held.
                            currentLayer.transform.translate(dx / scale / viewWidth, dy / viewHeight, selectedCorner);
                            saved = false;
                            layerFilter.refreshLayer(currentLayer);
                            requestRenderThrottled(true);
                            lastTouchX = x;
                            lastTouchY = y;
                        }
                        break;
                    }
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = -1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    isTouching = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (!isTouching) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * On the eraser tab a single finger paints with the current brush mode, while zoom mode or
     * multi-touch pans the zoomed view. Lifting after painting closes the stroke for undo and
     * updates the undo and redo buttons; lifting after a pan stores the pan in viewTransform.
     */
    private boolean handleEraserTouch(View view, MotionEvent event) {
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                activePointerId = event.getPointerId(0);
                currentLayer = findLayerAt(lastTouchX, lastTouchY, false);
                break;
            case MotionEvent.ACTION_UP:
                if (!isTouching) {
                    return true;
                }
                activePointerId = -1;
                if (touchMode != TouchMode.TOUCH_ZOOM && !isMultiTouch) {
                    this.maskFilter.endStroke();
                    ((RippleEditFragment) fragment).setRedoSelected(this.maskFilter.canRedo());
                    ((RippleEditFragment) fragment).setUndoSelected(this.maskFilter.canUndo());
                    break;
                }
                viewTransform.setTranslation(panX, panY);
                break;
            case MotionEvent.ACTION_MOVE:
                {
                    if (!isTouching) {
                        return true;
                    }
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex != -1) {
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        if (touchMode != TouchMode.TOUCH_ZOOM && !isMultiTouch) {
                            applyBrush(event.getX(), event.getY());
                            break;
                        }
                        // lastTouchX and lastTouchY are not moved during the gesture, so dx and dy
                        // are totals from the touch-down point; y is flipped to match offsets
                        // where up is positive.
                        float dx = x - lastTouchX;
                        float dy = lastTouchY - y;
                        panX = viewTransform.getTextureX(dx);
                        panY = viewTransform.getTextureY(dy);
                        gpuImageView.setTransform(zoom, panX, panY);
                        gpuImageView.requestRender();
                        invalidate();
                    }
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isTouching = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!isTouching) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    // In pan mode picks the corner handle under the touch; with select set, also picks the topmost layer hit.
    private MultiTextureFilter.TextureItem findLayerAt(float x, float y, boolean select) {
        float imageCenterX = centerX + viewTransform.getOffsetX() * (viewWidth / 2.0F);
        float imageCenterY = centerY - viewTransform.getOffsetY() * (viewHeight / 2.0F);
        float halfWidth = imageWidth / 2.0F;
        float scale = this.zoom;
        float ratioX = widthRatio;
        float scaledHalfHeight = this.imageHeight / 2.0F * scale;
        float ratioY = heightRatio;
        // Same screen-to-image mapping as applyBrush.
        float imageX = (x - (imageCenterX - halfWidth * scale / ratioX)) / scale * ratioX;
        float imageY = (y - (imageCenterY - scaledHalfHeight / ratioY)) / scale * ratioY;
        selectedCorner = -1;
        if (isPanMode() && !isBaseLayerSelected()) {
            QuadShape shape = currentLayer.transform;
            // The handle hit box reaches handleRadius * 8 / zoom image pixels each way: 120 at
            // zoom 1 with the default handle radius of 15, 60 at zoom 2. The loop does not stop
            // early, so with overlapping boxes the last matching corner wins.
            double tolerance = 8.0 / this.zoom;
            for (int i = 0; i < shape.getPoints().size(); i++) {
                Point point = shape.getPoints().get(i);
                double right = point.x * imageWidth + handleRadius * tolerance;
                double left = point.x * imageWidth - handleRadius * tolerance;
                double bottom = point.y * this.imageHeight + handleRadius * tolerance;
                double top = point.y * this.imageHeight - handleRadius * tolerance;
                if (right >= imageX && bottom >= imageY && left <= imageX && top <= imageY) {
                    selectedCorner = i;
                }
            }
        }
        // MultiTextureFilter.TextureItem picking only runs when no corner handle was hit, so grabbing a handle never
        // changes the selected layer.
        if (select && selectedCorner == -1) {
            ImageLayer base = this.baseLayer;
            // Layers are tested from the last index down against the axis-aligned box around their
            // four corners, so a rotated layer is hit anywhere in its bounding box; the first hit
            // wins, and a miss on every layer selects the base layer.
            int i = layerFilter.getLayers().size() - 1;
            MultiTextureFilter.TextureItem layer;
            while (true) {
                if (i < 0) {
                    layer = base;
                    break;
                }
                layer = layerFilter.getLayer(i);
                ArrayList<Point> corners = layer.transform.getPoints();
                double x0 = corners.get(0).x * imageWidth;
                double y0 = corners.get(0).y * this.imageHeight;
                double x1 = corners.get(1).x * imageWidth;
                double y1 = corners.get(1).y * this.imageHeight;
                double x2 = corners.get(2).x * imageWidth;
                double y2 = corners.get(2).y * this.imageHeight;
                double x3 = corners.get(3).x * imageWidth;
                double y3 = corners.get(3).y * this.imageHeight;
                double maxX = Math.max(Math.max(x0, x1), Math.max(x2, x3));
                double minX = Math.min(Math.min(x0, x1), Math.min(x2, x3));
                if (imageX >= minX && imageX <= maxX) {
                    double maxY = Math.max(Math.max(y0, y1), Math.max(y2, y3));
                    double minY = Math.min(Math.min(y0, y1), Math.min(y2, y3));
                    if (imageY >= minY && imageY <= maxY) {
                        break;
                    }
                }
                i--;
            }
            currentLayer = layer;
            LayerPanel panel = this.layerPanel;
            if (panel != null) {
                panel.changeSelection(currentLayer);
            }
        }
        return currentLayer;
    }

    /**
     * Blend panel choice: stores the filter type position on the current layer and refreshes it.
     */
    @Override
    public void onFilter(Filters.Filter filter) {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null) {
            layer.setValue(filter.getType().getPosition());
            updateCurrentLayer();
        }
    }

    @Override
    public void notifyLayerChanged() {
        updateCurrentLayer();
    }

    /**
     * Common path for every layer edit: marks the work unsaved, pushes the layer state to the
     * filter and requests a render.
     */
    public void updateCurrentLayer() {
        saved = false;
        layerFilter.refreshLayer(currentLayer);
        gpuImageView.requestRender();
    }

    /**
     * Acts as mask undo: steps back one stroke and updates the buttons. When the last stroke is
     * undone the mask is refilled with 255, the state initMask starts from, and the bitmap is then
     * refreshed.
     */
    @Override
    public void onHide() {
        if (maskFilter.canUndo()) {
            maskFilter.undo();
            ((RippleEditFragment) fragment).setUndoSelected(maskFilter.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(maskFilter.canRedo());
            if (!maskFilter.canUndo()) {
                maskFilter.fillMask(255);
            }
            refreshMask();
        }
    }

    /**
     * Acts as mask redo, with the same button and bitmap refresh.
     */
    @Override
    public void onShow() {
        if (maskFilter.canRedo()) {
            maskFilter.redo();
            ((RippleEditFragment) fragment).setUndoSelected(maskFilter.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(maskFilter.canRedo());
            refreshMask();
        }
    }

    /**
     * Draws the selected layer's outline over the GL view only after a layer was added, for a
     * non-base selection, and while paused.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!layerAdded) {
            return;
        }
        if (currentLayer != null && !isBaseLayerSelected() && !isPlaying) {
            drawLayerBounds(canvas, currentLayer.transform);
        }
    }

    /**
     * Maps the normalized corners to screen points using the displayed size and zoom from the same
     * top-left as applyBrush, then draws the closed quad 0-1-2-3-0 as four segments, adding corner
     * handles in pan mode. Nothing is drawn on the eraser tab.
     */
    private void drawLayerBounds(Canvas canvas, QuadShape shape) {
        if (selectedTab != 1) {
            float imageCenterX = centerX + viewTransform.getOffsetX() * (viewWidth / 2.0F);
            float imageCenterY = centerY - viewTransform.getOffsetY() * (viewHeight / 2.0F);
            float halfWidth = imageWidth / 2.0F;
            float scale = this.zoom;
            float left = imageCenterX - halfWidth * scale / widthRatio;
            float top = imageCenterY - imageHeight / 2.0F * scale / heightRatio;
            Point point0 = shape.getPoints().get(0);
            Point point1 = shape.getPoints().get(1);
            Point point2 = shape.getPoints().get(2);
            Point point3 = shape.getPoints().get(3);
            float x0 = (float) point0.x * displayWidth * this.zoom + left;
            float y0 = (float) point0.y * displayHeight * this.zoom + top;
            float x1 = (float) point1.x * displayWidth * this.zoom + left;
            float x2 = (float) point2.x * displayWidth * this.zoom + left;
            float x3 = left + (float) point3.x * displayWidth * this.zoom;
            float y1 = (float) point1.y * displayHeight * this.zoom + top;
            float y2 = (float) point2.y * displayHeight * this.zoom + top;
            float y3 = top + (float) point3.y * displayHeight * this.zoom;
            float[] points = this.linePoints;
            points[0] = x0;
            points[1] = y0;
            points[2] = x1;
            points[3] = y1;
            points[4] = x1;
            points[5] = y1;
            points[6] = x2;
            points[7] = y2;
            points[8] = x2;
            points[9] = y2;
            points[10] = x3;
            points[11] = y3;
            points[12] = x3;
            points[13] = y3;
            points[14] = x0;
            points[15] = y0;
            canvas.drawLines(points, strokePaint);
            if (isPanMode()) {
                canvas.drawCircle(x0, y0, handleRadius, fillPaint);
                canvas.drawCircle(x1, y1, handleRadius, fillPaint);
                canvas.drawCircle(x2, y2, handleRadius, fillPaint);
                canvas.drawCircle(x3, y3, handleRadius, fillPaint);
            }
        }
    }

    @Override
    public TouchMode getTouchMode() {
        return touchMode;
    }

    @Override
    public TouchMode getDefaultTouchMode() {
        return defaultTouchMode;
    }

    /**
     * With edits that are not saved, the fragment asks before leaving; otherwise an interstitial
     * is scheduled and the activity finishes. Returns true either way, consuming back.
     */
    @Override
    public boolean handleBack() {
        if (layerFilter.hasEdits() && !isSaved()) {
            ((RippleEditFragment) fragment).showUnsavedChangesDialog();
        } else {
            AdManager.getInstance().scheduleInterstitial();
            activity.finish();
        }
        return true;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Without edits there is nothing to post; otherwise playback pauses and the posting flow
     * starts.
     */
    @Override
    public void onSaveState() {
        if (!layerFilter.hasEdits()) {
            return;
        }
        super.onSaveState();
        pausePlayback();
        postStory();
    }

    /**
     * Enforces a five-minute gap since the last successful upload. Elapsed time is long-divided by
     * 60000 before becoming a float, so 3.5 minutes counts as 3 and the message says 2 minutes
     * remain; with no stored time the gap is huge and the upload is allowed.
     */
    public boolean canUpload() {
        float minutes = (System.currentTimeMillis()
                - AppSettings.getLong(MainApplication.getInstance(), "last_upload_timestamp", 0L))
                / 60000L;
        boolean allowed = minutes >= 5.0F;
        if (!allowed) {
            activity.showErrorMessage(String.format(MainApplication.getInstance()
                    .getString(R.string.upload_failure_time_msg),
                    Integer.valueOf((int) (5.0F - minutes))));
        }
        return allowed;
    }

    /**
     * Needs a network. With an active competition in the application, a confirm dialog submits to
     * it with an empty caption; otherwise an UploadDialog lets the user choose a competition and
     * caption.
     */
    public void postStory() {
        if (AppUtils.isNetworkConnected()) {
            AnalyticsManager.getInstance().trackEvent("Motion", "Post Story", "Click Action");
            Competition activeCompetition = MainApplication.getInstance().getCompetition();
            if (activeCompetition != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
                builder.setMessage(activity.getString(R.string.submit_video_for_review));
                builder.setPositiveButton(activity.getString(R.string.submit),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EffectEditorView.this.submitToCompetition(activeCompetition, "");
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.create().show();
            } else {
                competitionDialog = new UploadDialog(activity, new UploadDialog.UploadCallback() {
                    @Override
                    public void onSubmit(Competition competition, String caption) {
                        EffectEditorView.this.submitToCompetition(competition, caption);
                    }
                });
                competitionDialog.show();
            }
        } else {
            activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
        }
    }

    /**
     * After the time gate and login, sizes the export so its area stays under a cap, then records.
     * E.g. 1000x800 gives sqrt(800000 / 421600) ≈ 1.378, so 725x580, then 724x580 after rounding
     * down to even; images under the cap keep their size.
     */
    private void submitToCompetition(Competition competition, String caption) {
        if (canUpload()) {
            this.postCaption = caption;
            this.competition = competition;
            AnalyticsManager.getInstance().trackEvent("Motion", "Post Story - Competition", competition.getTitle());
            activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                @Override
                public void onUserInfo(UserInfo info) {
                    float scale = (float) Math.sqrt(
                            (float) (EffectEditorView.this.imageWidth * EffectEditorView.this.imageHeight) / 421600);
                    if (!(scale > 1.0F)) {
                        scale = 1.0F;
                    }
                    EffectEditorView.this.exportWidth = (int) (EffectEditorView.this.imageWidth / scale);
                    EffectEditorView.this.exportHeight = (int) (EffectEditorView.this.imageHeight / scale);
                    if (EffectEditorView.this.exportWidth % 2 != 0) {
                        EffectEditorView.this.exportWidth = EffectEditorView.this.exportWidth - 1;
                    }
                    if (EffectEditorView.this.exportHeight % 2 != 0) {
                        EffectEditorView.this.exportHeight = EffectEditorView.this.exportHeight - 1;
                    }
                    EffectEditorView.this.startRecording();
                }
            }, Constants.LoginIntentType.MOTION_POST_STORY);
        }
    }

    /**
     * Opens the save and share sheet for edited work, replacing any sheet still showing;
     * competition is cleared so the finished export goes to SaveShareActivity rather than to
     * upload.
     */
    @Override
    public void onDeactivated() {
        if (!layerFilter.hasEdits()) {
            return;
        }
        competition = null;
        pausePlayback();
        SaveShareBottomSheet dialog = this.exportDialog;
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            this.exportDialog.dismiss();
        }
        // The sheet is given the original, unscaled image size.
        this.exportDialog = new SaveShareBottomSheet(activity, originalBitmap.getWidth(), originalBitmap.getHeight(), this);
        if (!activity.isFinishing()) {
            this.exportDialog.show();
        }
    }

    /**
     * Sizes chosen in the sheet are rounded down to even, e.g. 721x1280 becomes 720x1280;
     * recording then starts and the sheet closes.
     */
    @Override
    public void onVideoExport(VideoGPUImageView view, int sourceWidth, int sourceHeight, int width, int height,
            boolean fromUser) {
        int evenWidth = width % 2 != 0 ? width - 1 : width;
        int evenHeight = height % 2 != 0 ? height - 1 : height;
        exportWidth = evenWidth;
        exportHeight = evenHeight;
        startRecording();
        SaveShareBottomSheet dialog = this.exportDialog;
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
            this.exportDialog.dismiss();
        }
    }

    @Override
    public boolean canSwitchTool() {
        return togglePlayback();
    }

    /**
     * Flips between playing and paused. Stopping pauses the music and rewinds it to 0 and pauses
     * the videos; starting resumes music, leaves pan mode and restarts from 0 each video not
     * already playing. After the flip, starting also launches the animation loop. Returns the new
     * state.
     */
    public boolean togglePlayback() {
        if (isPlaying) {
            if (isMusicPlaying()) {
                musicPlayer.pause();
                musicPlayer.seekTo(0);
            }
        } else if (isMusicPaused()) {
            musicPlayer.start();
        }
        for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
            if (layer.isVideo()) {
                MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) layer;
                if (isPlaying) {
                    if (textureLayer.mediaPlayer.isPlaying()) {
                        textureLayer.mediaPlayer.pause();
                    }
                    continue;
                }
                exitPanMode();
                gpuImageView.setRenderEnabled(true);
                if (!textureLayer.mediaPlayer.isPlaying()) {
                    textureLayer.mediaPlayer.seekTo(0);
                    textureLayer.mediaPlayer.start();
                }
            }
        }
        isPlaying ^= true;
        if (isPlaying) {
            startPulseAnimation();
        }
        setPlayPauseUI(isPlaying);
        invalidate();
        return isPlaying;
    }

    /**
     * Starts the tick loop on a new HandlerThread unless one is running. Speed maps to frames per
     * cycle: 1 to 120, 2 to 90, 3 to 60, 4 to 30; any other speed keeps the previous value. The GL
     * view reports each drawn frame through onFrameRendered.
     */
    private void startPulseAnimation() {
        if (animationRunning) {
            return;
        }
        animationRunning = true;
        animationFilter.start();
        HandlerThread thread = new HandlerThread("animation");
        thread.start();
        animationHandler = new Handler(thread.getLooper());
        gpuImageView.setRenderingListener(this);
        lastFrameTime = System.currentTimeMillis();
        gpuImageView.requestRender();
        float speed = animationFilter.getSpeed();
        if (speed == 1.0F) {
            cycleFrames = 120.0F;
        } else if (speed == 2.0F) {
            cycleFrames = 90.0F;
        } else if (speed == 3.0F) {
            cycleFrames = 60.0F;
        } else if (speed == 4.0F) {
            cycleFrames = 30.0F;
        }
        scheduleAnimationFrame();
    }

    /**
     * Called when a video layer has a new frame. refreshPending, set when a player or layer
     * becomes ready, triggers one render with the current animation state; frameCount counts
     * frames for shouldRender.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        if (layerFilter.getItemCount() > 0) {
            if (refreshPending) {
                refreshPending = false;
                VideoFilterGroup filter = this.animationFilter;
                if (filter != null) {
                    filter.setProgress(animationProgress);
                    layerFilter.setTime(animationTime);
                }
                gpuImageView.setRenderEnabled(true);
                gpuImageView.requestRender();
            }
            frameCount++;
        }
    }

    /**
     * While playing, converts the time since the last tick into seconds for advanceAnimation and
     * marks the renderer ready, so the loop requests a new render only after the previous one was
     * drawn.
     */
    @Override
    public void onFrameRendered(long time) {
        if (isPlaying) {
            elapsedSeconds = System.currentTimeMillis() - lastFrameTime;
            elapsedSeconds /= 1000.0F;
            frameReady = true;
        }
    }

    /**
     * Each tick adds one frame plus the render lag in seconds. With cycleFrames 30 and no lag,
     * progress reaches 1.0 on tick 30 and 31/30 on tick 31; on tick 32 it exceeds 1, so the
     * counter restarts and progress becomes 1/30. animationTime grows by a fixed step per tick.
     */
    private void advanceAnimation() {
        if (animationProgress > 1.0F) {
            animationProgress = 0.0F;
            frameCounter = 0.0F;
        }
        frameCounter = frameCounter + 1.0F + elapsedSeconds;
        elapsedSeconds = 0.0F;
        animationProgress = frameCounter / cycleFrames;
        animationTime += 0.033333335F;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * One tick every 30 ms on the animation thread. While playing it advances the state and, if
     * the last frame was drawn, pushes progress and time to the filters and renders. Once playback
     * stops it resets the state, stops the filter group and quits its own looper, ending the
     * thread; animationRunning turns false so a later start can create a new one.
     */
    private void scheduleAnimationFrame() {
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (EffectEditorView.this.isPlaying) {
                    EffectEditorView.this.advanceAnimation();
                    if (EffectEditorView.this.frameReady) {
                        EffectEditorView.this.frameReady = false;
                        EffectEditorView.this.animationFilter.setProgress(EffectEditorView.this.animationProgress);
                        EffectEditorView.this.layerFilter.setTime(EffectEditorView.this.animationTime);
                        EffectEditorView.this.gpuImageView.setRenderEnabled(true);
                        EffectEditorView.this.gpuImageView.requestRender();
                    }
                    EffectEditorView.this.scheduleAnimationFrame();
                } else {
                    EffectEditorView.this.gpuImageView.setRenderingListener(null);
                    EffectEditorView.this.elapsedSeconds = 0.0F;
                    EffectEditorView.this.animationRunning = false;
                    EffectEditorView.this.animationProgress = 0.0F;
                    EffectEditorView.this.frameCounter = 0.0F;
                    EffectEditorView.this.animationTime = 0.0F;
                    EffectEditorView.this.animationFilter.stop();
                    EffectEditorView.this.gpuImageView.requestRender();
                    Looper.myLooper().quit();
                }
            }
        }, 30L);
    }

    private boolean isMusicPlaying() {
        return hasMusic() && musicPlayer.isPlaying();
    }

    private boolean isMusicPaused() {
        return hasMusic() && !musicPlayer.isPlaying();
    }

    /**
     * Music counts only when both a track is chosen and a player exists.
     */
    private boolean hasMusic() {
        return musicUri != null && musicPlayer != null;
    }

    @Override
    public void closePanel() {
        pausePlayback();
    }

    /**
     * Pauses music and every playing video player while keeping their positions, unlike
     * togglePlayback which rewinds the music. Errors are logged and the UI is still updated.
     */
    public void pausePlayback() {
        isPlaying = false;
        try {
            if (isMusicPlaying()) {
                musicPlayer.pause();
            }
            for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
                if (layer.isVideo()) {
                    MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) layer;
                    if (textureLayer.mediaPlayer != null && textureLayer.mediaPlayer.isPlaying()) {
                        textureLayer.mediaPlayer.pause();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPlayPauseUI(isPlaying);
    }

    /**
     * Final stop used by onApply: players are stopped and released and the layer filter releases
     * everything, along with the music player.
     */
    public void stopPlayback() {
        try {
            isPlaying = false;
            for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
                if (layer.isVideo()) {
                    MultiTextureFilter.VideoItem textureLayer = (MultiTextureFilter.VideoItem) layer;
                    if (textureLayer.mediaPlayer != null && textureLayer.mediaPlayer.isPlaying()) {
                        textureLayer.mediaPlayer.stop();
                    }
                    if (textureLayer.mediaPlayer != null) {
                        textureLayer.mediaPlayer.release();
                    }
                }
            }
            layerFilter.releaseAll();
            if (musicPlayer != null) {
                if (isMusicPlaying()) {
                    musicPlayer.stop();
                }
                musicPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * Only one request at a time. Puts the GL view in recording mode with the scaled base image;
     * the view then calls onRecordingStarted, where the export actually begins.
     */
    private void startRecording() {
        if (recordingRequested) {
            return;
        }
        pausePlayback();
        recordingRequested = true;
        isRecording = false;
        gpuImageView.setImage(scaledBitmap);
        gpuImageView.setRecorderListener(this);
        gpuImageView.setRecording(true);
        gpuImageView.requestRender();
        activity.showProgressDialog(false, false, activity.getString(R.string.recording_message));
    }

    /**
     * Runs the export once per request. A VideoRenderer replays the filter group over the base
     * image and mask; its inputs are the paths of all video layers, or the bundled tutorial clip
     * with video input off when there are none. Players are released first, and audio comes from
     * the videos only when sound is on and no music is set, since music is passed on afterwards.
     */
    @Override
    public void onRecordingStarted(EGLContext context, int textureId) {
        if (isRecording) {
            return;
        }
        isRecording = true;
        activity.showProgressDialog(true, false,
                activity.getResources().getString(R.string.recording_message));
        VideoRenderer renderer = new VideoRenderer();
        File outputFile = AppUtils.createTempVideoFile(false);
        Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, exportWidth, exportHeight, false);
        renderer.setBaseBitmap(scaledBitmap);
        renderer.setMaskBitmap(maskBitmap);
        renderer.setup(animationFilter, animationFilter.getOutputFilter(), exportWidth, exportHeight);
        ArrayList<String> list = new ArrayList<>();
        if (layerFilter.getLayers() != null && layerFilter.getVideoItemCount() > 0) {
            for (MultiTextureFilter.TextureItem layer : layerFilter.getLayers()) {
                if (layer.isVideo()) {
                    list.add(((MultiTextureFilter.VideoItem) layer).path);
                }
            }
        } else {
            list.add("android.resource://" + MainApplication.getInstance().getPackageName() + "/" + R.raw.effects_tutorial);
            renderer.setVideoInput(false);
        }
        releaseAllPlayers();
        new ExportBuilder(list, outputFile.getAbsolutePath()).setRenderer(renderer).setBitrate(1000000)
                .setIncludeAudio(soundEnabled && !hasMusic()).setSize(exportWidth, exportHeight)
                .setListener(new ExportBuilder.ExportListener() {
            @Override
            public void onProgress(double progress) {
                EffectEditorView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The final progress step is not shown; onComplete hides the dialog.
                        if (progress < 1.0) {
                            EffectEditorView.this.activity.showProgressValue((int) (progress * 100.0));
                        }
                    }
                });
            }

            // Clears the pending flag, recycles the scaled mask copy and, for competitions,
            // post-processes the file before players are rebuilt. The UI thread then either opens
            // SaveShareActivity with the path, size and, if sound is on, the music uri, or uploads
            // through mediaPickCallback.onUri.
            @Override
            public void onComplete() {
                BaseApplication.getInstance().pending = false;
                Bitmap bitmap = scaledMask;
                if (bitmap != null && !bitmap.isRecycled()) {
                    scaledMask.recycle();
                }
                EffectEditorView.this.outputPath = outputFile.getAbsolutePath();
                if (EffectEditorView.this.isPostingToCompetition()) {
                    EffectEditorView.this.outputPath = EffectEditorView.this.processOutputVideo();
                }
                EffectEditorView.this.onRecordingFinished();
                EffectEditorView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EffectEditorView.this.activity.hideProgress();
                        if (!EffectEditorView.this.isPostingToCompetition()) {
                            Intent intent = new Intent(EffectEditorView.this.activity, SaveShareActivity.class);
                            intent.putExtra("param", EffectEditorView.this.outputPath);
                            intent.putExtra("WIDTH", EffectEditorView.this.exportWidth);
                            intent.putExtra("HEIGHT", EffectEditorView.this.exportHeight);
                            if (EffectEditorView.this.musicUri != null && EffectEditorView.this.soundEnabled) {
                                intent.putExtra("param1", EffectEditorView.this.musicUri.toString());
                            }
                            intent.putExtra("param2", 5);
                            EffectEditorView.this.activity.startActivity(intent);
                        } else {
                            EffectEditorView.this.mediaPickCallback.onUri(
                                    Uri.parse(EffectEditorView.this.outputPath));
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // The pending flag is set and players are rebuilt; the competition is dropped and
                // a generic error shown.
                BaseApplication.getInstance().pending = true;
                EffectEditorView.this.onRecordingFinished();
                EffectEditorView.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EffectEditorView.this.competition = null;
                        EffectEditorView.this.activity.hideProgress();
                        EffectEditorView.this.activity.showErrorResource(R.string.generic_error);
                    }
                });
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Competition output: passes 5 for premium users and 2 otherwise to MediaTrimmer.repeatMovie,
     * then replaces the audio with the music track, muted when sound is off.
     */
    private String processOutputVideo() {
        int duration = LoginManager.getInstance().isPremium() ? 5 : 2;
        String trimmedPath = MediaTrimmer.repeatMovie(outputPath, duration);
        outputPath = MediaTrimmer.replaceAudioFromUri(new File(trimmedPath), musicUri, !soundEnabled);
        return outputPath;
    }

    @Override
    public boolean canUndo() {
        layerStripVisible ^= true;
        return layerStripVisible;
    }

    /**
     * Opens the video picker. A new video needs room under the device layer limit and fewer than
     * two existing video layers; replacing skips both checks.
     */
    @Override
    public void setRefreshEnabled(boolean isReplacing) {
        this.isReplacing = isReplacing;
        if (!isReplacing) {
            if (layerFilter.getItemCount() >= DeviceCapability.getInstance().getMaxLayers()) {
                activity.showErrorResource(R.string.error_max_layer_reached);
                return;
            }
            if (layerFilter.getVideoItemCount() < 2) {
                pausePlayback();
                activity.openProductSearch(mediaPickCallback);
            } else {
                activity.showErrorResource(R.string.error_max_overlay_reached);
            }
        } else {
            pausePlayback();
            activity.openProductSearch(mediaPickCallback);
        }
    }

    /**
     * Image picker, gated by the device layer limit unless replacing.
     */
    @Override
    public void setSaveEnabled(boolean isReplacing) {
        this.isReplacing = isReplacing;
        if (!isReplacing) {
            if (layerFilter.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
                pausePlayback();
                activity.pickImage(mediaPickCallback);
            } else {
                activity.showErrorResource(R.string.error_max_layer_reached);
            }
        } else {
            pausePlayback();
            activity.pickImage(mediaPickCallback);
        }
    }

    /**
     * Text editor: -1 starts a new text layer under the layer limit; any other index edits the
     * current text layer, pre-filled with its text.
     */
    @Override
    public void setCurrentIndex(int index) {
        isReplacing = index != -1;
        if (!isReplacing) {
            if (layerFilter.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
                pausePlayback();
                activity.openTextEditor(null, mediaPickCallback, index);
            } else {
                activity.showErrorResource(R.string.error_max_layer_reached);
            }
        } else {
            pausePlayback();
            activity.openTextEditor(((TextLayer) getCurrentLayer()).getText(), mediaPickCallback, index);
        }
    }

    /**
     * Cutout picker, with the same gate as the image picker.
     */
    @Override
    public void setTouchLocked(boolean isReplacing) {
        this.isReplacing = isReplacing;
        if (!isReplacing) {
            if (layerFilter.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
                pausePlayback();
                activity.openCutoutSearch(mediaPickCallback);
            } else {
                activity.showErrorResource(R.string.error_max_layer_reached);
            }
        } else {
            pausePlayback();
            activity.openCutoutSearch(mediaPickCallback);
        }
    }

    /**
     * After a premium login on tab 0 the tool row is rebuilt so the pro badges disappear.
     */
    @Override
    public void onSelectedChanged(boolean loggedIn) {
        super.onSelectedChanged(loggedIn);
        if (loggedIn && LoginManager.getInstance().isPremium() && selectedTab == 0) {
            showLayerTools(false);
        }
    }

    /**
     * Millisecond position newly prepared videos seek to before being paused.
     */
    private int getThumbPos() {
        return 2000;
    }

    @Override
    public void onGifExport(VideoGPUImageView view, int size, boolean fromUser) {}

    @Override
    public String getScreenName() {
        return "Motion";
    }

    /**
     * Pinch and tap handling: on the eraser tab a pinch zooms the view between a snap-back at 1
     * and a cap of 3; elsewhere it rotates and scales the selected non-base layer. A single tap
     * selects the layer under the finger.
     */
    private class GestureHandler extends ScaleDetector.DefaultScaleListener
            implements ScaleDetector.ScaleListener {
        private Vector2D previousSpan = new Vector2D();
        private Vector2D currentSpan = new Vector2D();

        @Override
        public boolean onScaleBegin(ScaleDetector detector) {
            previousSpan.set(detector.getVectorX(), detector.getVectorY());
            return true;
        }

        @Override
        public boolean onScale(ScaleDetector detector) {
            if (!EffectEditorView.this.isEraserTab()) {
                currentSpan.set(detector.getVectorX(), detector.getVectorY());
                // The angle is measured from the span at the last applied step, so each step
                // rotates only by the change since then.
                float angle = Vector2D.angleBetween(previousSpan, currentSpan);
                if (!EffectEditorView.this.isBaseLayerSelected()) {
                    EffectEditorView.this.currentLayer.transform.rotatePoints(angle, detector.getScaleFactor(),
                            EffectEditorView.this.aspectRatio);
                    previousSpan.set(currentSpan.x, currentSpan.y);
                    EffectEditorView.this.saved = false;
                    EffectEditorView.this.layerFilter.refreshLayer(EffectEditorView.this.currentLayer);
                    EffectEditorView.this.requestRenderThrottled(true);
                }
            } else {
                // Zoom multiplies by each step's scale factor; e.g. 2.0 then 1.6 would reach 3.2,
                // so it is held at 3 and that step's transform is not sent.
                EffectEditorView.this.zoom = EffectEditorView.this.zoom * detector.getScaleFactor();
                if (EffectEditorView.this.zoom < 3.0F) {
                    EffectEditorView.this.viewTransform.setScale(EffectEditorView.this.zoom);
                    EffectEditorView.this.gpuImageView.setTransform(EffectEditorView.this.zoom,
                            EffectEditorView.this.viewTransform.computeOffsetX(),
                            EffectEditorView.this.viewTransform.computeOffsetY());
                    EffectEditorView.this.gpuImageView.requestRender();
                } else {
                    EffectEditorView.this.zoom = 3.0F;
                }
                EffectEditorView.this.viewTransform.setScale(EffectEditorView.this.zoom);
                EffectEditorView.this.invalidate();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleDetector detector) {
            super.onScaleEnd(detector);
            if (EffectEditorView.this.isEraserTab()) {
                // Pinching below 1 snaps back to 1 with the pan cleared at the end of the gesture,
                // and the brush radius is resent so it follows the new zoom.
                if (EffectEditorView.this.zoom < 1.0F) {
                    EffectEditorView.this.zoom = 1.0F;
                    EffectEditorView.this.viewTransform.reset();
                }
                EffectEditorView.this.gpuImageView.setTransform(EffectEditorView.this.zoom,
                        EffectEditorView.this.viewTransform.computeOffsetX(),
                        EffectEditorView.this.viewTransform.computeOffsetY());
                EffectEditorView.this.setBrushRadius(EffectEditorView.this.brushRadius);
                EffectEditorView.this.gpuImageView.requestRender();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Taps select with select true, so the topmost layer under the finger becomes current
            // unless a pan-mode handle was hit.
            EffectEditorView.this.currentLayer = EffectEditorView.this.findLayerAt(event.getX(), event.getY(), true);
            if (EffectEditorView.this.layerPanel != null) {
                EffectEditorView.this.layerPanel.refreshLayers();
            }
            EffectEditorView.this.updateLayerUi();
            return true;
        }
    }
}
