/*
 * Edits a video as a stack of layers and exports the result: a base video drawn through an
 * animated filter, image, text and video overlays, pulse effects, and a mask painted with an
 * edge-preserving brush. The first onSizeChanged calls initLayers. It builds the
 * VideoPulseRenderer, the base ImageLayer and the filter group, then sets up the menus and the
 * OpenCV mask 200 ms later; onTextureReady then starts the base MediaPlayer. The playing flag is
 * shared by every player, the touch code and the animation thread, and togglePlayback and
 * pausePlayback keep them in step. Four tabs switch touches between moving layers, painting the
 * mask, the filter sliders and sound. Export releases every player and renders through
 * ExportBuilder; onExportDone then rebuilds the players.
 */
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
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.filter.Callbacks;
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
import com.solderia.rippleeffectmaker.opengl.video.BlendPass;
import com.solderia.rippleeffectmaker.opengl.video.ExportBuilder;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.opengl.video.QuadVertices;
import com.solderia.rippleeffectmaker.util.VideoEncoder;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.opengl.video.VideoPulseRenderer;
import com.solderia.rippleeffectmaker.opengl.video.VideoRenderer;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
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
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * Acts as the listener for frame, touch, filter, slider, renderer and recorder callbacks at once,
 * so all of them read and write the fields below directly, with no locking. The animation tick
 * also runs on its own HandlerThread and touches the same fields.
 */
public class MotionVideoView extends EditToolView implements SurfaceTexture.OnFrameAvailableListener,
        View.OnTouchListener, Callbacks.DoneCallback, Callbacks.FilterCallback,
        Callbacks.ValueCallback, Callbacks.CountCallback,
        BlendPass.FrameListener, QuadVertices.GPUImageViewListener, QuadVertices.RecorderListener,
        RippleEffectView.ShapeTouchListener, UiControlTools.OnTouchModeChangeListener, ExportDialog.ExportListener,
        MiniFilterPanel.EditorHost {

    /**
     * Stroke paint for the quad outline that drawLayerBounds draws around the current layer;
     * fillPaint fills its corner handles in pan mode. Both are created in initViews.
     */
    private Paint linePaint;
    private Paint fillPaint;
    /**
     * 4 dp converted to pixels; the outline is drawn at half this width.
     */
    private float strokeWidth;
    /**
     * View size minus padding, set in onSizeChanged and used by every mapping between view and
     * image coordinates.
     */
    private int viewWidth;
    private int viewHeight;
    private Uri videoUri;
    /**
     * Upright size of the base video. For a rotation of 90 or 270 degrees initLayers swaps the
     * renderer's width and height, so these already hold the displayed size.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Layer standing for the base video. isBaseLayer, the layer panel and the fallbacks after a
     * removal all compare against this instance; it holds the downscaled frame bitmap, not the
     * video itself.
     */
    private ImageLayer baseLayer;
    /**
     * Optional separate music track picked on the sound tab; while it exists updateVolume mutes
     * the base video and lets this player carry the sound.
     */
    private MediaPlayer audioPlayer;
    /**
     * True while the pulse panel is open. It lets onShapeTouchEnd write shape edits into the
     * selected pulse and stops updateLayerUi from hiding that panel.
     */
    private boolean pulseActive;
    private RelativeLayout pulseContainer;
    /**
     * Texture the base video decodes into, kept so restartPlayers can attach a new player to it
     * after an export has released the old one.
     */
    private SurfaceTexture surfaceTexture;
    private MediaPlayer videoPlayer;
    private UiControlButtons controlButtons;
    private AnimFilterPanel seekbarPanel;
    private PulseEditorView pulsePanel;
    /**
     * Animation filter group, created lazily by getFilter with the video's rotation; it carries
     * the filter position, speed and intensity that the filter tab edits.
     */
    private VideoFilterGroup gpuFilter;
    /**
     * Position within one animation cycle handed to the filter; advanceAnimation restarts the
     * cycle at 0 once this passes 1.
     */
    private float animProgress;
    /**
     * Grows by 1/30 on each animation tick and is handed to the renderer as its time; reset to 0
     * when playback stops.
     */
    private float animTime;
    /**
     * Handler on the animation HandlerThread made in startAnimation; that thread quits its own
     * looper when playback stops, so a new handler is made on every start.
     */
    private Handler animHandler;
    /**
     * Running sum of ticks plus measured render seconds; divided by animFrameCount it gives
     * animProgress.
     */
    private float animAccum;
    private RippleEffectView pulseShapeView;
    /**
     * Wall-clock time of the last animation step; onFrameRendered measures elapsedSeconds from it.
     */
    private long animStartTime;
    private float elapsedSeconds;
    private LayerPanel overlayMenu;
    private ByteBuffer vertexBuffer;
    /**
     * recording blocks a second startRecording until onExportDone clears it; recordingDone makes
     * onRecordingStarted build only one export even if the GL view reports more than once.
     */
    private boolean recordingDone;
    private boolean recording;
    /**
     * OpenCV buffers for the mask: grayMat is the 3-channel copy of the frame given to the mask
     * filter, maskMat the 8-bit single-channel mask and tmpMat an RGBA scratch for the conversion
     * path. All are released in onApply.
     */
    private Mat grayMat;
    private UploadDialog competitionDialog;
    /**
     * Non-null only during an upload flow; isUploading reads it so the finished export goes to the
     * uploader instead of the share screen.
     */
    private Competition competition;
    private SaveShareBottomSheet saveShareSheet;
    /**
     * Even output size chosen by submitCompetition or onVideoExport before startRecording runs;
     * the export and the upload both read it.
     */
    private int exportWidth;
    private int exportHeight;
    private Uri audioUri;
    /**
     * Layer that menus, drags, pinches, blend choices and removal act on. Many paths cast it to
     * VideoItem; after a removal it falls back to the last remaining layer or to baseLayer.
     */
    private MultiTextureFilter.TextureItem currentLayer;
    /**
     * Corner handle radius, 1.5 times brushRadius at the moment initViews runs (15 px with the
     * default 10). Later brush changes do not update it.
     */
    private float handleRadius;
    /**
     * Caption typed in the upload dialog, sent with the post.
     */
    private String postCaption;
    /**
     * Cleared by any layer edit; handleBack shows the unsaved-changes dialog while the renderer
     * has edits and this is false.
     */
    private boolean saved;
    /**
     * Covers the bottom options while a video plays or when the current layer is muted, so they
     * cannot be used then.
     */
    private View disableOverlayView;
    /**
     * When true, the next picker result replaces or edits the current layer instead of adding one.
     * Set by setRefreshEnabled, setSaveEnabled, setTouchLocked and setCurrentIndex just before a
     * picker opens.
     */
    private boolean addingLayer;
    private VideoEncoder recorder;
    private File exportFile;
    private String exportPath;
    /**
     * sourceBitmap is a blank bitmap the size of the upright video; scaledBitmap is its copy
     * downscaled by frameScale, which fixes imageWidth and imageHeight; maskBitmap is the mask at
     * that same size.
     */
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private Bitmap maskBitmap;
    private VideoGPUImageView gpuImageView;
    /**
     * Working image size in pixels: layers, the mask, touch mapping and the export size all derive
     * from it.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Renderer that owns the layers, pulses, mask and effect index. It is created in initLayers,
     * so most methods require onSizeChanged to have run once.
     */
    private VideoPulseRenderer gpuLayers;
    private Mat maskMat;
    private Mat tmpMat;
    /**
     * Set once the first overlay layer is ready; until then onDraw draws no outline.
     */
    private boolean ready = false;
    /**
     * Pinch zoom of the mask tab. onScale caps it at 3, and onScaleEnd lifts any value under 1
     * back to 1 and resets the pan.
     */
    private float zoom = 1f;
    private EdgePreservingMaskFilter edgeMask = null;
    /**
     * Brush radius and edge strength stay in 1..20 when set from the sliders; onValue and onCount
     * map a 0..100 slider onto this range.
     */
    private int brushRadius = 10;
    private int edgeStrength = 10;
    /**
     * Slider position for the initial edge strength: 10 * 100 / 20 = 50.
     */
    private int edgeStrengthProgress = edgeStrength * 100 / 20;
    /**
     * Slider position for the initial brush radius by the same mapping: 10 * 100 / 20 = 50.
     */
    private int brushRadiusProgress = brushRadius * 100 / 20;
    /**
     * imageHeight / imageWidth, e.g. 360 / 640 = 0.5625 for a landscape frame; the GL view
     * receives its inverse as its ratio.
     */
    private float aspectRatio = 1f;
    /**
     * On-screen width and height of the fitted image at zoom 1, set in onSizeChanged;
     * drawLayerBounds multiplies the normalised corners by them.
     */
    private float scaleX = 0;
    private float scaleY = 0;
    /**
     * Active touch tool. defaultTouchMode remembers the last mask tool so that leaving pan or zoom
     * can return to it.
     */
    private TouchMode touchMode = TouchMode.MANUAL_ERASE_MODE;
    private TouchMode defaultTouchMode = TouchMode.MANUAL_ERASE_MODE;
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Pointer id followed by the current drag, or -1 when no drag is active.
     */
    private int activePointer = -1;
    /**
     * pointerDown is cleared when a second finger lands, so the rest of a pinch neither moves
     * layers nor paints; pinching stays true from that moment until the next ACTION_UP.
     */
    private boolean pointerDown = false;
    private boolean pinching = false;
    private float minZoom = 1f;
    /**
     * Image pixels per view pixel at zoom 1, the larger of the two axis ratios so the whole image
     * fits. Example: a 640x360 image in a 1080x1080 view gives max(0.593, 0.333) = 0.593.
     */
    private float fitScale = 1;
    private float fitScaleY = 1;
    private int maxProgress = 100;
    private UiControlTools toolsView = null;
    private LinearLayout optionsLayout = null;
    /**
     * View centre; the image is centred here before the pan offset is added.
     */
    private float centerX = 0;
    private float centerY = 0;
    /**
     * Shared play state read by touch handling, drawing, the animation thread and the players'
     * completion listeners, which restart their player only while it is true.
     */
    boolean playing = false;
    /**
     * Downscale factor of the frame, sqrt(pixels / 230400) but at least 1; see initLayers.
     */
    private float frameScale = 1.0f;
    private boolean soundOn = true;
    private float panX = 0;
    private float panY = 0;
    /**
     * Bottom tab: 0 layers, 1 mask painting (isEraseMode), 2 animation filter (isFilterTab), 3
     * sound.
     */
    private int selectedTab = 0;
    /**
     * Four line segments of two points each, reused on every draw to close the layer's quad
     * outline.
     */
    private float[] vertexCoords = new float[16];
    /**
     * Corner handle hit by the last findLayerAt in pan mode, or -1; passed to the transform when a
     * drag moves the layer.
     */
    private int selectedPoint = -1;
    /**
     * Receives every picker result: overlay videos, audio tracks, images, text bitmaps and, from
     * onRecordingStarted, the finished export for upload.
     */
    private Callbacks.ImageLoadListener mediaPickerListener = new Callbacks.ImageLoadListener() {
        @Override
        public void onUriSticker(Uri uriVideo, Stickers effect, int filterIndex) {
            if (uriVideo != null) {
                frameCounter = 0;
                if (!addingLayer) {
                    addVideoLayer(uriVideo.toString(), effect, filterIndex);
                } else {
                    loadVideoLayerWithSticker(uriVideo.toString(), effect, filterIndex);
                }
            } else {
                Toast.makeText(activity, "No Video selected..", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onUriNameScale(Uri uri, String modelAssetPath, float scale) {
            if (uri != null) {
                frameCounter = 0;
                addVideoLayer(uri.toString(), (Stickers) ((MultiTextureFilter.VideoItem) currentLayer).effectHolder,
                        ((MultiTextureFilter.VideoItem) currentLayer).getFilterIndex());
            } else {
                Toast.makeText(activity, "No Video selected..", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onUriNameFailed(Uri path, String uri) {
            if (path == null) {
                return;
            }
            audioUri = path;
            startAudio();
        }

        @Override
        public void onUriName(Uri path, String uri) {
            if (path != null) {
                try {
                    InputStream in = activity.getContentResolver().openInputStream(path);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (bitmap != null) {
                        addImageLayer(bitmap);
                    } else {
                        activity.showErrorResource(R.string.image_corrupted);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    activity.showErrorResource(R.string.image_corrupted);
                }
            }
        }

        @Override
        public void onBitmap(Bitmap bitmap) {
            super.onBitmap(bitmap);
            if (bitmap != null) {
                addImageLayer(bitmap);
            }
        }

        @Override
        public void onBitmapWithMetadata(Bitmap bitmap, TextMetadata metadata) {
            if (bitmap != null) {
                addTextSticker(bitmap, metadata);
            }
        }

        @Override
        public void onUri(Uri uri) {
            if (uri != null) {
                activity.showProgress(false, activity.getResources().getString(R.string.uploading));
                PostUploader.getInstance().uploadVideoPost("EFFECTS", soundOn && audioUri != null, postCaption, exportWidth, exportHeight,
                        uri.toString(), competition.getCompetitionHash(), new Response.Listener<Object>() {
                            @Override
                            public void onResponse(Object result) {
                                activity.hideProgress();
                                competition = null;
                                PostResponse response = (PostResponse) result;
                                // Status 2000 counts as success: the dialog closes, the user's
                                // posts reload and the upload time is stored for the five-minute
                                // rule in canUploadNow. Any other status or a null response shows
                                // the generic error.
                                if (response != null && response.getStatusCode() == 2000) {
                                    if (competitionDialog != null && competitionDialog.isShowing()) {
                                        competitionDialog.dismiss();
                                    }
                                    LightxCommunity.loadMyPosts();
                                    activity.showRateDialogIfNeeded();
                                    AppSettings.putLong(MainApplication.getInstance(),
                                            "last_upload_timestamp", System.currentTimeMillis());
                                    Toast.makeText(activity, response.getDescription(), Toast.LENGTH_SHORT).show();
                                } else {
                                    activity.showErrorResource(R.string.generic_error);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                activity.hideProgress();
                                competition = null;
                                Toast.makeText(activity, activity.getResources().getString(R.string.generic_error),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    };
    private int frameCounter = 0;
    ModalPanel subMenu = null;
    private boolean frameReady = false;
    private boolean animRunning = false;
    private float animFrameCount = 30;
    private boolean animRedraw = true;
    private long recorderTimestamp = 0;
    private boolean optionsVisible = true;
    private ViewTransform transform;
    private ScaleDetector gestureDetector;

    /**
     * setWillNotDraw(false) is needed for onDraw to run, since the view draws the layer outline
     * itself. It handles its own touches through onTouch and the scale detector, and starts with
     * zoom enabled, which initMaskPipeline turns off later.
     */
    public MotionVideoView(Context context, ToolbarFragment fragment) {
        super(context, fragment);
        setWillNotDraw(false);
        setOnTouchListener(this);
        transform = new ViewTransform();
        gestureDetector = new ScaleDetector(context, new TouchScaleListener());
        isZoomEnabled = true;
    }

    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    /**
     * Text layers get a 120x120 thumbnail drawn from a "T" initials drawable, not from the text
     * bitmap, and the bitmap is held to the same 230400-pixel budget as images. With addingLayer
     * set, the current layer, which must then be a TextLayer, is updated in place and the method
     * returns early; otherwise a new TextLayer goes to the renderer.
     */
    private void addTextSticker(Bitmap bitmap, TextMetadata metadata) {
        final Bitmap cropBitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
        InitialsDrawable drawable = InitialsDrawable.builder().beginConfig().width(120).height(120).applyStyle().endConfig()
                .build("T", getResources().getColor(R.color.app_default));
        Canvas canvas = new Canvas();
        final Bitmap thumbBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(thumbBitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        if (addingLayer) {
            addingLayer = false;
            TextLayer layer = (TextLayer) getCurrentLayer();
            layer.thumbnail = thumbBitmap;
            layer.setBitmap(cropBitmap);
            layer.setTextMetadata(metadata);
            applyLayerPreview(layer, cropBitmap);
            return;
        }
        final TextLayer stickerItem = new TextLayer();
        stickerItem.setTextMetadata(metadata);
        stickerItem.setBitmap(cropBitmap);
        stickerItem.thumbnail = thumbBitmap;
        // Once the renderer has the layer it gets the default sticker and filter index 0, becomes
        // current and enables drawing. The UI work is posted to the main looper so it runs on the
        // UI thread whichever thread calls back.
        gpuLayers.addLayer(stickerItem, cropBitmap, new MultiTextureFilter.ItemCallback() {
            @Override
            public void onItemReady(MultiTextureFilter.TextureItem item) {
                MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
                videoItem.effectHolder = AppUtils.getDefaultSticker();
                videoItem.setFilterIndex(0);
                gpuLayers.setMaskBitmap(maskBitmap);
                ready = true;
                currentLayer = item;
                frameReady = true;
                gpuImageView.setRenderEnabled(true);
                notifyLayerChanged();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((RippleEditFragment) fragment).setLayerVisible(true);
                        ((RippleEditFragment) fragment).updateActionBarIcons(gpuLayers.hasEdits());
                        setPlayPauseUI(playing);
                        selectedTab = 0;
                        controlButtons.setSelectedIndex(selectedTab);
                        showLayerOptions(false);
                        if (subMenu != null) {
                            subMenu.dismiss();
                        }
                        refreshLayerPanel();
                    }
                });
            }
        });
    }

    @Override
    public void applyLayerPreview(final MultiTextureFilter.VideoItem videoItem, final Bitmap bitmap) {
        if (videoItem != baseLayer) {
            gpuLayers.replaceLayer(videoItem, bitmap, new MultiTextureFilter.ItemCallback() {
                @Override
                public void onItemReady(MultiTextureFilter.TextureItem item) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (overlayMenu != null) {
                                overlayMenu.refreshLayers();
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
     * Same flow as a new text layer for a picked image: downscaled to the 230400-pixel budget, a
     * 120x120 thumbnail made from it, and always added as a new layer.
     */
    private void addImageLayer(Bitmap bitmap) {
        final Bitmap cropBitmap = BitmapUtils.scaleToPixelBudget(bitmap, 230400);
        final Bitmap thumbBitmap = BitmapUtils.createThumbnail(cropBitmap, 120, 120);
        final ImageLayer imageItem = new ImageLayer();
        imageItem.setBitmap(cropBitmap);
        imageItem.thumbnail = thumbBitmap;
        gpuLayers.addLayer(imageItem, cropBitmap, new MultiTextureFilter.ItemCallback() {
            @Override
            public void onItemReady(MultiTextureFilter.TextureItem item) {
                MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
                videoItem.effectHolder = AppUtils.getDefaultSticker();
                videoItem.setFilterIndex(0);
                gpuLayers.setMaskBitmap(maskBitmap);
                ready = true;
                currentLayer = item;
                frameReady = true;
                gpuImageView.setRenderEnabled(true);
                notifyLayerChanged();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((RippleEditFragment) fragment).setLayerVisible(true);
                        ((RippleEditFragment) fragment).updateActionBarIcons(gpuLayers.hasEdits());
                        setPlayPauseUI(playing);
                        selectedTab = 0;
                        controlButtons.setSelectedIndex(selectedTab);
                        showLayerOptions(false);
                        if (subMenu != null) {
                            subMenu.dismiss();
                        }
                        refreshLayerPanel();
                    }
                });
            }
        });
    }

    /**
     * Replaces the layer panel with a fresh LayerPanel each time and marks the base layer as
     * selected in it, whatever currentLayer is. Callers reach it on the UI thread.
     */
    private void refreshLayerPanel() {
        overlayMenu = new LayerPanel(activity, this);
        overlayMenu.selectLayer(baseLayer);
        ((RippleEditFragment) fragment).getLayerContainer().removeAllViews();
        ((RippleEditFragment) fragment).getLayerContainer().setVisibility(VISIBLE);
        ((RippleEditFragment) fragment).getLayerContainer().addView(overlayMenu.createView());
    }

    /**
     * Stops and releases the previous track before making the next; failures there are printed and
     * ignored so a player in a bad state does not stop the new one from being created. The volume
     * is applied only once the track is prepared.
     */
    private void startAudio() {
        if (audioUri == null) {
            return;
        }
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setDataSource(activity, audioUri, null);
            audioPlayer.setLooping(false);
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    updateVolume();
                }
            });
            // With looping off, this restart loops the track only while the view is playing.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (playing) {
                        audioPlayer.start();
                    }
                }
            });
            audioPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onModeChanged(TouchMode mode, boolean firstTime) {
        switch (mode) {
            case MANUAL_ERASE_MODE:
                pausePlayback();
                touchMode = TouchMode.MANUAL_ERASE_MODE;
                defaultTouchMode = TouchMode.MANUAL_ERASE_MODE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (firstTime)
                    ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                break;
            case MANUAL_SELECT_MODE:
                pausePlayback();
                touchMode = TouchMode.MANUAL_SELECT_MODE;
                defaultTouchMode = TouchMode.MANUAL_SELECT_MODE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (firstTime)
                    ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                break;
            case TOUCH_MAGIC_ERASE:
                pausePlayback();
                touchMode = TouchMode.TOUCH_MAGIC_ERASE;
                defaultTouchMode = TouchMode.TOUCH_MAGIC_ERASE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (firstTime)
                    ((RippleEditFragment) fragment).showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
                break;
            case TOUCH_MAGIC_BRUSH:
                pausePlayback();
                touchMode = TouchMode.TOUCH_MAGIC_BRUSH;
                defaultTouchMode = TouchMode.TOUCH_MAGIC_BRUSH;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                if (firstTime)
                    ((RippleEditFragment) fragment).showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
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

    /**
     * An upload flow is running exactly while a competition is held.
     */
    private boolean isUploading() {
        return competition != null;
    }

    @Override
    public ArrayList<MultiTextureFilter.TextureItem> getLayerList() {
        return gpuLayers.getLayers();
    }

    @Override
    public void setPreviewPath(String stickerUri) {
        frameCounter = 0;
        final MultiTextureFilter.VideoItem layer = (MultiTextureFilter.VideoItem) this.currentLayer;
        try {
            layer.mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            layer.path = stickerUri;
            layer.mediaPlayer.setDataSource(activity, Uri.parse(stickerUri), null);
            layer.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    frameReady = true;
                    gpuImageView.setRenderEnabled(true);
                    ((MultiTextureFilter.VideoItem) currentLayer).mediaPlayer.seekTo(getThumbPos());
                    ((MultiTextureFilter.VideoItem) currentLayer).mediaPlayer.start();
                    pausePlayback();
                    ((RippleEditFragment) fragment).updateActionBarIcons(true);
                    ((RippleEditFragment) fragment).setPlayVisible(true);
                    setPlayPauseUI(playing);
                    // The layer panel refresh waits 250 ms after the player is prepared.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (overlayMenu != null) {
                                overlayMenu.refreshLayers();
                            }
                        }
                    }, 250);
                }
            });
            gpuImageView.requestRender();
            layer.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same swap as setPreviewPath, but it also sets the sticker and filter index and refreshes the
     * layer UI and renderer before the new source is prepared.
     */
    public void loadVideoLayerWithSticker(String uri, Stickers effectHolder, int filterIndex) {
        frameCounter = 0;
        final MultiTextureFilter.VideoItem layer = (MultiTextureFilter.VideoItem) this.currentLayer;
        try {
            layer.mediaPlayer.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            layer.path = uri;
            layer.effectHolder = effectHolder;
            layer.setFilterIndex(filterIndex);
            updateLayerUi();
            layer.mediaPlayer.setDataSource(activity, Uri.parse(uri), null);
            layer.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    frameReady = true;
                    gpuImageView.setRenderEnabled(true);
                    ((MultiTextureFilter.VideoItem) currentLayer).mediaPlayer.seekTo(getThumbPos());
                    ((MultiTextureFilter.VideoItem) currentLayer).mediaPlayer.start();
                    pausePlayback();
                    ((RippleEditFragment) fragment).updateActionBarIcons(true);
                    ((RippleEditFragment) fragment).setPlayVisible(true);
                    setPlayPauseUI(playing);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (overlayMenu != null) {
                                overlayMenu.refreshLayers();
                            }
                        }
                    }, 250);
                }
            });
            notifyLayerChanged();
            gpuImageView.requestRender();
            layer.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void seekToPosition(int pos) {
        setCurrentLayer(gpuLayers.getLayer(pos));
    }

    /**
     * Pauses playback because the editing tools act on a still frame. With the pulse panel open,
     * the pulse selection is cleared for the new layer.
     */
    public void setCurrentLayer(MultiTextureFilter.TextureItem item) {
        currentLayer = item;
        pausePlayback();
        updateLayerUi();
        if (pulsePanel != null && isPulseMode()) {
            pulsePanel.resetSelection();
        }
    }

    /**
     * Hides an open submenu unless it keeps itself open and the layer is not the base layer; the
     * pulse panel is never hidden here. The overlay shows when the current layer is muted, so
     * currentLayer must be non-null.
     */
    private void updateLayerUi() {
        if (selectedTab == 0) {
            showLayerOptions(false);
        }
        ModalPanel panel = subMenu;
        if (panel != null && panel.isShowing() && (!subMenu.keepsOpen() || isBaseLayer()) && !isPulseMode()) {
            subMenu.hide();
        }
        disableOverlayView.setVisibility(currentLayer.muted ? VISIBLE : GONE);
        invalidate();
    }

    @Override
    public MultiTextureFilter.VideoItem getCurrentLayer() {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null) {
            return (MultiTextureFilter.VideoItem) layer;
        }
        if (gpuLayers.getItemCount() > 0) {
            this.currentLayer = gpuLayers.getLayer(0);
        }
        return (MultiTextureFilter.VideoItem) this.currentLayer;
    }

    @Override
    public void refreshEditor() {
        currentLayer.toggleMuted();
        notifyLayerChanged();
        overlayMenu.refreshLayers();
        updateLayerUi();
    }

    @Override
    public void onLayerMoved(int from, int to) {
        pausePlayback();
        gpuLayers.refreshLayerOrder();
        gpuImageView.setFilter(getFilter());
        invalidate();
        overlayMenu.refreshLayers();
    }

    /**
     * Failures, such as a player that was already released, are printed and ignored.
     */
    private void releaseLayer(MultiTextureFilter.TextureItem item) {
        try {
            ((MultiTextureFilter.VideoItem) item).mediaPlayer.stop();
            ((MultiTextureFilter.VideoItem) item).mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases every layer player plus the base video and audio players but keeps the renderer's
     * layers, so restartPlayers can build new players for them after an export.
     */
    private void releaseAllPlayers() {
        for (MultiTextureFilter.TextureItem item : gpuLayers.getLayers()) {
            releaseLayer(item);
        }
        if (videoPlayer != null) {
            try {
                videoPlayer.stop();
                videoPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (audioPlayer != null) {
            try {
                audioPlayer.stop();
                audioPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void commitChanges() {
        pausePlayback();
        gpuLayers.removeLayer(currentLayer, new Completion() {
            @Override
            public void onComplete() {
                releaseLayer(currentLayer);
                gpuImageView.requestRender();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayerPanel();
                        if (gpuLayers.getItemCount() > 0) {
                            currentLayer = gpuLayers.getLayer(gpuLayers.getItemCount() - 1);
                        } else {
                            currentLayer = baseLayer;
                        }
                        updateLayerUi();
                        ((RippleEditFragment) fragment).updateActionBarIcons(gpuLayers.hasEdits());
                        if (subMenu != null) {
                            subMenu.dismiss();
                        }
                    }
                });
            }
        });
        // Runs right away, without waiting for the removal callback.
        gpuImageView.setFilter(getFilter());
    }

    @Override
    public ToolbarFragment getFragment() {
        return fragment;
    }

    @Override
    public void onShapeTouchStart() {
        pausePlayback();
    }

    @Override
    public void onShapeTouchEnd() {
        if (pulsePanel != null && isPulseMode()) {
            pausePlayback();
            Pulse pulse = pulsePanel.getSelectedPulse();
            pulse.setCenter(pulseShapeView.getCenterPoint());
            pulse.setWaveWidth(pulseShapeView.getRadius());
            pulse.setRotation(pulseShapeView.getAngle());
            gpuLayers.updatePulse(pulse);
            gpuImageView.requestRender();
            togglePlayback();
        }
    }

    private boolean isPulseMode() {
        return pulseActive;
    }

    /**
     * A null pulse removes the shape overlay.
     */
    private void showPulse(Pulse pulse) {
        if (pulse != null) {
            addPulseView(pulse);
        } else {
            removePulseView();
        }
    }

    private void removePulseView() {
        if (pulseContainer != null) {
            removeView(pulseContainer);
        }
    }

    /**
     * Builds the draggable pulse shape inside a full-size container, sized to the GL surface and
     * centred so its coordinates line up with the rendered image. It reports touches back through
     * the ShapeTouchListener; any earlier overlay is removed first.
     */
    private void addPulseView(Pulse pulse) {
        removePulseView();
        pulseShapeView = new RippleEffectView(activity, null);
        int height = gpuImageView.getSurfaceHeight();
        int width = gpuImageView.getSurfaceWidth();
        pulseContainer = new RelativeLayout(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pulseContainer.setLayoutParams(params);
        pulseShapeView.setShapeTouchListener(this);
        pulseShapeView.setImageSize(imageWidth, imageHeight);
        pulseShapeView.setPulse(pulse);
        pulseContainer.addView(pulseShapeView);
        addView(pulseContainer);

        // addView has given the shape RelativeLayout params by now, so the cast holds.
        RelativeLayout.LayoutParams pulseParams = (RelativeLayout.LayoutParams) pulseShapeView.getLayoutParams();
        pulseParams.height = height;
        pulseParams.width = width;
        pulseParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        pulseShapeView.setLayoutParams(pulseParams);
    }

    @Override
    public void onTextureReady(final SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        startBackgroundVideo(surfaceTexture, true);
    }

    /**
     * Does nothing without a video Uri. Every new frame from the base video enables rendering and
     * requests a render.
     */
    private void startBackgroundVideo(final SurfaceTexture surfaceTexture, final boolean autoStart) {
        if (videoUri == null) {
            return;
        }
        try {
            videoPlayer = new MediaPlayer();
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    gpuImageView.setRenderEnabled(true);
                    gpuImageView.requestRender();
                }
            });
            final Surface surface = new Surface(surfaceTexture);
            videoPlayer.setSurface(surface);
            surface.release();
            videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            videoPlayer.setDataSource(activity, videoUri, null);
            videoPlayer.setLooping(false);
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // autoStart plays briefly, seeks to the 2000 ms thumbnail point and pauses, so
                    // a frame shows before the user presses play; playing ends false either way.
                    if (autoStart) {
                        playing = true;
                        videoPlayer.start();
                        videoPlayer.seekTo(getThumbPos());
                        videoPlayer.pause();
                        playing = false;
                    }
                    setPlayPauseUI(playing);
                    invalidate();
                    ((RippleEditFragment) fragment).setPlayVisible(true);
                }
            });
            // Looping is manual: the video restarts on completion only while playing.
            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (playing) {
                        videoPlayer.start();
                    }
                }
            });
            videoPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throttled by shouldRenderFrame, so only every third call renders; invalidate, which redraws
     * the outline, runs only when force is set.
     */
    private void maybeRender(boolean force) {
        if (shouldRenderFrame()) {
            gpuImageView.requestRender();
            if (force) {
                invalidate();
            }
        }
    }

    @Override
    public void setGPUImageView(VideoGPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    @Override
    public View getPopulatedView() {
        initViews();
        return this.contentView;
    }

    /**
     * Loads the base video into a new renderer and derives the working image size from it. A video
     * without a positive width and height finishes the activity.
     */
    private void initLayers() {
        gpuLayers = new VideoPulseRenderer();
        gpuLayers.setListener(this);
        gpuLayers.loadVideo(activity, videoUri.toString());
        if (gpuLayers.getRotation() != 90.0F && gpuLayers.getRotation() != 270.0F) {
            this.videoWidth = gpuLayers.getVideoWidth();
            this.videoHeight = gpuLayers.getVideoHeight();
        } else {
            this.videoWidth = gpuLayers.getVideoHeight();
            this.videoHeight = gpuLayers.getVideoWidth();
        }
        if (videoHeight <= 0 || videoWidth <= 0) {
            activity.finish();
            return;
        }

        sourceBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);

        // Example: 1920x1080 has 2073600 pixels, 2073600 / 230400 = 9 and sqrt gives 3, so
        // frameScale is 3; a frame already within the budget gets 1.
        float ratio = (float) Math.sqrt((sourceBitmap.getWidth() * sourceBitmap.getHeight()) / 230400.0F);
        frameScale = ratio > 1 ? ratio : 1;
        scaledBitmap = PostUploader.scaleBitmap(sourceBitmap, frameScale);
        imageWidth = scaledBitmap.getWidth();
        imageHeight = scaledBitmap.getHeight();
        aspectRatio = (float) imageHeight / imageWidth;

        baseLayer = new ImageLayer();
        baseLayer.setBitmap(scaledBitmap);
        baseLayer.updateFromSource();
        if (application.getThirdBitmap() != null) {
            final Bitmap thumb = BitmapUtils.createThumbnail(application.getThirdBitmap(), 120, 120);
            baseLayer.thumbnail = thumb;
        }
        currentLayer = baseLayer;
        gpuLayers.setOutputHeight(imageHeight);
        gpuLayers.setOutputWidth(imageWidth);
        gpuLayers.setAspect(aspectRatio);
        // The GL view takes width over height, the inverse of aspectRatio.
        gpuImageView.setRatio(1.0F / aspectRatio);
        gpuImageView.setImage(scaledBitmap);

        // getFilter must run here, before gpuFilter is read on the next line, because it is what
        // creates the filter group.
        gpuImageView.setFilter(getFilter());

        baseLayer.setRenderer(gpuFilter.getRenderer());
        // Menus, layer panel and mask are set up 200 ms later; initMaskPipeline needs the
        // scaledBitmap made above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.findViewById(R.id.optionLayout).setVisibility(VISIBLE);
                ((RippleEditFragment) fragment).setLayerVisible(true);
                ((RippleEditFragment) fragment).setPlayVisible(true);
                refreshLayerPanel();
                setLayerPanelVisible(true);
                showLayerOptions(false);
                initMaskPipeline();
                refreshFilterLayer();
            }
        }, 200);
    }

    /**
     * The handle radius is taken from the brush radius here, at 1.5 times its value at this
     * moment.
     */
    private void initViews() {
        initMenu();
        strokeWidth = AppUtils.dpToPx(activity, 4);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(activity.getResources().getColor(R.color.lightx_blue));
        fillPaint.setStyle(Paint.Style.FILL);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(activity.getResources().getColor(R.color.lightx_blue));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth * 0.5f);
        handleRadius = brushRadius * 1.5f;
        vertexBuffer = ByteBuffer.allocateDirect(8);
        byte[] vertices = {-1, 1, -1, -1, 1, 1, 1, -1};
        vertexBuffer.put(vertices).position(0);
    }

    @Override
    public View getOverlappingView() {
        AnalyticsManager.getInstance().trackScreenView(activity, getScreenName());
        return this;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float totalPaddingHorizontal = getPaddingLeft() + getPaddingRight();
        float totalPaddingVertical = getPaddingTop() + getPaddingBottom();
        viewWidth = (int) (w - totalPaddingHorizontal);
        viewHeight = (int) (h - totalPaddingVertical);
        if (gpuLayers == null) {
            initLayers();
        }
        transform.setDimensions(viewWidth, viewHeight, imageWidth, imageHeight);
        float xratio = (float) imageWidth / viewWidth;
        float yratio = (float) imageHeight / viewHeight;
        fitScale = Math.max(xratio, yratio);
        fitScaleY = fitScale;
        scaleY = (int) (imageHeight / fitScaleY);
        scaleX = (int) (imageWidth / fitScale);
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // fills the area its centred container offers: with no children it would measure 0x0, get no size and no touches
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Sets the renderer's eraser strength: 1 on the mask tab while paused, 0 otherwise.
     */
    private void setEraserMode(float mode) {
        gpuLayers.setEraserStrength(mode);
        gpuImageView.requestRender();
    }

    private void initMenu() {
        // Inflates the bottom menu; the tab listener below decides which options row is shown.
        this.contentView = inflater.inflate(R.layout.view_effects_filter_menu_video, null);
        this.contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR,
                new TextView[]{(TextView) contentView.findViewById(R.id.addLayout)});

        controlButtons = (UiControlButtons) contentView.findViewById(R.id.controlButtons);
        toolsView = (UiControlTools) contentView.findViewById(R.id.controlTools);
        optionsLayout = (LinearLayout) contentView.findViewById(R.id.blendOptions);
        disableOverlayView = contentView.findViewById(R.id.disableOverlayView);

        disableOverlayView.setOnClickListener(this);
        controlButtons.setOnCheckedChangeListener(new UiControlButtons.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(int selectedIndex) {
                // Playback pauses only when the tab really changes.
                if (selectedTab != selectedIndex) {
                    pausePlayback();
                }
                selectedTab = selectedIndex;
                switch (selectedIndex) {
                    case 0:
                        setLayerPanelVisible(true);
                        showLayerOptions(false);
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        resetZoom();
                        break;
                    case 1:
                        setLayerPanelVisible(false);
                        optionsLayout.setVisibility(GONE);
                        toolsView.setVisibility(VISIBLE);
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        break;
                    case 2:
                        setLayerPanelVisible(false);
                        optionsLayout.setVisibility(VISIBLE);
                        toolsView.setVisibility(GONE);
                        showFilterMenu();
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        resetZoom();
                        break;
                    case 3:
                        setLayerPanelVisible(false);
                        pausePlayback();
                        optionsLayout.setVisibility(VISIBLE);
                        toolsView.setVisibility(GONE);
                        showSoundMenu();
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        resetZoom();
                        break;
                    default:
                        break;
                }
                // After any tab change the eraser strength follows the mask tab, and undo and redo
                // are shown only on that tab.
                setEraserMode(isEraseMode() ? 1.0F : 0.0F);
                setUiVisibility(selectedTab == 1);
                invalidate();
                // Leaving the filter tab detaches and drops its slider panel.
                if (!isFilterTab() && seekbarPanel != null) {
                    seekbarPanel.unregisterBus();
                    seekbarPanel = null;
                }
            }
        });
        toolsView.setInteractive(false);
        toolsView.setOnTouchModeChangeListener(this);
        toolsView.setSelectedTouchMode(getTouchMode());
        contentView.findViewById(R.id.addLayout).setVisibility(GONE);
    }

    /**
     * Returns the mask-tab zoom to 1 and clears the pan on both the view transform and the GL
     * view.
     */
    private void resetZoom() {
        zoom = 1f;
        transform.reset();
        gpuImageView.setTransform(zoom, transform.computeOffsetX(), transform.computeOffsetY());
        gpuImageView.requestRender();
    }

    /**
     * Builds the animation filter panel for the filter tab. Picking a filter sets both the filter
     * group position and the renderer's effect index; any filter other than ANIM_NONE resumes
     * playback at once.
     */
    private void showFilterMenu() {
        if (optionsLayout == null || currentLayer == null) {
            return;
        }
        optionsLayout.removeAllViews();
        seekbarPanel = new AnimFilterPanel(activity, this);
        seekbarPanel.setListener(new Callbacks.FilterCallback() {
            @Override
            public void onFilter(Filters.Filter item) {
                pausePlayback();
                gpuFilter.setPosition(item.getType().getPosition());
                gpuLayers.setEffectIndex(item.getType().getPosition());
                gpuImageView.setFilter(getFilter());
                ((RippleEditFragment) fragment).updateActionBarIcons(gpuLayers.hasEdits());
                if (item.getType() != FilterCreater.FilterType.ANIM_NONE) {
                    togglePlayback();
                }
            }
        });
        seekbarPanel.setRangeListener(new StoryzRangeSeekbar.RangeChangeListener() {
            @Override
            public void onRangeChanged(StoryzRangeSeekbar seekBar, float minValue, float maxValue, boolean start) {
                pausePlayback();
                // Slider value plus one becomes the speed: 0 gives 1, which startAnimation turns
                // into a 120-tick cycle.
                gpuFilter.setSpeed((int) (minValue + 1.0F));
                seekbarPanel.setProgress(gpuFilter.getSpeed());
            }

            @Override
            public void onStopTrackingTouch(StoryzRangeSeekbar seekBar, boolean start) {
                togglePlayback();
            }

            @Override
            public void onStartTrackingTouch(StoryzRangeSeekbar seekBar, boolean start) {
            }
        });
        seekbarPanel.setSecondRangeListener(new StoryzRangeSeekbar.RangeChangeListener() {
            @Override
            public void onRangeChanged(StoryzRangeSeekbar seekBar, float minValue, float maxValue, boolean start) {
                pausePlayback();
                gpuFilter.setIntensity((int) minValue);
                seekbarPanel.setSecondProgress(gpuFilter.getIntensity());
            }

            @Override
            public void onStopTrackingTouch(StoryzRangeSeekbar seekBar, boolean start) {
                togglePlayback();
            }

            @Override
            public void onStartTrackingTouch(StoryzRangeSeekbar seekBar, boolean start) {
            }
        });
        seekbarPanel.setSecondProgress(gpuFilter.getIntensity());
        seekbarPanel.setProgress(gpuFilter.getSpeed());
        optionsLayout.addView(seekbarPanel.createView(gpuFilter.getPosition()));
    }

    /**
     * Also sets optionsVisible back to true, whatever visible is.
     */
    private void setLayerPanelVisible(boolean visible) {
        ((RippleEditFragment) fragment).setLayerPanelVisible(visible);
        optionsVisible = true;
    }

    /**
     * Builds the options row for the current layer. The item order for each layer type must match
     * the tag switch in getEditClickListener, since clicks are dispatched by position. With
     * openAdjustments the adjustment panel opens right after, replacing any open submenu.
     */
    private void showLayerOptions(boolean openAdjustments) {
        LinearLayout layout = optionsLayout;
        if (layout == null || this.currentLayer == null) {
            return;
        }
        layout.setVisibility(VISIBLE);
        toolsView.setVisibility(GONE);
        optionsLayout.removeAllViews();
        ArrayList<UiControlTools.ToolItem> toolItems = new ArrayList<>();
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null) {
            if (layer instanceof TextLayer) {
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse), R.drawable.ic_pulse, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_edit), R.drawable.ic_text, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend), R.drawable.ic_blend, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform), R.drawable.ic_transform, TouchMode.IGNORE));
            } else if (layer.isVideo()) {
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend_overlay), R.drawable.ic_effects_overlay, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse), R.drawable.ic_pulse, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend), R.drawable.ic_blend, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform), R.drawable.ic_transform, TouchMode.IGNORE));
            } else if (this.currentLayer instanceof ImageLayer) {
                if (!isBaseLayer()) {
                    toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse), R.drawable.ic_pulse, TouchMode.IGNORE));
                    toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_adjustments), R.drawable.ic_adjustment, TouchMode.IGNORE, true));
                    toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_blend), R.drawable.ic_blend, TouchMode.IGNORE));
                    toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform), R.drawable.ic_transform, TouchMode.IGNORE));
                } else {
                    toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_pulse), R.drawable.ic_pulse, TouchMode.IGNORE));
                    toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_adjustments), R.drawable.ic_adjustment, TouchMode.IGNORE, true));
                }
            }
        }
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int itemLayout = R.layout.view_item_effects_multi;
        // Rows with fewer than four items use a different item layout.
        if (toolItems.size() < 4) {
            itemLayout = R.layout.view_item_effects;
        }
        itemLayoutParams.weight = 1.0F;
        int horizontalMargin = AppUtils.dpToPx(activity, 12);
        int verticalMargin = AppUtils.dpToPx(activity, 8);
        for (int position = 0; position < toolItems.size(); position++) {
            View icon = inflater.inflate(itemLayout, null, false);
            itemLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            icon.setLayoutParams(itemLayoutParams);
            TextView toolTitle = (TextView) icon.findViewById(R.id.toolTitle);
            ImageView toolImage = (ImageView) icon.findViewById(R.id.toolImage);
            TextView textPro = (TextView) icon.findViewById(R.id.textPro);
            // The pro label shows only for pro-only items and users who are not pro.
            if (toolItems.get(position).isPro && !LoginManager.getInstance().isPro()) {
                textPro.setVisibility(VISIBLE);
            } else {
                textPro.setVisibility(GONE);
            }
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, toolTitle);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textPro);
            toolTitle.setText(toolItems.get(position).title);
            toolTitle.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
            toolImage.setImageDrawable(ContextCompat.getDrawable(activity, toolItems.get(position).iconRes));
            icon.setId(position);
            icon.setTag(position);
            icon.setOnClickListener(getEditClickListener());
            optionsLayout.addView(icon);
        }
        if (openAdjustments) {
            ModalPanel panel = subMenu;
            if (panel != null) {
                panel.dismiss();
            }
            showAdjustmentMenu();
        }
    }

    /**
     * Chosen once per row from the current layer's type, so it must be built after currentLayer is
     * set. Positions: video 0 adjustments, 1 pulse, 2 blend, 3 transform; text 0 pulse, 1 edit
     * text, 2 blend, 3 transform; base 0 pulse, 1 adjustments; other images 0 pulse, 1
     * adjustments, 2 blend, 3 transform.
     */
    private View.OnClickListener getEditClickListener() {
        if (currentLayer.isVideo()) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch ((Integer) view.getTag()) {
                        case 0:
                            showAdjustmentMenu();
                            break;
                        case 1:
                            showPulseMenu();
                            break;
                        case 2:
                            showBlendMenu();
                            break;
                        case 3:
                            showTransformMenu();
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
                    int position = (Integer) view.getTag();
                    switch (position) {
                        case 0:
                            showPulseMenu();
                            break;
                        case 1:
                            // Passing the row position 1, not -1, opens the text editor on the
                            // current text layer.
                            setCurrentIndex(position);
                            break;
                        case 2:
                            showBlendMenu();
                            break;
                        case 3:
                            showTransformMenu();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        if (isBaseLayer()) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch ((Integer) view.getTag()) {
                        case 0:
                            showPulseMenu();
                            break;
                        case 1:
                            showAdjustmentMenu();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch ((Integer) view.getTag()) {
                    case 0:
                        showPulseMenu();
                        break;
                    case 1:
                        showAdjustmentMenu();
                        break;
                    case 2:
                        showBlendMenu();
                        break;
                    case 3:
                        if (currentLayer != null) {
                            showTransformMenu();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * A missing selection counts as the base layer.
     */
    private boolean isBaseLayer() {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        return layer == null || layer == baseLayer;
    }

    /**
     * Item 0 toggles pan mode for dragging the corner handles. Items 1 and 2 call onStart and
     * onStop on the layer and item 3 rebuilds its transform, each followed by re-uploading image
     * and text layers, leaving pan mode and deselecting item 0. keepsOpen keeps this panel open
     * across layer changes, except to the base layer.
     */
    private void showTransformMenu() {
        subMenu = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                final LinearLayout container = new LinearLayout(activity);
                int height = AppUtils.dpToPx(70);
                container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                ArrayList<UiControlTools.ToolItem> toolItems = new ArrayList<>();
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_transform), R.drawable.selector_transform, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_horiz_flip), R.drawable.ic_transform_flip_horizontal, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_vert_flip), R.drawable.ic_transform_flip_vertical, TouchMode.IGNORE));
                toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_reset), R.drawable.ic_transform_reset, TouchMode.IGNORE));
                LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                itemLayoutParams.weight = 1.0F;
                int horizontalMargin = AppUtils.dpToPx(activity, 12);
                int verticalMargin = AppUtils.dpToPx(activity, 0);
                for (int position = 0; position < toolItems.size(); position++) {
                    View icon = inflater.inflate(R.layout.view_item_adjustment_filter_pro, null, false);
                    itemLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                    icon.setLayoutParams(itemLayoutParams);
                    TextView toolTitle = (TextView) icon.findViewById(R.id.toolTitle);
                    ImageView toolImage = (ImageView) icon.findViewById(R.id.toolImage);
                    TextView textPro = (TextView) icon.findViewById(R.id.textPro);
                    FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, toolTitle);
                    FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textPro);
                    toolTitle.setText(toolItems.get(position).title);
                    toolTitle.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
                    toolImage.setImageDrawable(ContextCompat.getDrawable(activity, toolItems.get(position).iconRes));
                    icon.setId(position);
                    icon.setTag(position);
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clicked) {
                            pausePlayback();
                            switch (clicked.getId()) {
                                case 0:
                                    hasOverlay();
                                    clicked.setSelected(isPanMode());
                                    break;
                                case 1:
                                    currentLayer.onStart();
                                    if (currentLayer instanceof ImageLayer || currentLayer instanceof TextLayer) {
                                        gpuLayers.replaceLayer((MultiTextureFilter.VideoItem) currentLayer, currentLayer.bitmap,
                                                new MultiTextureFilter.ItemCallback() {
                                                    @Override
                                                    public void onItemReady(MultiTextureFilter.TextureItem item) {
                                                    }
                                                });
                                    }
                                    notifyLayerChanged();
                                    resetPanMode();
                                    container.findViewById(0).setSelected(false);
                                    break;
                                case 2:
                                    currentLayer.onStop();
                                    if (currentLayer instanceof ImageLayer || currentLayer instanceof TextLayer) {
                                        gpuLayers.replaceLayer((MultiTextureFilter.VideoItem) currentLayer, currentLayer.bitmap,
                                                new MultiTextureFilter.ItemCallback() {
                                                    @Override
                                                    public void onItemReady(MultiTextureFilter.TextureItem item) {
                                                    }
                                                });
                                    }
                                    notifyLayerChanged();
                                    resetPanMode();
                                    container.findViewById(0).setSelected(false);
                                    break;
                                case 3:
                                    currentLayer.transform = gpuLayers.createTransform(currentLayer);
                                    if (currentLayer instanceof ImageLayer || currentLayer instanceof TextLayer) {
                                        gpuLayers.replaceLayer((MultiTextureFilter.VideoItem) currentLayer, currentLayer.bitmap,
                                                new MultiTextureFilter.ItemCallback() {
                                                    @Override
                                                    public void onItemReady(MultiTextureFilter.TextureItem item) {
                                                    }
                                                });
                                    }
                                    notifyLayerChanged();
                                    resetPanMode();
                                    container.findViewById(0).setSelected(false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    container.addView(icon);
                }
                return container;
            }

            @Override
            public void onClosed() {
                resetPanMode();
            }
        }) {
            @Override
            public boolean keepsOpen() {
                return true;
            }
        };
        View populatedView = subMenu.getPopulatedView();
        if (populatedView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(populatedView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * Adjustments on image and text layers require pro; other users get an upgrade dialog instead.
     * Video layers open the panel for everyone.
     */
    private void showAdjustmentMenu() {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null && !layer.isVideo() && !LoginManager.getInstance().isPro()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
            builder.setTitle(activity.getResources().getString(R.string.string_adjustments));
            builder.setMessage(activity.getString(R.string.go_premium_to_unlock));
            builder.setPositiveButton(activity.getString(R.string.go_pro_text), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    PurchaseManager.getInstance().trackPurchaseIntent("ADJUSTMENT", "Videos - Popup");
                    activity.openProPage();
                }
            });
            builder.setNegativeButton(activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                }
            });
            builder.create().show();
            return;
        }
        subMenu = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                return new ToolPanel(activity, MotionVideoView.this).buildPanel();
            }

            @Override
            public void onClosed() {
            }
        });
        View populatedView = subMenu.getPopulatedView();
        if (populatedView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(populatedView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * Opens the pulse list; pulseActive stays true until the panel closes. The provider keeps the
     * renderer, the shape overlay and the play state in step for each add, update and removal.
     */
    private void showPulseMenu() {
        subMenu = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                pulsePanel = new PulseEditorView(activity, fragment, MotionVideoView.this);
                pulsePanel.setPulseProvider(new PulseEditorView.PulseProvider() {
                    @Override
                    public ArrayList<Pulse> getPulses() {
                        return gpuLayers.getPulses();
                    }

                    @Override
                    public int removePulse(Pulse pulse) {
                        pausePlayback();
                        int index = gpuLayers.removePulse(pulse);
                        gpuImageView.requestRender();
                        // Playback resumes only while pulses remain.
                        if (gpuLayers.getPulses().size() > 0) {
                            togglePlayback();
                        }
                        ((RippleEditFragment) fragment).updateActionBarIcons(gpuLayers.hasEdits());
                        return index;
                    }

                    @Override
                    public int updatePulse(Pulse pulse) {
                        pausePlayback();
                        selectPulse(pulse);
                        int index = gpuLayers.updatePulse(pulse);
                        gpuImageView.requestRender();
                        togglePlayback();
                        return index;
                    }

                    @Override
                    public Pulse addPulse(Filters.Filter effectItem) {
                        pausePlayback();
                        Pulse pulse = new Pulse(currentLayer, effectItem.getType().getPosition());
                        // selectPulse must come first: it creates pulseShapeView, whose radius and
                        // centre seed the new pulse.
                        selectPulse(pulse);
                        pulse.setWaveWidth(pulseShapeView.getRadius());
                        pulse.setCenter(pulseShapeView.getCenterPoint());
                        pulse.setIndex(effectItem.getIndex());
                        pulse.setLabel(effectItem.getName());
                        gpuLayers.addPulse(pulse);
                        gpuImageView.requestRender();
                        ((RippleEditFragment) fragment).updateActionBarIcons(gpuLayers.hasEdits());
                        ((RippleEditFragment) fragment).setPlayVisible(true);
                        togglePlayback();
                        return pulse;
                    }

                    @Override
                    public void selectPulse(Pulse pulse) {
                        pulseActive = true;
                        showPulse(pulse);
                    }
                });
                pulseActive = true;
                return pulsePanel.createPulseListing();
            }

            @Override
            public void onClosed() {
                pulseActive = false;
                showPulse(null);
            }
        });
        View populatedView = subMenu.getPopulatedView();
        if (populatedView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(populatedView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * The blend panel reports choices to onFilter, which stores the position on the current layer.
     */
    private void showBlendMenu() {
        subMenu = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                MiniFilterPanel blendPanel = new MiniFilterPanel(activity, MotionVideoView.this, true);
                blendPanel.setListener(MotionVideoView.this);
                return blendPanel.createView();
            }

            @Override
            public void onClosed() {
            }
        });
        View populatedView = subMenu.getPopulatedView();
        if (populatedView != null) {
            fragment.getBottomToolbar().removeAllViews();
            fragment.getBottomToolbar().addView(populatedView);
            PanelAnimator.showPanel(fragment);
        }
    }

    /**
     * The second item's label and icon follow soundOn and are swapped in place on each click,
     * without rebuilding the row.
     */
    private void showSoundMenu() {
        if (optionsLayout == null || currentLayer == null) {
            return;
        }
        optionsLayout.removeAllViews();
        final ArrayList<UiControlTools.ToolItem> toolItems = new ArrayList<>();
        toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_add_music), R.drawable.ic_add_audio,
                TouchMode.IGNORE));
        if (soundOn) {
            toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_sound_on), R.drawable.ic_volume_on,
                    TouchMode.IGNORE));
        } else {
            toolItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_sound_off), R.drawable.ic_volume_off,
                    TouchMode.IGNORE));
        }

        LinearLayout.LayoutParams otherFilterLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        otherFilterLayoutParams.weight = 1;
        int horizontalMargin = AppUtils.dpToPx(activity, 12);
        int verticalMargin = AppUtils.dpToPx(activity, 8);

        for (int position = 0; position < toolItems.size(); position++) {
            View icon = inflater.inflate(R.layout.view_item_adjustment_filter_pro, null, false);
            otherFilterLayoutParams.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            icon.setLayoutParams(otherFilterLayoutParams);
            TextView filterTitle = (TextView) icon.findViewById(R.id.toolTitle);
            ImageView imageView = (ImageView) icon.findViewById(R.id.toolImage);
            TextView textPro = (TextView) icon.findViewById(R.id.textPro);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, filterTitle);
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textPro);
            filterTitle.setText(toolItems.get(position).title);
            filterTitle.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, toolItems.get(position).iconRes));
            icon.setId(position);
            icon.setTag(position);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch ((Integer) view.getTag()) {
                        case 0:
                            // Opens the audio picker. The picked track arrives in onUriNameFailed.
                            activity.pickAudio(mediaPickerListener);
                            break;
                        case 1:
                            soundOn = !soundOn;
                            if (soundOn) {
                                ((TextView) view.findViewById(R.id.toolTitle)).setText(R.string.string_sound_on);
                                ((ImageView) view.findViewById(R.id.toolImage)).setImageResource(R.drawable.ic_volume_on);
                            } else {
                                ((TextView) view.findViewById(R.id.toolTitle)).setText(R.string.string_sound_off);
                                ((ImageView) view.findViewById(R.id.toolImage)).setImageResource(R.drawable.ic_volume_off);
                            }
                            updateVolume();
                            break;
                        default:
                            break;
                    }
                }
            });
            optionsLayout.addView(icon);
        }
    }

    /**
     * Creates the filter group on first use and binds it to the renderer again on every call.
     */
    public ImageFilter getFilter() {
        if (gpuFilter == null) {
            gpuFilter = new VideoFilterGroup(gpuLayers.getRotation());
        }
        gpuFilter.setMediaSource(gpuLayers);
        return gpuFilter;
    }

    /**
     * With a separate track the video is always muted and the track follows soundOn; without one
     * the video follows soundOn. videoPlayer must exist by then.
     */
    private void updateVolume() {
        if (audioPlayer == null) {
            if (soundOn) {
                videoPlayer.setVolume(1f, 1f);
            } else {
                videoPlayer.setVolume(0f, 0f);
            }
        } else {
            videoPlayer.setVolume(0f, 0f);
            if (soundOn) {
                audioPlayer.setVolume(1f, 1f);
            } else {
                audioPlayer.setVolume(0f, 0f);
            }
        }
    }

    private void setUiVisibility(boolean visible) {
        ((RippleEditFragment) fragment).setUndoVisible(visible);
        ((RippleEditFragment) fragment).setRedoVisible(visible);
    }

    @Override
    public void onApply() {
        super.onApply();
        releaseMedia();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        if (edgeMask != null) {
            edgeMask.release();
        }
        if (maskMat != null) {
            maskMat.release();
        }
        if (grayMat != null) {
            grayMat.release();
        }
        if (tmpMat != null) {
            tmpMat.release();
        }
    }

    @Override
    public void onComplete() {
        PanelAnimator.hidePanel(fragment);
    }

    /**
     * Returns the renderer, not the filter group.
     */
    public ImageFilter getGpuFilter() {
        return gpuLayers;
    }

    private void refreshFilterLayer() {
        gpuLayers.setMaskBitmap(maskBitmap);
        gpuImageView.requestRender();
    }

    @Override
    public void onValue(int progress) {
        brushRadiusProgress = progress;
        int value = progress == 0 ? 1 : progress == 100 ? 20 : (int) Math.ceil(progress * 20.0f / 100);
        if (brushRadius != value) {
            setBrushRadius(value);
        }
    }

    @Override
    public void onCount(int progress) {
        edgeStrengthProgress = progress;
        int value = progress == 0 ? 1 : progress == 100 ? 20 : (int) Math.ceil(progress * 20.0f / 100);
        if (edgeStrength != value) {
            setEdgeStrength(value);
        }
    }

    @Override
    public void toggleZoom() {
        super.toggleZoom();
        if (isZoom()) {
            touchMode = TouchMode.TOUCH_ZOOM;
            invalidate();
        } else {
            touchMode = defaultTouchMode;
            toolsView.setSelectedTouchMode(touchMode);
        }
    }

    @Override
    public boolean hasOverlay() {
        if (isPanMode()) {
            touchMode = defaultTouchMode;
            toolsView.restoreZoomSelection();
            toolsView.setSelectedTouchMode(touchMode);
        } else {
            defaultTouchMode = touchMode;
            touchMode = TouchMode.TOUCH_PAN;
            toolsView.clearSelection();
            pausePlayback();
        }
        invalidate();
        return isPanMode();
    }

    private boolean isPanMode() {
        return touchMode == TouchMode.TOUCH_PAN;
    }

    public void resetPanMode() {
        if (isPanMode()) {
            touchMode = defaultTouchMode;
            toolsView.restoreZoomSelection();
            toolsView.setSelectedTouchMode(touchMode);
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
     * Applies the play state to the UI and renderers. The overlay blocks options while playing or
     * for a muted layer, except on the filter tab; on the mask tab the eraser strength is 0 while
     * playing and 1 while paused. The renderers learn the state only once the filter group exists.
     */
    private void setPlayPauseUI(boolean play) {
        ((RippleEditFragment) fragment).updatePlayIcon(play);
        if (!isFilterTab()) {
            MultiTextureFilter.TextureItem layer = this.currentLayer;
            if (layer != null) {
                disableOverlayView.setVisibility(play || layer.muted ? VISIBLE : GONE);
            } else {
                disableOverlayView.setVisibility(play ? VISIBLE : GONE);
            }
        } else {
            disableOverlayView.setVisibility(GONE);
        }
        if (isEraseMode()) {
            setEraserMode(play ? 0.0F : 1.0F);
        }
        VideoFilterGroup filter = this.gpuFilter;
        if (filter != null) {
            filter.setPlaying(play);
            gpuLayers.setPlaying(play);
        }
    }

    /**
     * Adds a video overlay. An empty Uri, or a null item from the renderer, does nothing. Once
     * ready, the layer's texture frames go to onFrameAvailable and a player is prepared;
     * prepareVideoItem then opens the layer's options.
     */
    public void addVideoLayer(String uri, final Stickers effectHolder, final int filterIndex) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        final MultiTextureFilter.VideoItem item = gpuLayers.createVideoItem(activity, uri);
        if (item != null) {
            item.effectHolder = effectHolder;
            item.setFilterIndex(filterIndex);
            gpuImageView.setFilter(getFilter());
            gpuLayers.addItem(item, new MultiTextureFilter.ItemCallback() {
                @Override
                public void onItemReady(MultiTextureFilter.TextureItem addedItem) {
                    MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) addedItem;
                    videoItem.surfaceTexture.setOnFrameAvailableListener(MotionVideoView.this);
                    videoItem.effectHolder = effectHolder;
                    videoItem.setFilterIndex(filterIndex);
                    try {
                        prepareVideoItem(videoItem, false);
                        gpuLayers.setMaskBitmap(maskBitmap);
                        ready = true;
                        currentLayer = addedItem;
                        notifyLayerChanged();
                        gpuImageView.setFilter(getFilter());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void restartPlayers() {
        // Rebuilds the base video, audio and every video layer player after an export released
        // them all. autoStart false leaves the base video where it is.
        startBackgroundVideo(surfaceTexture, false);
        startAudio();
        for (MultiTextureFilter.TextureItem item : gpuLayers.getLayers()) {
            if (item.isVideo()) {
                prepareVideoItem((MultiTextureFilter.VideoItem) item, true);
            }
        }
    }

    /**
     * Gives the layer a new player that decodes into its texture and replaces item.mediaPlayer.
     * When restoring after an export it only enables rendering; otherwise it shows the 2000 ms
     * frame, pauses everything and selects the layers tab with adjustments open.
     */
    private void prepareVideoItem(MultiTextureFilter.VideoItem item, final boolean restoring) {
        try {
            item.paused = false;
            final MediaPlayer player = new MediaPlayer();
            final Surface surface = new Surface(item.surfaceTexture);
            player.setSurface(surface);
            surface.release();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(activity, Uri.parse(item.path), null);
            player.setLooping(false);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    frameReady = true;
                    gpuImageView.setRenderEnabled(true);
                    if (!restoring) {
                        player.start();
                        player.seekTo(getThumbPos());
                        pausePlayback();
                        ((RippleEditFragment) fragment).setLayerVisible(true);
                        ((RippleEditFragment) fragment).updateActionBarIcons(true);
                        ((RippleEditFragment) fragment).setPlayVisible(true);
                        setPlayPauseUI(playing);
                        selectedTab = 0;
                        controlButtons.setSelectedIndex(selectedTab);
                        showLayerOptions(true);
                        refreshLayerPanel();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (playing) {
                        player.start();
                    }
                }
            });
            // Returning false makes MediaPlayer call the completion listener after an error, which
            // restarts the player while playing.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            item.mediaPlayer = player;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both recording flags so the next export can start, then rebuilds the players that the
     * export released.
     */
    private void onExportDone() {
        gpuImageView.setRecording(false);
        recordingDone = false;
        recording = false;
        restartPlayers();
    }

    /**
     * Runs after layout. On the first call it builds the mask from the downscaled frame, starts it
     * filled with 255 and copies it into maskBitmap; later calls leave the mask as it is. It also
     * turns zoom off and hides undo and redo.
     */
    private void initMaskPipeline() {
        isZoomEnabled = false;
        contentView.findViewById(R.id.optionLayout).setVisibility(VISIBLE);
        contentView.findViewById(R.id.addLayout).setVisibility(GONE);
        UiControlTools tools = toolsView;
        if (tools != null) {
            tools.setSelectedTouchMode(touchMode);
        }
        ((RippleEditFragment) fragment).setUndoVisible(false);
        ((RippleEditFragment) fragment).setRedoVisible(false);
        if (maskBitmap == null) {
            maskMat = new Mat();
            tmpMat = new Mat();
            Mat imageMat = new Mat();
            Utils.bitmapToMat(scaledBitmap, imageMat);
            grayMat = new Mat();
            Imgproc.cvtColor(imageMat, grayMat, Imgproc.COLOR_RGBA2RGB);
            imageMat.release();
            maskBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(), AppUtils.getBitmapConfig(scaledBitmap));
            if (edgeMask != null) {
                edgeMask = null;
            }
            if (edgeMask == null) {
                edgeMask = new EdgePreservingMaskFilter();
                edgeMask.setImage(grayMat);
                edgeMask.fillMask(255);
                edgeMask.setEdgeAware(true);
                edgeMask.setBrushRadius(brushRadius, (float) Math.sqrt(zoom));
                edgeMask.setEdgeStrength(edgeStrength);
            }
            maskMat.create(maskBitmap.getHeight(), maskBitmap.getWidth(), CvType.CV_8UC1);
            edgeMask.getMask(maskMat);
            tmpMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, tmpMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(maskMat, maskBitmap);
        }
    }

    // Only every third call triggers a render.
    private boolean shouldRenderFrame() {
        // frameCounter is also advanced by onFrameAvailable and reset to 0 whenever a layer loads,
        // so the first call after a load renders.
        boolean render = frameCounter % 3.0F == 0.0F;
        frameCounter++;
        return render;
    }

    /**
     * The mask filter gets the radius together with sqrt(zoom); at zoom 2.25 that factor is 1.5.
     * onScaleEnd calls this again after each pinch.
     */
    public void setBrushRadius(int brushRadius) {
        this.brushRadius = brushRadius;
        EdgePreservingMaskFilter filter = edgeMask;
        if (filter != null) {
            filter.setBrushRadius(this.brushRadius, (float) Math.sqrt(zoom));
        }
    }

    public void setEdgeStrength(int edgeStrength) {
        this.edgeStrength = edgeStrength;
        EdgePreservingMaskFilter filter = edgeMask;
        if (filter != null) {
            filter.setEdgeStrength(this.edgeStrength);
        }
    }

    /**
     * Copies the native mask into maskBitmap and hands it to the renderer. When
     * AppUtils.isAtLeastMarshmallow is false the single-channel mask is first expanded to RGBA in
     * tmpMat.
     */
    private void updateMaskAndRefresh() {
        edgeMask.getMask(maskMat);
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, maskBitmap);
        } else {
            tmpMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, tmpMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(tmpMat, maskBitmap);
            tmpMat.release();
        }
        refreshFilterLayer();
    }

    /**
     * Same copy as updateMaskAndRefresh, without sending the bitmap to the renderer.
     */
    private void updateMaskBitmap() {
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, maskBitmap);
        } else {
            tmpMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, tmpMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(tmpMat, maskBitmap);
            tmpMat.release();
        }
    }

    /**
     * Maps a view point into image pixels and applies the current mask tool there; touches outside
     * the displayed image are ignored. The pan offset moves the image centre by offset times half
     * the view size, with y inverted. Example: zoom 1, fitScale 0.593 and no pan in a 1080-wide
     * view put left at 0, so x = 540 maps to imageX = 320, the middle of a 640-wide image.
     */
    private void paintMaskAt(float x, float y) {
        float imageCenterX = centerX + transform.getOffsetX() * (viewWidth / 2.0F);
        float imageCenterY = centerY - transform.getOffsetY() * (viewHeight / 2.0F);
        float left = imageCenterX - imageWidth / 2.0F * zoom / fitScale;
        float top = imageCenterY - imageHeight / 2.0F * zoom / fitScaleY;
        if (x < left || y < top || x > imageCenterX + imageWidth / 2.0F * zoom / fitScale
                || y > imageCenterY + imageHeight / 2.0F * zoom / fitScaleY) {
            return;
        }
        float imageX = (x - left) / zoom * fitScale;
        float imageY = (y - top) / zoom * fitScaleY;
        switch (touchMode) {
            case MANUAL_ERASE_MODE:
                edgeMask.manualErase(imageX, imageY);
                break;
            case MANUAL_SELECT_MODE:
                edgeMask.manualSelect(imageX, imageY);
                break;
            case TOUCH_MAGIC_ERASE:
                edgeMask.magicErase(imageX, imageY);
                break;
            case TOUCH_MAGIC_BRUSH:
                edgeMask.magicBrush(imageX, imageY);
                break;
            default:
                break;
        }
        edgeMask.getMask(maskMat);
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, maskBitmap);
        } else {
            tmpMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, tmpMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(tmpMat, maskBitmap);
            tmpMat.release();
        }
        gpuLayers.setMaskBitmap(maskBitmap);
        gpuImageView.requestRender();
    }

    /**
     * Called when a second finger lands: the partial stroke is reverted so a pinch leaves no brush
     * marks.
     */
    private void cancelStroke() {
        pointerDown = false;
        EdgePreservingMaskFilter filter = edgeMask;
        if (filter != null) {
            filter.revertStroke(maskMat);
            updateMaskBitmap();
        }
    }

    private boolean isEraseMode() {
        return selectedTab == 1;
    }

    private boolean isFilterTab() {
        return selectedTab == 2;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (playing) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action != MotionEvent.ACTION_POINTER_DOWN) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    pointerDown = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (pinching) {
                        pinching = false;
                        pointerDown = false;
                        return true;
                    }
                    break;
                default:
                    break;
            }
        } else {
            pinching = true;
            cancelStroke();
        }
        gestureDetector.onTouchEvent(event);
        if (isEraseMode()) {
            return handleEraseTouch(view, event);
        }
        if (!isBaseLayer()) {
            switch (event.getAction() & event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pointerDown = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    activePointer = event.getPointerId(0);
                    // Touch-down looks for a corner handle; selectLayer false keeps the current
                    // layer.
                    currentLayer = findLayerAt(lastX, lastY, false);
                    break;
                case MotionEvent.ACTION_UP:
                    if (!pointerDown) {
                        return true;
                    }
                    activePointer = -1;
                    break;
                case MotionEvent.ACTION_MOVE: {
                    if (!pointerDown) {
                        return true;
                    }
                    int pointerIndex = event.findPointerIndex(activePointer);
                    if (pointerIndex != -1) {
                        float x = event.getX(pointerIndex);
                        float y = event.getY(pointerIndex);
                        float dx = x - lastX;
                        // dx and dy both end up divided by zoom and by the view size, so the layer
                        // moves in fractions of the view.
                        float dy = (y - lastY) / zoom;
                        currentLayer.transform.translate(dx / zoom / viewWidth, dy / viewHeight, selectedPoint);
                        saved = false;
                        gpuLayers.refreshLayer(currentLayer);
                        maybeRender(true);
                        lastX = x;
                        lastY = y;
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    activePointer = -1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerDown = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (!pointerDown) {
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
     * Mask tab touches. With a mask tool a drag paints at each move and ACTION_UP closes the
     * stroke for undo and redo; in zoom mode, or while pinching, a drag pans the image instead.
     */
    private boolean handleEraseTouch(View view, MotionEvent event) {
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerDown = true;
                lastX = event.getX();
                lastY = event.getY();
                activePointer = event.getPointerId(0);
                currentLayer = findLayerAt(lastX, lastY, false);
                break;
            case MotionEvent.ACTION_UP:
                if (!pointerDown) {
                    return true;
                }
                activePointer = -1;
                if (touchMode != TouchMode.TOUCH_ZOOM && !pinching) {
                    edgeMask.endStroke();
                    ((RippleEditFragment) fragment).setRedoSelected(edgeMask.canRedo());
                    ((RippleEditFragment) fragment).setUndoSelected(edgeMask.canUndo());
                    break;
                }
                // A pan is committed to the view transform only when the finger lifts.
                transform.setTranslation(panX, panY);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (!pointerDown) {
                    return true;
                }
                int pointerIndex = event.findPointerIndex(activePointer);
                if (pointerIndex != -1) {
                    float x = event.getX(pointerIndex);
                    float y = event.getY(pointerIndex);
                    if (touchMode != TouchMode.TOUCH_ZOOM && !pinching) {
                        paintMaskAt(event.getX(), event.getY());
                        break;
                    }
                    float dx = x - lastX;
                    // lastX and lastY are not updated during a pan, so the offset is measured from
                    // touch-down. dy is reversed because the image offset grows upward, as in
                    // paintMaskAt.
                    float dy = lastY - y;
                    panX = transform.getTextureX(dx);
                    panY = transform.getTextureY(dy);
                    gpuImageView.setTransform(zoom, panX, panY);
                    gpuImageView.requestRender();
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                activePointer = -1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (!pointerDown) {
                    return true;
                }
                break;
            default:
                break;
        }
        return true;
    }

    // Picks a corner handle of the current layer in pan mode, or the topmost layer under the touch.
    private MultiTextureFilter.TextureItem findLayerAt(float x, float y, boolean selectLayer) {
        float imageCenterX = centerX + transform.getOffsetX() * (viewWidth / 2.0F);
        float imageCenterY = centerY - transform.getOffsetY() * (viewHeight / 2.0F);
        float imageX = (x - (imageCenterX - imageWidth / 2.0F * zoom / fitScale)) / zoom * fitScale;
        float imageY = (y - (imageCenterY - imageHeight / 2.0F * zoom / fitScaleY)) / zoom * fitScaleY;
        selectedPoint = -1;
        if (isPanMode() && !isBaseLayer()) {
            QuadShape shape = currentLayer.transform;
            // In pan mode each corner, stored as 0..1 fractions of the image, gets a hit box
            // reaching handleRadius * 8 / zoom image pixels on each side, 120 with the default 15
            // px at zoom 1. A later corner overrides an earlier hit.
            double touchScale = 8.0 / zoom;
            for (int i = 0; i < shape.getPoints().size(); i++) {
                Point point = shape.getPoints().get(i);
                double right = point.x * imageWidth + handleRadius * touchScale;
                double left = point.x * imageWidth - handleRadius * touchScale;
                double bottom = point.y * imageHeight + handleRadius * touchScale;
                double top = point.y * imageHeight - handleRadius * touchScale;
                if (right >= imageX && bottom >= imageY && left <= imageX && top <= imageY) {
                    selectedPoint = i;
                }
            }
        }
        // Without a handle hit, layers are tested from the end of the list down against each
        // quad's bounding box; the first hit wins and the base layer is the fallback. The layer
        // panel follows the new choice.
        if (selectLayer && selectedPoint == -1) {
            MultiTextureFilter.TextureItem found = baseLayer;
            for (int i = gpuLayers.getLayers().size() - 1; i >= 0; i--) {
                MultiTextureFilter.TextureItem layer = gpuLayers.getLayer(i);
                ArrayList<Point> points = layer.transform.getPoints();
                double x0 = points.get(0).x * imageWidth;
                double y0 = points.get(0).y * imageHeight;
                double x1 = points.get(1).x * imageWidth;
                double y1 = points.get(1).y * imageHeight;
                double x2 = points.get(2).x * imageWidth;
                double y2 = points.get(2).y * imageHeight;
                double x3 = points.get(3).x * imageWidth;
                double y3 = points.get(3).y * imageHeight;
                double maxX = Math.max(Math.max(x0, x1), Math.max(x2, x3));
                double minX = Math.min(Math.min(x0, x1), Math.min(x2, x3));
                if (imageX >= minX && imageX <= maxX) {
                    double maxY = Math.max(Math.max(y0, y1), Math.max(y2, y3));
                    double minY = Math.min(Math.min(y0, y1), Math.min(y2, y3));
                    if (imageY >= minY && imageY <= maxY) {
                        found = layer;
                        break;
                    }
                }
            }
            currentLayer = found;
            LayerPanel panel = overlayMenu;
            if (panel != null) {
                panel.changeSelection(currentLayer);
            }
        }
        return currentLayer;
    }

    @Override
    public void onFilter(Filters.Filter filter) {
        MultiTextureFilter.TextureItem layer = this.currentLayer;
        if (layer != null) {
            layer.setValue(filter.getType().getPosition());
            notifyLayerChanged();
        }
    }

    @Override
    public void notifyLayerChanged() {
        saved = false;
        gpuLayers.refreshLayer(currentLayer);
        gpuImageView.requestRender();
    }

    @Override
    public void onHide() {
        if (edgeMask.canUndo()) {
            edgeMask.undo();
            ((RippleEditFragment) fragment).setUndoSelected(edgeMask.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(edgeMask.canRedo());
            if (!edgeMask.canUndo()) {
                edgeMask.fillMask(255);
            }
            updateMaskAndRefresh();
        }
    }

    @Override
    public void onShow() {
        if (edgeMask.canRedo()) {
            edgeMask.redo();
            ((RippleEditFragment) fragment).setUndoSelected(edgeMask.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(edgeMask.canRedo());
            updateMaskAndRefresh();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ready) {
            return;
        }
        if (currentLayer != null && !isBaseLayer() && !playing) {
            drawLayerBounds(canvas, currentLayer.transform);
        }
    }

    /**
     * Converts the quad's 0..1 corners to view pixels through the fitted size scaleX and scaleY,
     * zoom and the image's left and top, then draws four segments that close the quad. Nothing is
     * drawn on the mask tab; handles appear only in pan mode.
     */
    private void drawLayerBounds(Canvas canvas, QuadShape shape) {
        if (selectedTab != 1) {
            float imageCenterX = centerX + transform.getOffsetX() * (viewWidth / 2.0F);
            float imageCenterY = centerY - transform.getOffsetY() * (viewHeight / 2.0F);
            float left = imageCenterX - imageWidth / 2.0F * zoom / fitScale;
            float top = imageCenterY - imageHeight / 2.0F * zoom / fitScaleY;
            Point point0 = shape.getPoints().get(0);
            Point point1 = shape.getPoints().get(1);
            Point point2 = shape.getPoints().get(2);
            Point point3 = shape.getPoints().get(3);
            float x0 = (float) point0.x * scaleX * zoom + left;
            float y0 = (float) point0.y * scaleY * zoom + top;
            float x1 = (float) point1.x * scaleX * zoom + left;
            float x2 = (float) point2.x * scaleX * zoom + left;
            float x3 = left + (float) point3.x * scaleX * zoom;
            float y1 = (float) point1.y * scaleY * zoom + top;
            float y2 = (float) point2.y * scaleY * zoom + top;
            float y3 = top + (float) point3.y * scaleY * zoom;
            float[] lines = this.vertexCoords;
            lines[0] = x0;
            lines[1] = y0;
            lines[2] = x1;
            lines[3] = y1;
            lines[4] = x1;
            lines[5] = y1;
            lines[6] = x2;
            lines[7] = y2;
            lines[8] = x2;
            lines[9] = y2;
            lines[10] = x3;
            lines[11] = y3;
            lines[12] = x3;
            lines[13] = y3;
            lines[14] = x0;
            lines[15] = y0;
            canvas.drawLines(lines, linePaint);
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

    @Override
    public boolean handleBack() {
        if (gpuLayers.hasEdits() && !isSaved()) {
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

    @Override
    public void onSaveState() {
        if (!gpuLayers.hasEdits()) {
            return;
        }
        super.onSaveState();
        pausePlayback();
        onPostStoryClicked();
    }

    /**
     * Enforces five minutes between uploads using the stored time. The division is on longs, so
     * minutes are whole: after 3.5 minutes it gives 3 and the message shows 5 - 3 = 2. With no
     * stored time the difference is the whole clock value, so the check passes.
     */
    public boolean canUploadNow() {
        float minutes = (System.currentTimeMillis()
                - AppSettings.getLong(MainApplication.getInstance(), "last_upload_timestamp", 0L)) / 60000L;
        boolean valid = minutes >= 5.0F;
        if (!valid) {
            activity.showErrorMessage(String.format(MainApplication.getInstance().getString(R.string.upload_failure_time_msg),
                    (int) (5.0F - minutes)));
        }
        return valid;
    }

    public void onPostStoryClicked() {
        if (!AppUtils.isNetworkConnected()) {
            activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
            return;
        }
        AnalyticsManager.getInstance().trackEvent("Motion", "Post Story", "Click Action");
        final Competition competition = MainApplication.getInstance().getCompetition();
        // A competition held by the application gets a confirm dialog and an empty caption;
        // otherwise the upload dialog supplies both the competition and the caption.
        if (competition != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
            builder.setMessage(activity.getString(R.string.submit_video_for_review));
            builder.setPositiveButton(activity.getString(R.string.submit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    submitCompetition(competition, "");
                }
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            competitionDialog = new UploadDialog(activity, new UploadDialog.UploadCallback() {
                @Override
                public void onSubmit(Competition competition, String description) {
                    submitCompetition(competition, description);
                }
            });
            competitionDialog.show();
        }
    }

    /**
     * Stores the caption and competition, which turn the export into an upload, then after login
     * sizes it: the working size is divided by sqrt(pixels / 421600), at least 1. A 640x360 image
     * is under that budget and stays 640x360; an odd side loses one pixel, so 641 becomes 640.
     */
    private void submitCompetition(final Competition competition, final String description) {
        if (canUploadNow()) {
            postCaption = description;
            this.competition = competition;
            AnalyticsManager.getInstance().trackEvent("Motion", "Post Story - Competition", competition.getTitle());
            activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                @Override
                public void onUserInfo(UserInfo userInfo) {
                    float finalScale = (float) Math.sqrt((float) (imageWidth * imageHeight) / 421600);
                    finalScale = finalScale > 1 ? finalScale : 1;
                    exportWidth = (int) (imageWidth / finalScale);
                    exportHeight = (int) (imageHeight / finalScale);
                    if (exportWidth % 2 != 0) {
                        exportWidth = exportWidth - 1;
                    }
                    if (exportHeight % 2 != 0) {
                        exportHeight = exportHeight - 1;
                    }
                    startRecording();
                }
            }, Constants.LoginIntentType.MOTION_POST_STORY);
        }
    }

    @Override
    public void onDeactivated() {
        if (!gpuLayers.hasEdits()) {
            return;
        }
        competition = null;
        pausePlayback();
        SaveShareBottomSheet sheet = this.saveShareSheet;
        if (sheet != null && sheet.isShowing() && !activity.isFinishing()) {
            this.saveShareSheet.dismiss();
        }
        this.saveShareSheet = new SaveShareBottomSheet(activity, sourceBitmap.getWidth(), sourceBitmap.getHeight(), this);
        if (!activity.isFinishing()) {
            this.saveShareSheet.show();
        }
    }

    @Override
    public void onVideoExport(VideoGPUImageView view, int originalWidth, int originalHeight, int width, int height, boolean option) {
        int exportWidthLocal = width % 2 != 0 ? width - 1 : width;
        int exportHeightLocal = height % 2 != 0 ? height - 1 : height;
        exportWidth = exportWidthLocal;
        exportHeight = exportHeightLocal;
        startRecording();
        SaveShareBottomSheet sheet = this.saveShareSheet;
        if (sheet != null && sheet.isShowing() && !activity.isFinishing()) {
            this.saveShareSheet.dismiss();
        }
    }

    /**
     * Leaves pan mode for the remembered tool, if pan mode is on, and updates the pan button.
     */
    public void resetTouchMode() {
        if (touchMode == TouchMode.TOUCH_PAN) {
            touchMode = defaultTouchMode;
            toolsView.restoreZoomSelection();
            toolsView.setSelectedTouchMode(touchMode);
        }
        ((RippleEditFragment) fragment).setPanSelected(touchMode == TouchMode.TOUCH_PAN);
        invalidate();
    }

    @Override
    public boolean canSwitchTool() {
        return togglePlayback();
    }

    /**
     * Leaves pan mode, then pauses or resumes the base video, the audio and every video layer
     * together before flipping playing. Pausing also rewinds the separate track to 0. Starting
     * also starts the animation thread. Returns the new state.
     */
    public boolean togglePlayback() {
        resetTouchMode();
        if (playing) {
            MediaPlayer player = this.videoPlayer;
            if (player != null) {
                player.pause();
            }
            if (isAudioPlaying()) {
                audioPlayer.pause();
                audioPlayer.seekTo(0);
            }
        } else {
            MediaPlayer player = this.videoPlayer;
            if (player != null) {
                player.start();
            }
            if (isAudioPaused()) {
                audioPlayer.start();
            }
        }
        VideoPulseRenderer renderer = gpuLayers;
        if (renderer != null) {
            for (MultiTextureFilter.TextureItem item : renderer.getLayers()) {
                if (item.isVideo()) {
                    MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
                    if (playing) {
                        // Layer players rewind to 0 on each resume, while the base video resumes
                        // where it stopped.
                        if (videoItem.mediaPlayer.isPlaying()) {
                            videoItem.mediaPlayer.pause();
                        }
                        continue;
                    }
                    resetPanMode();
                    gpuImageView.setRenderEnabled(true);
                    if (!videoItem.mediaPlayer.isPlaying()) {
                        videoItem.mediaPlayer.seekTo(0);
                        videoItem.mediaPlayer.start();
                    }
                }
            }
        }
        playing = !playing;
        if (playing) {
            startAnimation();
        }
        setPlayPauseUI(playing);
        invalidate();
        return playing;
    }

    /**
     * Starts a HandlerThread that ticks every 30 ms until playback stops. The speed maps to ticks
     * per cycle: 1 to 120, 2 to 90, 3 to 60, 4 to 30; any other speed keeps the previous count, 30
     * at first. animRunning blocks a second start while a thread is alive.
     */
    private void startAnimation() {
        if (animRunning) {
            return;
        }
        animRunning = true;
        gpuFilter.start();
        HandlerThread handlerThread = new HandlerThread("animation");
        handlerThread.start();
        animHandler = new Handler(handlerThread.getLooper());
        gpuImageView.setRenderingListener(this);
        animStartTime = System.currentTimeMillis();
        gpuImageView.requestRender();
        float speed = gpuFilter.getSpeed();
        if (speed == 1.0F) {
            animFrameCount = 120.0F;
        } else if (speed == 2.0F) {
            animFrameCount = 90.0F;
        } else if (speed == 3.0F) {
            animFrameCount = 60.0F;
        } else if (speed == 4.0F) {
            animFrameCount = 30.0F;
        }
        scheduleAnimationTick();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (frameReady) {
            frameReady = false;
            VideoFilterGroup filter = this.gpuFilter;
            if (filter != null) {
                filter.setProgress(animProgress);
                gpuLayers.setTime(animTime);
            }
            gpuImageView.setRenderEnabled(true);
            gpuImageView.requestRender();
        }
        frameCounter++;
    }

    @Override
    public void onFrameRendered(long currentTime) {
        if (playing) {
            elapsedSeconds = System.currentTimeMillis() - animStartTime;
            elapsedSeconds /= 1000.0F;
            animRedraw = true;
        }
    }

    /**
     * Each tick adds 1 plus the seconds measured since the previous step. Example: with 60 ticks
     * per cycle and little delay the progress passes 1 after about 61 ticks and wraps to 0 on the
     * next call.
     */
    private void advanceAnimation() {
        if (animProgress > 1.0F) {
            animProgress = 0.0F;
            animAccum = 0.0F;
        }
        animAccum = animAccum + 1.0F + elapsedSeconds;
        elapsedSeconds = 0.0F;
        animProgress = animAccum / animFrameCount;
        animTime += 0.033333335f;
        animStartTime = System.currentTimeMillis();
    }

    /**
     * Runs on the animation thread. While playing it steps, renders if the last frame has finished
     * and schedules itself again; once stopped it clears the listener and the animation state,
     * stops the filter and quits this thread's looper.
     */
    private void scheduleAnimationTick() {
        animHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playing) {
                    advanceAnimation();
                    if (animRedraw) {
                        animRedraw = false;
                        gpuFilter.setProgress(animProgress);
                        gpuLayers.setTime(animTime);
                        gpuImageView.setRenderEnabled(true);
                        gpuImageView.requestRender();
                    }
                    scheduleAnimationTick();
                } else {
                    gpuImageView.setRenderingListener(null);
                    elapsedSeconds = 0.0F;
                    animRunning = false;
                    animProgress = 0.0F;
                    animAccum = 0.0F;
                    animTime = 0.0F;
                    gpuFilter.stop();
                    gpuImageView.requestRender();
                    Looper.myLooper().quit();
                }
            }
        }, 30);
    }

    /**
     * Audio helpers require both a picked track and its player.
     */
    private boolean isAudioPlaying() {
        return hasAudio() && audioPlayer.isPlaying();
    }

    private boolean isAudioPaused() {
        return hasAudio() && !audioPlayer.isPlaying();
    }

    private boolean hasAudio() {
        return audioUri != null && audioPlayer != null;
    }

    @Override
    public void closePanel() {
        pausePlayback();
    }

    /**
     * Pauses the audio, the base video and every layer player; errors from a player in a bad state
     * are printed so the UI still updates.
     */
    public void pausePlayback() {
        playing = false;
        try {
            if (isAudioPlaying()) {
                audioPlayer.pause();
            }
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                videoPlayer.pause();
            }
            if (gpuLayers != null) {
                for (MultiTextureFilter.TextureItem item : gpuLayers.getLayers()) {
                    if (item.isVideo()) {
                        MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
                        if (videoItem.mediaPlayer != null && videoItem.mediaPlayer.isPlaying()) {
                            videoItem.mediaPlayer.pause();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setPlayPauseUI(playing);
    }

    /**
     * Stops and releases every player and the renderer's resources; called from onApply, and
     * unlike the export path nothing rebuilds the players afterwards.
     */
    public void releaseMedia() {
        try {
            playing = false;
            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.stop();
                }
                videoPlayer.release();
            }
            if (audioPlayer != null) {
                if (isAudioPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.release();
            }
            for (MultiTextureFilter.TextureItem item : gpuLayers.getLayers()) {
                if (item.isVideo()) {
                    MultiTextureFilter.VideoItem videoItem = (MultiTextureFilter.VideoItem) item;
                    if (videoItem.mediaPlayer.isPlaying()) {
                        videoItem.mediaPlayer.stop();
                    }
                    videoItem.mediaPlayer.release();
                }
            }
            gpuLayers.releaseAll();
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
     * Pauses playback, hands the frame to the GL view again and switches it to recording; the view
     * answers through onRecordingStarted.
     */
    private void startRecording() {
        if (recording) {
            return;
        }
        pausePlayback();
        recording = true;
        recordingDone = false;
        gpuImageView.setImage(scaledBitmap);
        initRecorder();
        gpuImageView.setRecorderListener(this);
        gpuImageView.setRecording(true);
        gpuImageView.requestRender();
        activity.showProgressDialog(false, false, activity.getString(R.string.recording_message));
    }

    private void initRecorder() {
        exportFile = AppUtils.createTempVideoFile(false);
        recorder = new VideoEncoder();
    }

    /**
     * Builds the export on the first call only. The base video path comes first, then overlay
     * video paths in layer order, and all players are released before ExportBuilder reads the
     * files.
     */
    @Override
    public void onRecordingStarted(EGLContext eglContext, int textureID) {
        if (recordingDone) {
            return;
        }
        recordingDone = true;
        activity.showProgressDialog(true, false, activity.getResources().getString(R.string.recording_message));
        final VideoRenderer renderer = new VideoRenderer();
        final File outFile = AppUtils.createTempVideoFile(false);
        final Bitmap thumb = Bitmap.createScaledBitmap(maskBitmap, exportWidth, exportHeight, false);
        renderer.setBaseBitmap(scaledBitmap);
        renderer.setMaskBitmap(maskBitmap);
        VideoFilterGroup filter = this.gpuFilter;
        renderer.setup(filter, filter.getOutputFilter(), exportWidth, exportHeight);
        renderer.setVideoInput(false);

        ArrayList<String> videoPaths = new ArrayList<>();
        videoPaths.add(videoUri.getPath());
        for (MultiTextureFilter.TextureItem layer : gpuLayers.getLayers()) {
            if (layer.isVideo()) {
                videoPaths.add(((MultiTextureFilter.VideoItem) layer).path);
            }
        }
        releaseAllPlayers();

        // Video audio is kept only with sound on and no separate track; a separate track is merged
        // by trimVideo for uploads or passed to the share screen.
        new ExportBuilder(videoPaths, outFile.getAbsolutePath()).setRenderer(renderer)
                .setBitrate(1000000)
                .setIncludeAudio(soundOn && !hasAudio())
                .setSize(exportWidth, exportHeight)
                .setListener(new ExportBuilder.ExportListener() {
                    @Override
                    public void onProgress(final double progress) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress of 1.0 or more is not shown; completion hides the
                                // dialog instead.
                                if (progress < 1.0) {
                                    activity.showProgressValue((int) (progress * 100.0));
                                }
                            }
                        });
                    }

                    @Override
                    public void onComplete() {
                        BaseApplication.getInstance().pending = false;
                        if (thumb != null && !thumb.isRecycled()) {
                            thumb.recycle();
                        }
                        // For an upload, trimVideo runs here, before the switch to the UI thread,
                        // and replaces exportPath with its result.
                        exportPath = outFile.getAbsolutePath();
                        if (isUploading()) {
                            exportPath = trimVideo();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onExportDone();
                                activity.hideProgress();
                                if (!isUploading()) {
                                    Intent intent = new Intent(activity, SaveShareActivity.class);
                                    intent.putExtra("param", exportPath);
                                    intent.putExtra("WIDTH", exportWidth);
                                    intent.putExtra("HEIGHT", exportHeight);
                                    if (audioUri != null && soundOn) {
                                        intent.putExtra("param1", audioUri.toString());
                                    }
                                    intent.putExtra("param2", 1);
                                    activity.startActivity(intent);
                                } else {
                                    mediaPickerListener.onUri(Uri.parse(exportPath));
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed export marks the work pending, rebuilds the players and drops
                        // any upload.
                        BaseApplication.getInstance().pending = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onExportDone();
                                competition = null;
                                activity.hideProgress();
                                activity.showErrorResource(R.string.generic_error);
                            }
                        });
                        e.printStackTrace();
                    }
                }).start();
    }

    /**
     * Passes the export through MediaTrimmer: repeatMovie with a count of 1, then the audio is
     * replaced from audioUri, muted when sound is off. The final path is both stored and returned.
     */
    private String trimVideo() {
        String preparedPath = MediaTrimmer.repeatMovie(exportPath, 1);
        exportPath = MediaTrimmer.replaceAudioFromUri(new File(preparedPath), audioUri, !soundOn);
        return exportPath;
    }

    @Override
    public boolean canUndo() {
        optionsVisible = !optionsVisible;
        return optionsVisible;
    }

    @Override
    public void setRefreshEnabled(boolean replace) {
        this.addingLayer = replace;
        if (!replace) {
            if (gpuLayers.getItemCount() >= DeviceCapability.getInstance().getMaxLayers()) {
                activity.showErrorResource(R.string.error_max_layer_reached);
                return;
            }
            if (gpuLayers.getVideoItemCount() < 2) {
                pausePlayback();
                activity.openProductSearch(mediaPickerListener);
            } else {
                activity.showErrorResource(R.string.error_max_overlay_reached);
            }
        } else {
            pausePlayback();
            activity.openProductSearch(mediaPickerListener);
        }
    }

    @Override
    public void setSaveEnabled(boolean replace) {
        this.addingLayer = replace;
        if (!replace) {
            if (gpuLayers.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
                pausePlayback();
                activity.pickImage(mediaPickerListener);
            } else {
                activity.showErrorResource(R.string.error_max_layer_reached);
            }
        } else {
            pausePlayback();
            activity.pickImage(mediaPickerListener);
        }
    }

    @Override
    public void setCurrentIndex(int index) {
        // Index -1 means new text. Any other index edits the current text layer, which must be a
        // TextLayer.
        addingLayer = index != -1;
        if (!addingLayer) {
            if (gpuLayers.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
                pausePlayback();
                activity.openTextEditor(null, mediaPickerListener, index);
            } else {
                activity.showErrorResource(R.string.error_max_layer_reached);
            }
        } else {
            pausePlayback();
            activity.openTextEditor(((TextLayer) getCurrentLayer()).getText(), mediaPickerListener, index);
        }
    }

    @Override
    public void setTouchLocked(boolean replace) {
        this.addingLayer = replace;
        if (!replace) {
            if (gpuLayers.getItemCount() < DeviceCapability.getInstance().getMaxLayers()) {
                pausePlayback();
                activity.openCutoutSearch(mediaPickerListener);
            } else {
                activity.showErrorResource(R.string.error_max_layer_reached);
            }
        } else {
            pausePlayback();
            activity.openCutoutSearch(mediaPickerListener);
        }
    }

    @Override
    public void onSelectedChanged(boolean loggedIn) {
        super.onSelectedChanged(loggedIn);
        if (loggedIn && LoginManager.getInstance().isPro() && selectedTab == 0) {
            showLayerOptions(false);
        }
    }

    /**
     * Thumbnail point in milliseconds, the unit seekTo takes.
     */
    private int getThumbPos() {
        return 2000;
    }

    @Override
    public void onGifExport(VideoGPUImageView view, int position, boolean add) {
    }

    @Override
    public String getScreenName() {
        return "Motion";
    }

    /**
     * Pinch handling: on the mask tab it zooms the view; elsewhere it rotates and scales the
     * current non-base layer's quad. start holds the previous finger vector, so each call applies
     * only the change since the last one.
     */
    private class TouchScaleListener extends ScaleDetector.DefaultScaleListener implements ScaleDetector.ScaleListener {
        private Vector2D start = new Vector2D();
        private Vector2D end = new Vector2D();

        @Override
        public boolean onScaleBegin(ScaleDetector detector) {
            start.set(detector.getVectorX(), detector.getVectorY());
            return true;
        }

        @Override
        public boolean onScale(ScaleDetector detector) {
            if (!isEraseMode()) {
                end.set(detector.getVectorX(), detector.getVectorY());
                float degrees = Vector2D.angleBetween(start, end);
                if (!isBaseLayer()) {
                    currentLayer.transform.rotatePoints(degrees, detector.getScaleFactor(), aspectRatio);
                    start.set(end.x, end.y);
                    saved = false;
                    gpuLayers.refreshLayer(currentLayer);
                    maybeRender(true);
                }
            } else {
                // Example: 2.8 times 1.2 is 3.36, capped to 3; the GL view is then updated in
                // onScaleEnd.
                zoom = zoom * detector.getScaleFactor();
                if (zoom < 3f) {
                    transform.setScale(zoom);
                    gpuImageView.setTransform(zoom, transform.computeOffsetX(), transform.computeOffsetY());
                    gpuImageView.requestRender();
                } else {
                    zoom = 3f;
                }
                transform.setScale(zoom);
                invalidate();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleDetector detector) {
            super.onScaleEnd(detector);
            if (isEraseMode()) {
                if (zoom < 1f) {
                    zoom = 1f;
                    transform.reset();
                }
                gpuImageView.setTransform(zoom, transform.computeOffsetX(), transform.computeOffsetY());
                setBrushRadius(brushRadius);
                gpuImageView.requestRender();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent evt) {
            currentLayer = findLayerAt(evt.getX(), evt.getY(), true);
            if (overlayMenu != null) {
                overlayMenu.refreshLayers();
            }
            updateLayerUi();
            return true;
        }
    }
}
