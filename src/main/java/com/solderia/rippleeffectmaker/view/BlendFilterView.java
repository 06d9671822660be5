/*
 * Composites a still image over a playing video on the GPU and exports the result, with a painted
 * mask, a blend mode, opacity, colour adjustments and an optional separate soundtrack. setBitmap
 * downscales the image. Picking a video runs initMaskPipeline, which builds the OpenCV mask once,
 * and then loadVideo, whose texture callback fits the image to the frame and starts playback.
 * Touches on the first tab move the image (pan), zoom the view, or stroke the mask, and each
 * change is pushed into the shared gpuFilter. startExport prepares a recording bitmap, the GPU
 * view calls back onRecordingStarted, and ExportBuilder writes the file, which then opens the save
 * screen or is uploaded.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetec.jni.EdgePreservingMaskFilter;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.colorpicker.TwoWaySlider;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.feed.Enums;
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
import com.solderia.rippleeffectmaker.models.PostResponse;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.opengl.BitmapRenderer;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.blend.BurnBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.ColorBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.DarkenBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.DodgeBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.ExclusionBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.HardLightBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.HueBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.LightenBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.LuminosityBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.MultiplyBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.OverlayBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.ScreenBlendFilter;
import com.solderia.rippleeffectmaker.opengl.blend.SoftLightBlendFilter;
import com.solderia.rippleeffectmaker.opengl.filter.BrightnessFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ColorBalanceFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;
import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ExposureFilter;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.HueSaturationFilter;
import com.solderia.rippleeffectmaker.opengl.filter.VideoFilterGroup;
import com.solderia.rippleeffectmaker.opengl.filter.VideoGpuFilter;
import com.solderia.rippleeffectmaker.opengl.filter.WhiteBalanceFilter;
import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;
import com.solderia.rippleeffectmaker.opengl.video.BlendPass;
import com.solderia.rippleeffectmaker.opengl.video.ExportBuilder;
import com.solderia.rippleeffectmaker.opengl.video.QuadVertices;
import com.solderia.rippleeffectmaker.opengl.video.VideoFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.ScaleDetector;
import com.solderia.rippleeffectmaker.util.Vector2D;
import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;
import com.solderia.rippleeffectmaker.view.customviews.SaveShareBottomSheet;
import com.solderia.rippleeffectmaker.view.customviews.UiControlButtons;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * One view serves many listener roles. It receives video frame notifications, raw touches, the
 * opacity SeekBar, the adjustment slider, brush-radius values through onValue, edge-strength
 * values through onCount, tool-mode changes, GPU recording start and export-dialog choices. All of
 * them read and write the same transform, mask and filter fields below.
 */
public class BlendFilterView extends EditToolView implements SurfaceTexture.OnFrameAvailableListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, Callbacks.DoneCallback, Callbacks.FilterCallback, Callbacks.SliderCallback, Callbacks.ValueCallback, Callbacks.CountCallback,
        QuadVertices.GPUImageViewListener, UiControlTools.OnTouchModeChangeListener, ExportDialog.ExportListener {

    /**
     * Multiplier on baseScaleX and baseScaleY that sizes the image relative to the video frame.
     * fitImageToView sets it, and each pan-mode pinch event multiplies it by the detector's scale
     * factor.
     */
    private float zoomFactor = 1f;
    /**
     * Committed image rotation in radians. onScaleEnd adds rotateAngle to it, and fitImageToView
     * seeds it from the video's 90, 180 or 270 degree metadata.
     */
    private float rotation = 0f;
    /**
     * Committed image offset in bitmap pixels. A finished pan drag or pinch adds panDeltaX and
     * panDeltaY into it.
     */
    private float translateX = 0f;
    private float translateY = 0f;
    /**
     * Rotation of the pinch in progress, measured from the gesture's start. computeTransform and
     * applyFilterChain add it to rotation until onScaleEnd folds it in and zeroes it.
     */
    private float rotateAngle = 0f;
    /**
     * Offset of the drag or pinch in progress, in bitmap pixels. It is kept apart from translateX
     * and translateY so each move event can recompute it from the touch-down point instead of
     * accumulating rounding.
     */
    private float panDeltaX = 0f;
    private float panDeltaY = 0f;
    /**
     * Stays false until fitImageToView has run, so onDraw paints no pan ring before a transform
     * exists.
     */
    private boolean isImageReady = false;
    private Paint fillPaint, strokePaint;
    private float strokeWidth;

    /**
     * View zoom used in the zoom and brush modes. onScaleEnd holds it between 1 and 3. Touch
     * deltas are divided by it, and the mask brush radius is scaled by its square root.
     */
    private float pinchScale = 1;
    private VideoGPUImageView gpuImageView;
    /**
     * Active GPU filter. It is replaced by a plain FilterPreset, a blend filter or a
     * VideoGpuFilter depending on mode. Every swap copies the texture id and SurfaceTexture from
     * the old instance so the video stream keeps drawing.
     */
    private FilterPreset gpuFilter;

    // Mask Pipeline
    private EdgePreservingMaskFilter maskFilter = null;
    /**
     * Brush radius in mask pixels, kept between 1 and 20 by onValue.
     */
    private int brushRadius = 10;
    /**
     * Edge strength passed to the mask filter, kept between 1 and 20 by onCount.
     */
    private int edgeStrength = 10;
    /**
     * 10*100/20 = 50, which onCount maps back to strength 10.
     */
    private int edgeStrengthProgress = edgeStrength * 100 / 20;
    /**
     * Slider position for brushRadius. 10*100/20 = 50, and onValue maps 50 back to ceil(50*20/100)
     * = 10.
     */
    private int brushRadiusProgress = brushRadius * 100 / 20;
    /**
     * sourceBitmap is the full-size input image. workingBitmap is its downscaled copy that
     * adjustments start from. maskBitmap has workingBitmap's size and receives the mask for the
     * shader.
     */
    private Bitmap sourceBitmap, workingBitmap, maskBitmap;
    /**
     * Adjustment filters committed when the user leaves an adjustment. startExport replays them on
     * the source image when the export is larger than the working image. loadVideo replaces it
     * with an empty list.
     */
    private ArrayList<ImageFilter> filterStack;
    /**
     * maskMat is the single-channel mask read back from the mask filter. colorMat is its RGBA
     * expansion used before Marshmallow. rgbMat is the three-channel image the mask filter works
     * on.
     */
    private Mat maskMat, colorMat, rgbMat;  // OpenCV Matrices for masks
    /**
     * Image height divided by width, set in fitImageToView and passed to the shader.
     */
    private float aspectRatio = 1f;
    /**
     * Size of the working image in pixels. The view fit, the mask touch mapping and the export
     * size all derive from it.
     */
    private int imageWidth, imageHeight;
    /**
     * Reciprocals of scaleX and scaleY, recomputed together with them and handed to the shader as
     * well.
     */
    private float inverseScaleX = 1f;
    private float inverseScaleY = 1f;
    /**
     * Effective image scale against the video frame: baseScale times zoomFactor.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;
    /**
     * Frame size divided by the working bitmap's width. The Y value also divides by width, and
     * fitImageToView stores both when a video is fitted.
     */
    private float baseScaleX = 1f;
    private float baseScaleY = 1f;
    /**
     * Letterbox offset of the fitted image inside the view, in view pixels, from onSizeChanged.
     */
    private float offsetX = 0;
    private float offsetY = 0;
    /**
     * Size of the whole image when fitted inside the view at pinchScale 1.
     */
    private float displayWidth = 0;
    private float displayHeight = 0;
    /**
     * Offset in bitmap pixels that centres the video frame over the bitmap. It is set in
     * fitImageToView and is the point rotated around imageCenter in computeTransform.
     */
    private PointF videoOffset = new PointF(0, 0);
    /**
     * Shader centre. computeTransform divides both of its coordinates by the working bitmap's
     * width.
     */
    private PointF metaRect = new PointF(0, 0);
    /**
     * Centre of the working bitmap in bitmap pixels; the pivot for rotation.
     */
    private PointF imageCenter = new PointF(0, 0);

    /**
     * View size minus padding. It is the space the image is fitted into and the basis for the ring
     * radius.
     */
    private int viewWidth, viewHeight;


    /**
     * Current touch behaviour. TOUCH_PAN moves the image, TOUCH_ZOOM pans and zooms the view, and
     * the four mask modes paint.
     */
    private TouchMode mode = TouchMode.TOUCH_PAN;
    /**
     * Last mask-painting mode. It is restored when pan or zoom is left and serves as the default
     * touch mode.
     */
    private TouchMode blendMode = TouchMode.TOUCH_MAGIC_ERASE;

    //touch related
    private float touchDownX = 0, touchDownY = 0;
    /**
     * Pointer id of the first finger, or -1 when no drag is tracked.
     */
    private int mActivePointerId = -1;
    /**
     * True while a single-finger gesture may edit. A second finger clears it, and move or up
     * events are then ignored.
     */
    private boolean isTouching = false;
    /**
     * Set when a second finger lands and cleared by the final ACTION_UP. That up event returns
     * early, so no stroke or pan is committed.
     */
    private boolean isMultiTouch = false;
    private boolean drawRing = true;
    /**
     * Turns two-finger gestures into ScaleGestureHandler calls; onTouch feeds it every event it
     * does not drop first.
     */
    private ScaleDetector mScaleDetector;

    //overlay
    private Bitmap baseBitmap;
    /**
     * Working image fitted to the GPU view's size with BitmapUtils.fitWithCheckerboard.
     * applyFilterParams hands it to each filter as the overlay.
     */
    private Bitmap overlayBitmap;
    /**
     * Blend opacity from 0 to 1, equal to opacityProgress / 100.
     */
    private float blendOpacity = 1f;
    /**
     * Export size in pixels. Both paths that set it round it down to an even number.
     */
    private int outputWidth;
    private int outputHeight;
    /**
     * Eight bytes holding the four corners of the -1..1 square as (x, y) pairs.
     */
    private ByteBuffer quadBuffer;
    /**
     * View zoom and pan state used by the zoom gestures and by paintMaskAt to map touches.
     */
    private ViewTransform viewport;
    /**
     * Image pixels per view pixel. onSizeChanged gives both axes the larger of the two ratios so
     * the image keeps its aspect ratio.
     */
    private float widthRatio = 1;
    private float heightRatio = 1;
    /**
     * Opacity slider position from 0 to 100; showAdjustPanel restores the seek bar from it.
     */
    private int opacityProgress = 100;

    /**
     * View position of the ring drawn in pan mode; computeTransform places it at the transformed
     * image centre.
     */
    private PointF drawingRect = new PointF(0, 0);

    //bottom ui
    private TouchMode previousMode = null;
    private UiControlTools controlTools = null;
    private UiControlButtons controlButtons = null;
    private LinearLayout optionsLayout = null;
    /**
     * Panel shown in the blend and adjustment tabs. It is recreated each time one of those tabs is
     * shown.
     */
    private BlendFilterView2 filterView = null;
    /**
     * View centre, used by paintMaskAt as the anchor of the displayed image.
     */
    private float cx = 0, cy = 0;
    /**
     * Requested playback state. canSwitchTool toggles it, pausePlayback and stopPlayback clear it,
     * and the completion listeners restart a player only while it is true.
     */
    boolean isPlaying = false;
    private SaveShareBottomSheet uploadDialog;

    private UploadDialog competitionDialog;
    /**
     * Competition that the running export belongs to, or null. It selects the upload path in the
     * export's onComplete and is cleared once the upload or export ends.
     */
    private Competition selectedCompetition;
    private String competitionTag;
    /**
     * Adjustment currently driven by the two-way slider. onSliderChanged and syncSliderProgress
     * switch on it.
     */
    private FilterCreater.FilterType colorFilterType = FilterCreater.FilterType.BRIGHTNESS;
    /**
     * Blend mode in use. createGpuFilter records it, and mode swaps rebuild the filter from it.
     */
    private FilterCreater.FilterType blendFilterType = FilterCreater.FilterType.BLEND_NORMAL;

    // adjustment slider values
    private int exposureProgress;
    private int gammaProgress;
    private int brightnessProgress;
    private int contrastProgress;
    private int warmthProgress;
    private int tintProgress;
    private int hueProgress;
    private int saturationProgress;
    private int greenProgress;
    private int redProgress;
    private int blueProgress;
    /**
     * Scratch value reused by several of the get methods.
     */
    private float adjustValue;

    /**
     * Used only by getGrayScaleVal: 50 gives 1.5.
     */
    private int grayscaleLevel = 50;
    /**
     * Output range of the levels filter used for gamma.
     */
    private float minOutput = 0;
    private float maxOutput = 1f;
    /**
     * Input range of the levels filter used for gamma.
     */
    private float minInput = 0;
    private float maxInput = 1f;
    /**
     * How far buildCurves moves each curve's middle point away from the diagonal at full slider.
     */
    private float alpha = 0.3f;
    /**
     * Three control points per channel from buildCurves. The middle point is listed last.
     */
    private PointF[] redCurve;
    private PointF[] greenCurve;
    private PointF[] blueCurve;

    /**
     * Divisor for the working image, never below 1. onReset reuses it to rebuild the working
     * image.
     */
    private float downscaleFactor = 1f;
    /**
     * Adjustment shown in the preview but not yet in filterStack. Changing tab or adjustment type
     * pushes it onto the stack.
     */
    private ImageFilter pendingFilter;
    /**
     * Sound switch. It drives player volumes and whether the export carries audio.
     */
    private boolean audioEnabled = true;
    /**
     * Viewport pan computed during a zoom-mode drag; ACTION_UP commits it to the viewport.
     */
    private float panX = 0;
    private float panY = 0;
    /**
     * Shared by the video and audio pickers. A non-null uri in onUriNameScale is taken as the
     * video, and onUriNameFailed's uri is kept as the separate audio track.
     */
    private Callbacks.ImageLoadListener videoPickListener = new Callbacks.ImageLoadListener() {
        @Override
        public void onUriNameScale(Uri uri, String name, float scaleFactor) {
            // The mask is built before the video loads. initMaskPipeline only builds it while
            // maskBitmap is null, so a later video change keeps the painted mask.
            if (uri != null) {
                videoPath = uri.toString();
                initMaskPipeline();
                loadVideo(videoPath);
            } else {
                Toast.makeText(activity, "No Video selected..", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onUriNameFailed(Uri audioPath, String name) {
            if (audioPath == null) return;
            // Replacing audioUri and preparing a new player means a later loadVideo picks this
            // track up as well.
            audioUri = audioPath;
            prepareAudio();
        }
    };
    private String videoPath;
    private MediaPlayer videoPlayer, audioPlayer;
    /**
     * Surface that wraps the video SurfaceTexture and feeds it from videoPlayer. It is released
     * before a new one is made.
     */
    private Surface videoSurface;
    private Uri audioUri;
    /**
     * Index of the bottom tab: 0 edits the mask, 1 picks blend and opacity, 2 holds colour
     * adjustments, 3 holds video and audio tools.
     */
    private int selectedTab = 0;
    /**
     * Stops onRecordingStarted from starting a second export while one runs; finishRecordingState
     * clears it.
     */
    private boolean isRecording;
    /**
     * Export-sized image frame for the renderer. The export's completion and error handlers
     * recycle it.
     */
    private Bitmap recordingBitmap = null;
    private boolean recordingPending;
    /**
     * Cleared whenever an adjustment preview is rendered. onReset only rebuilds the image when it
     * is false.
     */
    private boolean isRenderReady = true;
    private String outputPath;

    /**
     * The view draws only the pan ring over the GPU view and takes its own touches. Pinch gestures
     * go to ScaleGestureHandler.
     */
    public BlendFilterView(Context ctx, ToolbarFragment fragment) {
        super(ctx, fragment);
        setWillNotDraw(false); //make this viewgroup drawable
        setOnTouchListener(this);
        // Created here rather than in initView because onSizeChanged and the gesture handlers use
        // it before any video exists.
        viewport = new ViewTransform();
        mScaleDetector = new ScaleDetector(ctx, new ScaleGestureHandler());
        isZoomEnabled = true;
    }

    /**
     * Replaces any previous soundtrack player with a new asynchronous one for audioUri. Volume is
     * set once prepared, and completion restarts it while isPlaying holds, so the track repeats
     * with playback instead of through setLooping. Errors are printed and leave audioPlayer in
     * whatever state they reached.
     */
    private void prepareAudio() {
        if (audioUri == null) return;
        try {
            // Stop and release the old player first, so two soundtracks never play at once.
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            audioPlayer = new MediaPlayer();
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioPlayer.setDataSource(activity, audioUri, null);
            audioPlayer.setLooping(false);
            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Applies the sound switch once the player can take a volume; until then
                    // updateAudioVolume does not touch it.
                    updateAudioVolume();
                }
            });
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Restarts from the beginning only while playback is wanted, so a pause at the
                    // end leaves it stopped.
                    if (isPlaying)
                        audioPlayer.start();
                }
            });
            audioPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rendering is switched off first and comes back on with the next frame or player start. Each
     * of the four mask modes pauses playback, sets both mode and blendMode, and shows the
     * edge-strength control. When reset is true, the manual modes show the radius slider and the
     * magic modes show the strength slider. TOUCH_ZOOM keeps the blend filter but overrides the
     * mode switchToBlendMode set. Other modes only invalidate.
     */
    @Override
    public void onModeChanged(TouchMode touchMode, boolean reset) {
        gpuImageView.setRenderEnabled(false);
        switch (touchMode) {
            case MANUAL_ERASE_MODE:
                pausePlayback();
                this.previousMode = touchMode;
                this.mode = TouchMode.MANUAL_ERASE_MODE;
                this.blendMode = TouchMode.MANUAL_ERASE_MODE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                switchToBlendMode();
                if (reset)
                    ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                break;
            case MANUAL_SELECT_MODE:
                pausePlayback();
                // Only the manual select case also clears any recording flags.
                finishRecordingState();
                this.previousMode = touchMode;
                this.mode = TouchMode.MANUAL_SELECT_MODE;
                this.blendMode = TouchMode.MANUAL_SELECT_MODE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                switchToBlendMode();
                if (reset)
                    ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                break;

            case TOUCH_MAGIC_ERASE:
                pausePlayback();
                this.previousMode = touchMode;
                this.mode = TouchMode.TOUCH_MAGIC_ERASE;
                this.blendMode = TouchMode.TOUCH_MAGIC_ERASE;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                switchToBlendMode();
                if (reset)
                    ((RippleEditFragment) fragment).showStrengthSeekBar(this, getEdgeStrengthProgress(), true);

                break;
            case TOUCH_MAGIC_BRUSH:
                pausePlayback();
                this.previousMode = touchMode;
                this.mode = TouchMode.TOUCH_MAGIC_BRUSH;
                this.blendMode = TouchMode.TOUCH_MAGIC_BRUSH;
                ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                switchToBlendMode();
                if (reset)
                    ((RippleEditFragment) fragment).showStrengthSeekBar(this, getEdgeStrengthProgress(), true);
                break;
            case TOUCH_ZOOM:
                switchToBlendMode();
                // Set after switchToBlendMode because that method resets mode to blendMode.
                mode = TouchMode.TOUCH_ZOOM;
                break;
        }
        invalidate();
    }

    private boolean hasCompetition() {
        return selectedCompetition != null;
    }

    @Override
    public void onRecordingStarted(final EGLContext sharedContext, final int fps) {
        if (isRecording) return;

        isRecording = true;
        activity.showProgressDialog(true, false, activity.getResources().getString(R.string.recording_message));
        final VideoFilter renderer = new VideoFilter();
        final File destinationFile = AppUtils.createTempVideoFile(false);
        // The mask is stretched without filtering to the export size. For example, a 640x360 mask
        // exported at 1280x720 doubles each mask pixel.
        final Bitmap scaledMaskBitmap = Bitmap.createScaledBitmap(maskBitmap, outputWidth, outputHeight, false);
        renderer.setImageBitmap(recordingBitmap);
        renderer.setImage3Bitmap(scaledMaskBitmap);
        // The last flag is true only for users without premium who export outside a competition.
        renderer.configure(outputWidth, outputHeight, gpuFilter, !LoginManager.getInstance().isPremium() && !hasCompetition());
        new ExportBuilder(videoPath, destinationFile.getAbsolutePath())
                .setRenderer(renderer)
                .setBitrate(1000000)
                .setIncludeAudio(audioEnabled && !hasAudio())
                .setSize(outputWidth, outputHeight).setListener(new ExportBuilder.ExportListener() {
            @Override
            public void onProgress(final double v) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Progress below 1 is shown as a percentage; the final value is left to
                        // onComplete.
                        if (v < 1)
                            activity.showProgressValue((int) (v * 100));
                    }
                });
            }

            @Override
            public void onComplete() {
                // Both bitmaps belong to this export, so they are freed here whichever path
                // follows.
                if (recordingBitmap != null && !recordingBitmap.isRecycled()) {
                    recordingBitmap.recycle();
                }
                if (scaledMaskBitmap != null && !scaledMaskBitmap.isRecycled()) {
                    scaledMaskBitmap.recycle();
                }
                BaseApplication.getInstance().pending = false;
                outputPath = destinationFile.getAbsolutePath();
                // For a competition the separate audio track is merged in, and the last argument
                // is true when sound is off. The returned path replaces the plain export path.
                if (hasCompetition()) {
                    outputPath = MediaTrimmer.replaceAudioFromUri(destinationFile, audioUri, !audioEnabled);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishRecordingState();

                        // Without a competition the file goes to SaveShareActivity with its size,
                        // plus the audio uri when a track is loaded and sound is on.
                        if (!hasCompetition()) {
                            activity.hideProgress();
                            Intent intent = new Intent(activity, SaveShareActivity.class);
                            intent.putExtra("param", outputPath);
                            intent.putExtra("WIDTH", outputWidth);
                            intent.putExtra("HEIGHT", outputHeight);
                            if (audioUri != null && audioEnabled) {
                                intent.putExtra("param1", audioUri.toString());
                            }
                            activity.startActivity(intent);
                        } else {
                            activity.showProgressWithMessage(false, activity.getResources().getString(R.string.uploading));
                            // Uploads the exported file as a MOTION post, tagged with the
                            // competition hash and whether a separate audio track with sound is
                            // included.
                            PostUploader.getInstance().uploadVideoPost("MOTION", audioEnabled && audioUri != null, competitionTag, outputWidth, outputHeight, outputPath, selectedCompetition.getCompetitionHash(), new Response.Listener<Object>() {
                                @Override
                                public void onResponse(Object o) {
                                    activity.hideProgress();
                                    selectedCompetition = null;
                                    PostResponse response = (PostResponse) o;
                                    // Only a status code of 2000 counts as success. It refreshes
                                    // the user's posts and stores the upload time that
                                    // checkUploadCooldown later reads.
                                    if (response != null && response.getStatusCode() == 2000) {
                                        if (competitionDialog != null && competitionDialog.isShowing()) {
                                            competitionDialog.dismiss();
                                        }
                                        LightxCommunity.loadMyPosts();
                                        activity.showRateDialogIfNeeded();
                                        AppSettings.putLong(MainApplication.getInstance(), "last_upload_timestamp", System.currentTimeMillis());
                                        Toast.makeText(activity, response.getDescription(), Toast.LENGTH_SHORT).show();
                                    } else {
                                        activity.showErrorResource(R.string.generic_error);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    activity.hideProgress();
                                    selectedCompetition = null;
                                    Toast.makeText(activity, activity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });

            }

            @Override
            public void onError(Exception e) {
                //alert failure
                BaseApplication.getInstance().pending = true;
                if (recordingBitmap != null && !recordingBitmap.isRecycled()) {
                    recordingBitmap.recycle();
                }
                if (scaledMaskBitmap != null && !scaledMaskBitmap.isRecycled()) {
                    scaledMaskBitmap.recycle();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectedCompetition = null;
                        activity.hideProgress();
                        activity.showErrorResource(R.string.generic_error);
                    }
                });
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void setGPUImageView(VideoGPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    @Override
    public View getPopulatedView() {
        initView();
        return contentView;
    }

    /**
     * The stroke paint outlines the fill circle. Both are sized for the pan ring drawn in onDraw.
     */
    private void initView() {
        inflateOptionsView();

        strokeWidth = AppUtils.dpToPx(activity, 4);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(ContextCompat.getColor(activity, R.color.lightx_blue));
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.argb(255, 255, 255, 255));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);

        // Four (x, y) byte pairs for the corners of the -1..1 square. position(0) rewinds the
        // buffer so reads start at the first pair.
        quadBuffer = ByteBuffer.allocateDirect(8);
        quadBuffer.put(new byte[]
                {
                        -1, 1,
                        -1, -1,
                        1, 1,
                        1, -1,
                }).position(0);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        float factor = (float) Math.sqrt(sourceBitmap.getWidth() * sourceBitmap.getHeight() / 230400f);
        factor = factor > 1 ? factor : 1;
        downscaleFactor = factor;
        workingBitmap = PostUploader.scaleBitmap(sourceBitmap, downscaleFactor);
        // baseBitmap starts as the same object as workingBitmap. It diverges once an adjustment
        // preview is rendered.
        baseBitmap = workingBitmap;
        imageWidth = baseBitmap.getWidth();
        imageHeight = workingBitmap.getHeight();

        gpuFilter = new FilterPreset();
        overlayBitmap = BitmapUtils.fitWithCheckerboard(workingBitmap, gpuImageView.getWidth(), gpuImageView.getHeight());
        gpuImageView.setBaseImage(workingBitmap);
        gpuImageView.requestRender();
    }

    @Override
    public View getOverlappingView() {
        // Records a screen view every time the view is attached as the overlay.
        AnalyticsManager.getInstance().trackScreenView(activity, getScreenName());
        return this;
    }

    public void enableRing() {
        drawRing = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();
        viewWidth = (int) (w - horizontalPadding);
        viewHeight = (int) (h - verticalPadding);
        viewport.setDimensions(viewWidth, viewHeight, imageWidth, imageHeight);
        widthRatio = (float) imageWidth / viewWidth;
        heightRatio = (float) imageHeight / viewHeight;
        widthRatio = Math.max(widthRatio, heightRatio);
        heightRatio = widthRatio;
        displayHeight = (int) (imageHeight / heightRatio);
        displayWidth = (int) (imageWidth / widthRatio);
        offsetX = (viewWidth - displayWidth) / 2;
        offsetY = (viewHeight - displayHeight) / 2;

        drawingRect = new PointF(viewWidth / 2, viewHeight / 2);
        cx = viewWidth / 2;
        cy = viewHeight / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // fills the area its centred container offers: with no children it would measure 0x0, get no size and no touches
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    private void inflateOptionsView() {
        // The menu holds an add button that opens the video picker, the tab buttons, the mask tool
        // strip and a container for the tab panels.
        contentView = inflater.inflate(R.layout.view_blend_filter_menu, null);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{(TextView) contentView.findViewById(R.id.addLayout)});

        contentView.findViewById(R.id.addLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pickMedia();
            }
        });
        controlButtons = contentView.findViewById(R.id.controlButtons);
        controlTools = contentView.findViewById(R.id.controlTools);

        optionsLayout = contentView.findViewById(R.id.blendOptions);
        // Switches panels by tab.
        controlButtons.setOnCheckedChangeListener(new UiControlButtons.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(int position) {
                selectedTab = position;
                switch (position) {
                    case 0:
                        // Tabs 0 and 1 commit any previewed adjustment into filterStack and make
                        // the adjusted image the new starting point for later adjustments.
                        workingBitmap = baseBitmap;
                        if (pendingFilter != null) {
                            filterStack.add(pendingFilter);
                            pendingFilter = null;
                        }
                        gpuImageView.setImage(workingBitmap);
                        optionsLayout.setVisibility(GONE);
                        controlTools.setVisibility(VISIBLE);
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        break;
                    case 1:
                        workingBitmap = baseBitmap;
                        if (pendingFilter != null) {
                            filterStack.add(pendingFilter);
                            pendingFilter = null;
                        }
                        gpuImageView.setImage(workingBitmap);
                        optionsLayout.setVisibility(VISIBLE);
                        controlTools.setVisibility(GONE);
                        showAdjustPanel();
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        break;
                    case 2:
                        // Tabs 2 and 3 pause the video before swapping in their panel.
                        pausePlayback();
                        optionsLayout.setVisibility(VISIBLE);
                        controlTools.setVisibility(GONE);
                        showFilterPanel();
                        ((RippleEditFragment) fragment).setResetVisible(true);
                        break;
                    case 3:
                        pausePlayback();
                        optionsLayout.setVisibility(VISIBLE);
                        controlTools.setVisibility(GONE);
                        showAudioTools();
                        ((RippleEditFragment) fragment).setResetVisible(false);
                        break;
                }
                // Pan, undo and redo are only offered on the mask tab, and play is hidden on the
                // adjustment tab.
                setFragmentControls(selectedTab == 0);
                ((RippleEditFragment) fragment).setPlayVisible(selectedTab != 2);
            }
        });

        // The tool strip takes mode changes through onModeChanged and starts with the current mode
        // selected.
        controlTools.setInteractive(false);
        controlTools.setOnTouchModeChangeListener(this);
        controlTools.setSelectedTouchMode(getTouchMode());
    }

    /**
     * Rebuilds the audio tab with three items: change video, add music, and a sound switch showing
     * its current state. Each item's tag holds its index, and the click handler switches on that
     * index.
     */
    private void showAudioTools() {
        if (optionsLayout != null) {
            optionsLayout.removeAllViews();
            ArrayList<UiControlTools.ToolItem> menuItems = new ArrayList<>();
            menuItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_change_video), R.drawable.ic_change_video, TouchMode.IGNORE));
            menuItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_add_music), R.drawable.ic_add_audio, TouchMode.IGNORE));
            if(audioEnabled) {
                menuItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_sound_on), R.drawable.ic_volume_on, TouchMode.IGNORE));
            }
            else
            {
                menuItems.add(new UiControlTools.ToolItem(activity.getString(R.string.string_sound_off), R.drawable.ic_volume_off, TouchMode.IGNORE));
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            int leftMargin = AppUtils.dpToPx(activity, 12);
            int topMargin = AppUtils.dpToPx(activity, 8);
            for (int i = 0; i < menuItems.size(); i++) {
                View itemView = inflater.inflate(R.layout.view_item_adjustment_filter_pro, null, false);
                layoutParams.setMargins(leftMargin, topMargin, leftMargin, topMargin);
                itemView.setLayoutParams(layoutParams);
                TextView textView = itemView.findViewById(R.id.toolTitle);
                ImageView toolImage = itemView.findViewById(R.id.toolImage);
                TextView proText = itemView.findViewById(R.id.textPro);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textView);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, proText);

                textView.setText(menuItems.get(i).title);
                textView.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
                toolImage.setImageDrawable(ContextCompat.getDrawable(activity, menuItems.get(i).iconRes));
                itemView.setId(i);
                itemView.setTag(i);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch ((int) v.getTag()) {
                            case 0:
                                pausePlayback();
                                activity.pickVideo(videoPickListener);
                                break;
                            case 1:
                                activity.pickAudio(videoPickListener);
                                break;
                            case 2:
                                // The switch updates its own label and icon in place rather than
                                // rebuilding the panel, then reapplies the volumes.
                                audioEnabled = !audioEnabled;
                                if (audioEnabled) {
                                    ((TextView) v.findViewById(R.id.toolTitle)).setText(R.string.string_sound_on);
                                    ((ImageView) v.findViewById(R.id.toolImage)).setImageResource(R.drawable.ic_volume_on);
                                } else {
                                    ((TextView) v.findViewById(R.id.toolTitle)).setText(R.string.string_sound_off);
                                    ((ImageView) v.findViewById(R.id.toolImage)).setImageResource(R.drawable.ic_volume_off);
                                }
                                updateAudioVolume();
                                break;
                        }
                    }
                });
                optionsLayout.addView(itemView);
            }
        }
    }

    /**
     * With a separate soundtrack, the video is muted and the track follows the sound switch.
     * Without one, the video's own sound follows it. Nothing happens before a video is loaded.
     */
    private void updateAudioVolume() {
        if (videoPlayer != null) {
            if (audioPlayer == null) {
                if (audioEnabled) {
                    videoPlayer.setVolume(1, 1);
                } else {
                    videoPlayer.setVolume(0, 0);
                }
            } else {
                videoPlayer.setVolume(0, 0);
                if (audioEnabled) {
                    audioPlayer.setVolume(1, 1);
                } else {
                    audioPlayer.setVolume(0, 0);
                }
            }
        }
    }

    /**
     * Shows the adjustment list. The slider reports through onSliderChanged and is set to the
     * stored value of the selected adjustment.
     */
    private void showFilterPanel() {
        if (optionsLayout != null) {
            optionsLayout.removeAllViews();
            filterView = new BlendFilterView2(activity, fragment,true);
            filterView.setFilterList(FilterCreater.createAdjustmentFilters(activity));
            filterView.setOnFilterClickListener(this);
            filterView.setOnProgressUpdateListener(this);
            filterView.setSelectedFilter(colorFilterType);
            optionsLayout.addView(filterView.getPopulatedView());
            syncSliderProgress();
        }
    }

    /**
     * Shows the blend-mode list with the opacity seek bar, which reports to onProgressChanged,
     * restored to its last position.
     */
    private void showAdjustPanel() {
        if (optionsLayout != null) {
            optionsLayout.removeAllViews();
            filterView = new BlendFilterView2(activity, fragment,false);
            filterView.setSeekBarProgress(opacityProgress);
            filterView.setFilterList(FilterCreater.createDefaultBlendFilters(activity));
            filterView.setOnFilterClickListener(this);
            filterView.setOnSeekbarChangedListener(this);
            filterView.setSelectedFilter(blendFilterType);
            optionsLayout.addView(filterView.getPopulatedView());
        }
    }

    private void setFragmentControls(boolean grid) {
        ((RippleEditFragment) fragment).setPanVisible(grid);
        ((RippleEditFragment) fragment).setRedoVisible(grid);
        ((RippleEditFragment) fragment).setUndoVisible(grid);
    }

    private void pickMedia() {
        activity.pickVideo(videoPickListener);
    }

    @Override
    public void onApply() {
        super.onApply();
        stopPlayback();
        if (!TextUtils.isEmpty(this.videoPath) && this.videoPath.contains("Temp_PhotoMotion_")) {
            try {
                File file = new File(this.videoPath);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (workingBitmap != null && !workingBitmap.isRecycled()) {
            workingBitmap.recycle();
        }
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
        }
        if (maskFilter != null) {
            maskFilter.release();
        }
        if (maskMat != null) {
            maskMat.release();
        }
        if (rgbMat != null) {
            rgbMat.release();
        }
        if (colorMat != null) {
            colorMat.release();
        }
    }

    @Override
    public void onComplete() {
        PanelAnimator.hidePanel(fragment);
    }

    /**
     * Used while the image is dragged or pinched: recompute the transform, push it to the filter
     * and redraw the ring.
     */
    private void refreshRender() {
        computeTransform();
        applyFilterChain(false);
        invalidate();
    }

    /**
     * Derives the shader transform and the ring position from the committed and live transform
     * values. With zoomFactor 1 and no rotation, the rotated point equals videoOffset plus the
     * drag. For example, a 640-wide bitmap with videoOffset (140, -140) gives metaRect (0.21875,
     * -0.21875), since both coordinates are divided by the width. At a quarter turn, the offset
     * relative to the centre swaps axes, with the new Y negated.
     */
    private void computeTransform() {
        scaleX = baseScaleX * zoomFactor;
        scaleY = baseScaleY * zoomFactor;
        inverseScaleX = 1 / scaleX;
        inverseScaleY = 1 / scaleY;

        float deltaX = translateX + panDeltaX;
        float deltaY = translateY + panDeltaY;
        PointF offsetPoint = new PointF(videoOffset.x + deltaX, videoOffset.y + deltaY);
        PointF centerPoint = new PointF(imageCenter.x + deltaX, imageCenter.y + deltaY);

        // The viewport offsets are converted to pixels by half the view size. The Y offset is
        // subtracted because view coordinates grow downward.
        float bboxX = offsetX + ((viewport.computeOffsetX() * viewWidth) / 2);
        float bboxY = offsetY - ((viewport.computeOffsetY() * viewHeight) / 2);

        float bboxRight = bboxX + displayWidth / 2;
        float bboxBottom = bboxY + displayHeight / 2;

        // At pinchScale 1 this reduces to bboxX + centre.x / widthRatio, the image centre
        // converted from bitmap to view pixels.
        drawingRect.x = bboxRight + (bboxX - bboxRight) * pinchScale + (centerPoint.x * pinchScale) / widthRatio;
        drawingRect.y = bboxBottom + (bboxY - bboxBottom) * pinchScale + (centerPoint.y * pinchScale) / heightRatio;

        // rotate the video offset around the image center and scale it by the zoom
        float relativeX = offsetPoint.x - centerPoint.x;
        float relativeY = offsetPoint.y - centerPoint.y;
        double angle = -(rotation + rotateAngle);

        float rotatedX = (float) Math.cos(angle) * relativeX * zoomFactor + (float) Math.sin(angle) * relativeY * zoomFactor;
        float rotatedY = -relativeX * (float) Math.sin(angle) * zoomFactor + relativeY * (float) Math.cos(angle) * zoomFactor;

        rotatedX = rotatedX + centerPoint.x;
        rotatedY = rotatedY + centerPoint.y;

        metaRect = new PointF(rotatedX / workingBitmap.getWidth(), rotatedY / workingBitmap.getWidth());
    }

    public ImageFilter getGpuFilter() {
        return gpuFilter;
    }

    private void applyFilterChain(boolean refresh) {
        // In pan mode only the transform values are updated. Other modes, or an explicit refresh,
        // reset the filter and set the mask again.
        if (refresh || mode != TouchMode.TOUCH_PAN) {
            gpuFilter.reset();
            gpuFilter.setMaskBitmap(maskBitmap);
        }
        gpuFilter.setAspectRatio(aspectRatio);
        gpuFilter.setInverseScaleX(inverseScaleX);
        gpuFilter.setInverseScaleY(inverseScaleY);
        gpuFilter.setScaleX(scaleX);
        gpuFilter.setScaleY(scaleY);
        // Includes the live pinch rotation so the image turns during the gesture.
        gpuFilter.setRotation(rotation + rotateAngle);
        gpuFilter.setOpacity(blendOpacity);
        gpuFilter.setShaderCenter(metaRect);
        gpuImageView.requestRender();
    }

    private void restoreBrushMode() {
        // Back from zoom into a manual mode, the radius slider is shown again; the blend panel is
        // always rebuilt.
        if (mode == TouchMode.MANUAL_ERASE_MODE || mode == TouchMode.MANUAL_SELECT_MODE) {
            ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
            ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
        }
        showAdjustPanel();
    }

    @Override
    public void onValue(int value) {
        brushRadiusProgress = value;
        int radius;
        if (value == 0) {
            radius = 1;
        } else if (value == 100) {
            radius = 20;
        } else {
            radius = (int) Math.ceil(value * 20f / 100);
        }
        if (brushRadius != radius) {
            setBrushRadius(radius);
        }
    }

    @Override
    public void onCount(int value) {
        edgeStrengthProgress = value;
        int radius;
        if (value == 0) {
            radius = 1;
        } else if (value == 100) {
            radius = 20;
        } else {
            radius = (int) Math.ceil(value * 20f / 100);
        }
        if (edgeStrength != radius) {
            setEdgeStrength(radius);
        }
    }

    @Override
    public void toggleZoom() {
        super.toggleZoom();
        // Entering zoom shows the ring, restores the brush controls and redraws; leaving zoom goes
        // back to the last mask mode.
        if (isZoom()) {
            mode = TouchMode.TOUCH_ZOOM;
            enableRing();
            restoreBrushMode();
            refreshRender();
        } else {
            mode = blendMode;
        }
    }

    //blend mode related
    private void switchToBlendMode() {
        mode = blendMode;
        if (gpuFilter instanceof VideoGpuFilter) {
            int textureId = gpuFilter.getTextureId();
            SurfaceTexture surfaceTexture = gpuFilter.getSurfaceTexture();
            if (blendFilterType == null) blendFilterType = FilterCreater.FilterType.BLEND_NORMAL;
            gpuFilter = (FilterPreset) createGpuFilter(blendFilterType);


            gpuFilter.setSurfaceTexture(surfaceTexture);
            gpuFilter.setTextureId(textureId);
            applyFilterParams();
            gpuImageView.setFilter(gpuFilter);
            invalidate();
        }
        ((RippleEditFragment) fragment).setPanSelected(mode == TouchMode.TOUCH_PAN);
    }

    @Override
    public boolean hasOverlay() {
        int textureId = gpuFilter.getTextureId();
        SurfaceTexture surfaceTexture = gpuFilter.getSurfaceTexture();
        if (mode == TouchMode.TOUCH_PAN) {
            if (blendFilterType == null) blendFilterType = FilterCreater.FilterType.BLEND_NORMAL;
            gpuFilter = (FilterPreset) createGpuFilter(blendFilterType);


            gpuFilter.setSurfaceTexture(surfaceTexture);
            gpuFilter.setTextureId(textureId);
            applyFilterParams();
            gpuImageView.setFilter(gpuFilter);
            mode = blendMode;
            controlTools.restoreZoomSelection();
            controlTools.setSelectedTouchMode(mode);
        } else {
            blendMode = mode;
            mode = TouchMode.TOUCH_PAN;
            gpuFilter = new VideoGpuFilter();
            gpuFilter.setSurfaceTexture(surfaceTexture);
            gpuFilter.setTextureId(textureId);
            applyFilterParams();
            gpuImageView.setFilter(gpuFilter);
            controlTools.clearSelection();
        }
        invalidate();
        return mode == TouchMode.TOUCH_PAN;
    }

    /**
     * Pushes all state into a newly installed filter, including the mask and overlay bitmaps. It
     * uses only the committed rotation, so callers use it when no pinch is in progress.
     */
    public void applyFilterParams() {
        gpuFilter.setMaskBitmap(maskBitmap);
        gpuFilter.setOverlayBitmap(overlayBitmap);
        gpuFilter.setAspectRatio(aspectRatio);
        gpuFilter.setInverseScaleX(inverseScaleX);
        gpuFilter.setInverseScaleY(inverseScaleY);
        gpuFilter.setScaleX(scaleX);
        gpuFilter.setScaleY(scaleY);
        gpuFilter.setRotation(rotation);

        gpuFilter.setShaderCenter(metaRect);
        gpuFilter.setOpacity(blendOpacity);
    }

    public int getEdgeStrengthProgress() {
        return edgeStrengthProgress;
    }

    public int getBrushRadiusProgress() {
        return brushRadiusProgress;
    }

    /**
     * Starts a new editing session for the video at path: magic erase mode, a fresh filter, normal
     * blend, no stored adjustments, first tab. When the filter reports its video texture, the
     * image is fitted to the frame and a MediaPlayer is created on a Surface over that texture.
     * The filter is installed on the GPU view right away.
     */
    public void loadVideo(String path) {
        if (TextUtils.isEmpty(path)) return;
        mode = TouchMode.TOUCH_MAGIC_ERASE;
        controlTools.setSelectedTouchMode(mode);

        gpuFilter = new FilterPreset();
        blendFilterType = FilterCreater.FilterType.BLEND_NORMAL;
        filterStack = new ArrayList<>();
        if (controlButtons != null) {
            controlButtons.setSelectedIndex(0);
        }
        gpuFilter.prepareVideo(activity, path, new BlendPass.FrameListener() {
            @Override
            public void onTextureReady(SurfaceTexture videoTexture) {
                // Each decoded frame then reaches onFrameAvailable, which requests a render.
                videoTexture.setOnFrameAvailableListener(BlendFilterView.this);
                fitImageToView(gpuFilter.getFrameWidth(), gpuFilter.getFrameHeight());
                try {
                    // The previous player and Surface are released before a new pair is built, so
                    // only one player writes to the texture.
                    if (videoPlayer != null) {
                        videoPlayer.stop();
                        videoPlayer.release();
                    }
                    if (videoSurface != null) {
                        videoSurface.release();
                        videoSurface = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    videoPlayer = new MediaPlayer();
                    Surface surface = new Surface(videoTexture);
                    videoSurface = surface;
                    videoPlayer.setSurface(surface);
                    videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    videoPlayer.setDataSource(activity, Uri.parse(path), null);
                    videoPlayer.setLooping(false);
                    videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // The player starts, the toolbar is updated, and playback is paused
                            // 500 ms later. The video therefore ends up paused with frames already
                            // delivered to the texture.
                            gpuImageView.setRenderEnabled(true);
                            videoPlayer.start();
                            ((RippleEditFragment) fragment).updateActionBarIcons(true);
                            ((RippleEditFragment) fragment).setPlayVisible(true);
                            ((RippleEditFragment) fragment).setPanVisible(true);
                            ((RippleEditFragment) fragment).updatePlayIcon(isPlaying);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pausePlayback();
                                }
                            }, 500);
                        }
                    });
                    videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (isPlaying)
                                videoPlayer.start();
                        }
                    });
                    // The soundtrack is prepared alongside the video so both players exist before
                    // playback is toggled.
                    if (audioUri != null)
                        prepareAudio();
                    videoPlayer.prepareAsync();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showErrorResource(R.string.generic_error);
                        }
                    });
                }
            }
        });
        gpuImageView.setFilter(gpuFilter);
    }

    /**
     * Fits the image to a new video frame and resets zoom, offset and rotation. A landscape frame
     * sets zoomFactor to bitmap height over frame height; otherwise it uses bitmap width over
     * frame width. For example, a 640x360 bitmap on a 1920x1080 frame gives baseScale (3, 1.6875)
     * and zoom 1/3. The effective scale is then (1, 0.5625), matching the aspect ratio 360/640.
     */
    private void fitImageToView(int videoWidth, int videoHeight) {
        if (workingBitmap != null) {
            float canvasWidth = videoWidth;
            float canvasHeight = videoHeight;
            scaleX = canvasWidth / workingBitmap.getWidth();
            scaleY = canvasHeight / workingBitmap.getWidth();
            baseScaleX = scaleX;
            baseScaleY = scaleY;
            inverseScaleX = 1 / baseScaleX;
            inverseScaleY = 1 / baseScaleY;
            zoomFactor = 1;
            translateX = 0;
            translateY = 0;
            rotation = 0;
            // The filter's frame rotation in degrees becomes the starting rotation in radians. Any
            // other value leaves 0.
            if (gpuFilter.getRotation() == 90) {
                rotation = (float) Math.PI / 2;
            } else if (gpuFilter.getRotation() == 180) {
                rotation = (float) Math.PI;
            } else if (gpuFilter.getRotation() == 270) {
                rotation = (float) Math.PI * 3 / 2;
            }
            aspectRatio = (float) imageHeight / imageWidth;
            // For a 640x360 bitmap and a 360x640 frame this gives (140, -140), and metaRect
            // divides both by the width 640.
            videoOffset = new PointF((workingBitmap.getWidth() - videoWidth) / 2f, (workingBitmap.getHeight() - videoHeight) / 2f);
            imageCenter = new PointF(workingBitmap.getWidth() / 2f, workingBitmap.getHeight() / 2f);
            metaRect = new PointF(videoOffset.x / workingBitmap.getWidth(), videoOffset.y / workingBitmap.getWidth());
            if (imageHeight > imageWidth) { //portrait
                if (videoWidth > videoHeight) {
                    zoomFactor = workingBitmap.getHeight() / canvasHeight;
                } else {
                    zoomFactor = workingBitmap.getWidth() / canvasWidth;
                }
            } else {
                if (videoWidth > videoHeight) {
                    zoomFactor = workingBitmap.getHeight() / canvasHeight;
                } else {
                    zoomFactor = workingBitmap.getWidth() / canvasWidth;
                }
            }
            computeTransform();
            applyFilterParams();

            gpuImageView.requestRender();
            isImageReady = true;
        }
    }

    //video handling flow
    private void finishRecordingState() {
        gpuImageView.setRecording(false);
        isRecording = false;
        recordingPending = false;
    }

    private void initMaskPipeline() {
        // Switches the menu from the add button to the editing options, starts in pan mode with
        // zoom off, and clears undo and redo. The mask is only built while maskBitmap is null. The
        // mask filter then works on an RGB copy of the working image, starts from a mask filled
        // with 255, and uses the current radius and strength. Its mask is copied into maskMat and
        // maskBitmap.
        mode = TouchMode.TOUCH_PAN;
        isZoomEnabled = false;
        contentView.findViewById(R.id.optionLayout).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.addLayout).setVisibility(View.GONE);
        if (controlTools != null) {
            controlTools.setSelectedTouchMode(mode);
        }
        ((RippleEditFragment) fragment).setUndoSelected(false);
        ((RippleEditFragment) fragment).setRedoSelected(false);
        if (maskBitmap == null) {
            maskMat = new Mat();
            colorMat = new Mat();
            Mat sourceMat = new Mat();
            Utils.bitmapToMat(workingBitmap, sourceMat);
            rgbMat = new Mat();
            Imgproc.cvtColor(sourceMat, rgbMat, Imgproc.COLOR_RGBA2RGB);
            sourceMat.release();
            maskBitmap = Bitmap.createBitmap(workingBitmap.getWidth(), workingBitmap.getHeight(), AppUtils.getBitmapConfig(workingBitmap));

            if (maskFilter != null) {
                maskFilter = null;
            }
            if (maskFilter == null) {
                maskFilter = new EdgePreservingMaskFilter();
                maskFilter.setImage(rgbMat);
                maskFilter.fillMask(255);
                maskFilter.setEdgeAware(true);
                // The radius is sent with the square root of the view zoom, as in setBrushRadius.
                maskFilter.setBrushRadius(brushRadius, (float) Math.sqrt(pinchScale));
                maskFilter.setEdgeStrength(edgeStrength);
            }
            // The mask is one byte per pixel, with rows equal to the bitmap's height.
            maskMat.create(maskBitmap.getHeight(), maskBitmap.getWidth(), CvType.CV_8UC1);
            maskFilter.getMask(maskMat);
            colorMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, colorMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(maskMat, maskBitmap);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        gpuImageView.setRenderEnabled(true);
        gpuImageView.requestRender();
    }

    /**
     * The mask filter also receives the square root of the view zoom. For example, pinchScale 2.25
     * sends 1.5. onScaleEnd calls this with the unchanged radius just to pass the new zoom.
     */
    public void setBrushRadius(int radius) {
        brushRadius = radius;
        if (maskFilter != null) {
            maskFilter.setBrushRadius(brushRadius, (float) Math.sqrt(pinchScale));
        }
    }

    public void setEdgeStrength(int strength) {
        edgeStrength = strength;
        if (maskFilter != null) {
            maskFilter.setEdgeStrength(edgeStrength);
        }
    }

    /**
     * Reads the mask back after undo or redo and redraws. From Marshmallow the single-channel mask
     * goes straight into the bitmap; earlier versions expand it to RGBA first. Passing true resets
     * the filter so it picks up the new mask.
     */
    private void refreshMask(boolean applyNormal) {
        maskFilter.getMask(maskMat);
        if (AppUtils.isAtLeastMarshmallow())
            Utils.matToBitmap(maskMat, maskBitmap);
        else {
            colorMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, colorMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(colorMat, maskBitmap);
            colorMat.release();
        }
        applyFilterChain(applyNormal);
    }

    /**
     * Same mask-to-bitmap copy as refreshMask, without touching the filter. endMaskStroke uses it.
     */
    private void writeMaskToBitmap() {
        if (AppUtils.isAtLeastMarshmallow())
            Utils.matToBitmap(maskMat, maskBitmap);
        else {
            colorMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, colorMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(colorMat, maskBitmap);
            colorMat.release();
        }
    }

    /**
     * Maps a view touch to mask pixels through the displayed image's rectangle, ignores touches
     * outside it, and applies the current brush mode. For example, with a 1080x1500 view, a
     * 640x360 image, ratio 0.593, pinch 1 and no viewport offset, the image spans y from 446.3
     * upward. A touch at (540, 750) then maps to (320, 180), the mask centre. The new mask is then
     * pushed to the filter.
     */
    private void paintMaskAt(float touchX, float touchY) {
        float displayCenterX = cx + viewport.computeOffsetX() * (viewWidth / 2f);
        float displayCenterY = cy - viewport.computeOffsetY() * (viewHeight / 2f);
        float overlayLeft = displayCenterX - imageWidth / 2f * pinchScale / widthRatio;
        float overlayTop = displayCenterY - imageHeight / 2f * pinchScale / heightRatio;

        if (touchX < overlayLeft || touchY < overlayTop
                || touchX > displayCenterX + imageWidth / 2f * pinchScale / widthRatio
                || touchY > displayCenterY + imageHeight / 2f * pinchScale / heightRatio) {
            return; //touch outside boundaries, return
        }
        float maskX = (touchX - overlayLeft) / pinchScale * widthRatio;
        float maskY = (touchY - overlayTop) / pinchScale * heightRatio;
        switch (mode) {
            case MANUAL_ERASE_MODE:
                maskFilter.manualErase(maskX, maskY);
                break;
            case MANUAL_SELECT_MODE:
                maskFilter.manualSelect(maskX, maskY);
                break;
            case TOUCH_MAGIC_ERASE:
                maskFilter.magicErase(maskX, maskY);
                break;
            case TOUCH_MAGIC_BRUSH:
                maskFilter.magicBrush(maskX, maskY);
                break;
        }
        maskFilter.getMask(maskMat);

        if (AppUtils.isAtLeastMarshmallow())
            Utils.matToBitmap(maskMat, maskBitmap);
        else {
            colorMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, colorMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(colorMat, maskBitmap);
            colorMat.release();
        }
        // Only the mask changes here, so the filter is not reset.
        gpuFilter.setMaskBitmap(maskBitmap);
        gpuImageView.requestRender();
    }

    /**
     * Called when a second finger lands. The mask is restored through revertStroke and copied to
     * the bitmap, and the later ACTION_UP is swallowed by the isMultiTouch check, so no stroke is
     * committed.
     */
    private void endMaskStroke() {
        isTouching = false;
        if (maskFilter != null) {
            maskFilter.revertStroke(maskMat);
            writeMaskToBitmap();
        }
    }

    //touch interface
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (selectedTab != 0)
            return true;

        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                isMultiTouch = true;
                endMaskStroke();
                break;

            case MotionEvent.ACTION_UP:
                // the end of a multi-touch gesture does not edit the mask
                if (isMultiTouch) {
                    isMultiTouch = false;
                    isTouching = false;
                    return true;
                }
                break;
        }

        //gesture handling
        mScaleDetector.onTouchEvent(motionEvent);
        // Touching in pan mode shows the ring again.
        if (mode == TouchMode.TOUCH_PAN) {
            drawRing = true;
        }

        switch (motionEvent.getAction() & motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every drag below is measured from this first-finger position.
                isTouching = true;
                touchDownX = motionEvent.getX();
                touchDownY = motionEvent.getY();
                mActivePointerId = motionEvent.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isTouching = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // After a second finger lands, single-finger moves are ignored until the gesture
                // ends.
                if (!isTouching) return true;
                final int pointerIndex = motionEvent.findPointerIndex(mActivePointerId);
                if (pointerIndex == -1) {
                    break;
                }
                float x = motionEvent.getX(pointerIndex);
                float y = motionEvent.getY(pointerIndex);
                // Zoom mode and two-finger drags pan the view. The Y difference is taken from the
                // down point minus the current point, which turns the downward view axis upward
                // before it is handed to the viewport.
                if (mode == TouchMode.TOUCH_ZOOM || isMultiTouch) {
                    float difX = 1f * (x - touchDownX);
                    float difY = 1f * (touchDownY - y);
                    panX = viewport.getTextureX(difX);
                    panY = viewport.getTextureY(difY);
                    gpuImageView.setTransform(pinchScale, panX, panY);
                    gpuImageView.requestRender();
                } else if (mode == TouchMode.TOUCH_PAN) {
                    // The drag is converted to bitmap pixels. For example, 100 view pixels at
                    // pinch 1 and ratio 0.593 move the image 59.3 bitmap pixels.
                    float dx = (x - touchDownX) / pinchScale;
                    float dy = (y - touchDownY) / pinchScale;
                    panDeltaX = dx * widthRatio;
                    panDeltaY = dy * heightRatio;
                    refreshRender();
                } else { //brush
                    // Paints at the raw touch point rather than the tracked pointer's coordinates.
                    paintMaskAt(motionEvent.getX(), motionEvent.getY());
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (!isTouching) return true;
                mActivePointerId = -1;
                // A finished pan adds the live offset to the committed offset.
                if (mode == TouchMode.TOUCH_PAN) {
                    translateX += panDeltaX;
                    translateY += panDeltaY;
                    panDeltaX = 0;
                    panDeltaY = 0;
                    break;
                } else if (mode == TouchMode.TOUCH_ZOOM || isMultiTouch) {
                    viewport.setTranslation(panX, panY);
                } else {
                    // A brush stroke is only ended when a video is loaded, and the undo and redo
                    // buttons then follow the mask filter's history.
                    if (videoPlayer != null) {
                        maskFilter.endStroke();
                        ((RippleEditFragment) fragment).setRedoSelected(maskFilter.canRedo());
                        ((RippleEditFragment) fragment).setUndoSelected(maskFilter.canUndo());
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (!isTouching) return true;
                break;
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = -1;
                break;
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (selectedTab == 1) {
            opacityProgress = progress;
            blendOpacity = opacityProgress / 100f;
            applyFilterChain(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    //select overlay + update filter
    public ImageFilter createGpuFilter(FilterCreater.FilterType filterType) {
        blendFilterType = filterType;
        switch (filterType) {
            case BLEND_NORMAL:
            default:
                return new FilterPreset();
            case BLEND_MULTIPLY:
                return new MultiplyBlendFilter();
            case BLEND_SCREEN:
                return new ScreenBlendFilter();
            case BLEND_OVERLAY:
                return new OverlayBlendFilter();
            case BLEND_SOFTLIGHT:
                return new SoftLightBlendFilter();
            case BLEND_HARDLIGHT:
                return new HardLightBlendFilter();
            case BLEND_DARKEN:
                return new DarkenBlendFilter();
            case BLEND_LIGHTEN:
                return new LightenBlendFilter();
            case BLEND_DODGE:
                return new DodgeBlendFilter();
            case BLEND_BURN:
                return new BurnBlendFilter();
            case BLEND_EXCLUSION:
                return new ExclusionBlendFilter();
            case BLEND_LUMINOSITY:
                return new LuminosityBlendFilter();
            case BLEND_COLOR:
                return new ColorBlendFilter();
            case BLEND_HUE:
                return new HueBlendFilter();
        }
    }

    @Override
    public void onFilter(Filters.Filter item) {
        //blendfilter
        if (selectedTab == 1) {
            int textureId = gpuFilter.getTextureId();
            SurfaceTexture surfaceTexture = gpuFilter.getSurfaceTexture();
            gpuFilter = (FilterPreset) createGpuFilter(item.getType());
            gpuFilter.setSurfaceTexture(surfaceTexture);
            gpuFilter.setTextureId(textureId);
            applyFilterParams();
            gpuImageView.setFilter(gpuFilter);
        } else if (selectedTab == 2) {
            //primary adjustments
            colorFilterType = item.getType();
            syncSliderProgress();
            workingBitmap = baseBitmap;
            if (pendingFilter != null) {
                filterStack.add(pendingFilter);
                pendingFilter = null;
            }
            gpuImageView.setImage(workingBitmap);
        }
    }

    @Override
    public void onHide() {
        if (maskFilter.canUndo()) {
            maskFilter.undo();
            ((RippleEditFragment) fragment).setUndoSelected(maskFilter.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(maskFilter.canRedo());
            if (!maskFilter.canUndo()) {
                maskFilter.fillMask(255);
            }
            refreshMask(true);
        }
    }

    @Override
    public void onShow() {
        if (maskFilter.canRedo()) {
            maskFilter.redo();
            ((RippleEditFragment) fragment).setUndoSelected(maskFilter.canUndo());
            ((RippleEditFragment) fragment).setRedoSelected(maskFilter.canRedo());
            refreshMask(true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isImageReady) {
            return;
        }
        if (mode == TouchMode.TOUCH_PAN && drawRing) {
            canvas.drawCircle(drawingRect.x, drawingRect.y, viewWidth / 50, fillPaint);
            canvas.drawCircle(drawingRect.x, drawingRect.y, viewWidth / 50 + strokeWidth / 2, strokePaint);
        }
    }

    /**
     * In pan mode a pinch moves, turns and scales the image over the video. In the other modes it
     * zooms the view between 1 and 3.
     */
    private class ScaleGestureHandler extends ScaleDetector.DefaultScaleListener implements ScaleDetector.ScaleListener {
        private float lastFocusX, lastFocusY;
        private Vector2D previousFocus = new Vector2D();
        private Vector2D currentFocus = new Vector2D();

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleDetector detector) {
            // Focus point and focus vector at the start are the reference for every later event in
            // the gesture.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            previousFocus.set(detector.getVectorX(), detector.getVectorY());
            return true;
        }

        @Override
        public boolean onScale(ScaleDetector detector) {
            if (mode == TouchMode.TOUCH_PAN) {
                currentFocus.set(detector.getVectorX(), detector.getVectorY());
                // Angle from the starting focus vector to the current one; applied live and
                // committed in onScaleEnd.
                rotateAngle = Vector2D.angleBetween(previousFocus, currentFocus);

                // The focus movement since the start becomes a drag, converted to bitmap pixels
                // like a one-finger pan.
                float dx = (detector.getFocusX() - lastFocusX) / pinchScale;
                float dy = (detector.getFocusY() - lastFocusY) / pinchScale;
                panDeltaX = dx * widthRatio;
                panDeltaY = dy * heightRatio;
                // Each event multiplies the image zoom by the detector's scale factor.
                zoomFactor = zoomFactor * detector.getScaleFactor();
            } else {
                // View zoom under 3 is applied right away. Reaching 3 holds it at 3 and only
                // updates the viewport, not the GPU view.
                pinchScale = pinchScale * detector.getScaleFactor();
                if (pinchScale < 3) {
                    viewport.setScale(pinchScale);
                    gpuImageView.setTransform(pinchScale, viewport.getOffsetX(), viewport.getOffsetY());
                    gpuImageView.requestRender();
                } else {
                    pinchScale = 3;
                }
                viewport.setScale(pinchScale);
            }
            // Only pan mode redraws here, and only once a video exists.
            if (videoPlayer != null && mode == TouchMode.TOUCH_PAN) {
                refreshRender();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleDetector detector) {
            super.onScaleEnd(detector);
            // Commits the live rotation and offset and zeroes them so the next gesture starts
            // clean.
            if (mode == TouchMode.TOUCH_PAN) {
                rotation = rotation + rotateAngle;
                translateX = translateX + panDeltaX;
                translateY = translateY + panDeltaY;
                rotateAngle = 0f;
                panDeltaX = 0f;
                panDeltaY = 0f;
            } else {
                // A view zoom below 1 snaps back to 1 with the viewport reset. The brush is then
                // updated for the new zoom.
                if (pinchScale < 1) {
                    pinchScale = 1f;
                    viewport.reset();
                }
                gpuImageView.setTransform(pinchScale, viewport.getOffsetX(), viewport.getOffsetY());
                setBrushRadius(brushRadius);
                gpuImageView.requestRender();
            }
        }
    }

    @Override
    public TouchMode getTouchMode() {
        return mode;
    }

    @Override
    public TouchMode getDefaultTouchMode() {
        return blendMode;
    }

    @Override
    public boolean handleBack() {
        if (!TextUtils.isEmpty(videoPath)) {
            ((RippleEditFragment) fragment).showUnsavedChangesDialog();
        } else {
            AdManager.getInstance().scheduleInterstitial();
            activity.finish();
        }
        return true;
    }

    @Override
    public void onSaveState() {
        if (TextUtils.isEmpty(videoPath)) return;
        super.onSaveState();
        showPostDialog();
    }

    /**
     * Returns false and shows the minutes left when the last successful upload was under 5 minutes
     * ago. The long division yields whole minutes: 3.5 minutes counts as 3 and the message says 2.
     * With no stored time the default 0 makes the elapsed time large, so it returns true.
     */
    public boolean checkUploadCooldown() {
        long timestamp = AppSettings.getLong(MainApplication.getInstance(), "last_upload_timestamp", 0);
        long elapsedTime = System.currentTimeMillis() - timestamp;
        float elapsedMinutesRatio = elapsedTime / (60 * 1000);
        float cooldown = 5;
        if (elapsedMinutesRatio < cooldown) {
            activity.showErrorMessage(String.format(MainApplication.getInstance().getString(R.string.upload_failure_time_msg), (int) (cooldown - elapsedMinutesRatio)));
            return false;
        }
        return true;
    }

    public void showPostDialog() {
        // Posting needs a network. Without a current competition, a dialog lets the user choose
        // one and add a tag; with one, the user only confirms, and the tag is empty.
        if (AppUtils.isNetworkConnected()) {
            AnalyticsManager.getInstance().trackEvent("Motion", "Post Story", "Click Action");
            final Competition competition = MainApplication.getInstance().getCompetition();
            if (competition == null) {
                competitionDialog = new UploadDialog(activity, new UploadDialog.UploadCallback() {
                    @Override
                    public void onSubmit(Competition competition, String competitionTag) {
                        submitCompetitionPost(competition, competitionTag);
                    }
                });
                competitionDialog.show();
            } else {
                // Confirm the submission to the current competition
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);
                dialogBuilder.setMessage(activity.getString(R.string.submit_video_for_review));
                dialogBuilder.setPositiveButton(activity.getString(R.string.submit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitCompetitionPost(competition, "");
                    }
                });
                dialogBuilder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        } else {
            activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
        }
    }

    private void submitCompetitionPost(Competition competition, String tag) {
        // Inside the cooldown nothing is stored. Otherwise the competition is kept for the export,
        // the user must log in, and the export size is capped by pixel count. For example,
        // 1280x720 gives sqrt(921600 / 421600) ≈ 1.478, so 865 becomes 864 and 486 stays. A factor
        // under 1 is raised to 1, so 640x360 stays.
        if (checkUploadCooldown()) {
            competitionTag = tag;
            selectedCompetition = competition;
            AnalyticsManager.getInstance().trackEvent("Motion", "Post Story - Competition", competition.getTitle());
            activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                @Override
                public void onUserInfo(UserInfo userInfo) {
                    float factor = (float) Math.sqrt((float) (imageWidth * imageHeight) / 421600);
                    factor = factor > 1f ? factor : 1f;
                    outputWidth = (int) (imageWidth / factor);
                    outputHeight = (int) (imageHeight / factor);
                    if (outputWidth % 2 != 0) {
                        outputWidth = outputWidth - 1;
                    }
                    if (outputHeight % 2 != 0) {
                        outputHeight = outputHeight - 1;
                    }
                    startExport();
                }
            }, Constants.LoginIntentType.MOTION_POST_STORY);
        }
    }

    @Override
    public void onDeactivated() {
        if (TextUtils.isEmpty(videoPath)) return;
        if (uploadDialog != null && uploadDialog.isShowing() && activity.isActivityActive()) {
            uploadDialog.dismiss();
        }
        uploadDialog = new SaveShareBottomSheet(activity, sourceBitmap.getWidth(), sourceBitmap.getHeight(), this);
        if (activity.isActivityActive())
            uploadDialog.show();
    }

    @Override
    public void onVideoExport(VideoGPUImageView videoGPUImageView, int l, int p, int width, int height, boolean includeAudio) {
        if (width % 2 != 0) {
            width = width - 1;
        }
        if (height % 2 != 0) {
            height = height - 1;
        }
        outputWidth = width;
        outputHeight = height;
        startExport();
        if (uploadDialog != null && uploadDialog.isShowing() && activity.isActivityActive()) {
            uploadDialog.dismiss();
        }
    }

    @Override
    public boolean canSwitchTool() {
        if (videoPlayer != null) {
            if (isPlaying) {
                if (videoPlayer.isPlaying())
                    videoPlayer.pause();
                if (isAudioPlaying())
                    audioPlayer.pause();
            } else {
                gpuImageView.setRenderEnabled(true);
                if (!videoPlayer.isPlaying()) {
                    switchToBlendMode();
                    videoPlayer.start();
                }
                if (isAudioPaused())
                    audioPlayer.start();
            }
        }
        isPlaying = !isPlaying;
        return isPlaying;
    }

    private boolean isAudioPlaying() {
        // Both helpers need the track uri and its player; with no separate track they return
        // false.
        return hasAudio() && audioPlayer.isPlaying();
    }

    private boolean isAudioPaused() {
        return hasAudio() && !audioPlayer.isPlaying();
    }

    private boolean hasAudio() {
        return audioUri != null && audioPlayer != null;
    }

    @Override
    public void onGifExport(VideoGPUImageView videoGPUImageView, int l, boolean includeAudio) {

    }


    public void pausePlayback() {
        // Pauses both players and updates the play icon. Stopped players are left as they are.
        isPlaying = false;
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying())
                videoPlayer.pause();
            if (isAudioPlaying())
                audioPlayer.pause();
        }
        ((RippleEditFragment) fragment).updatePlayIcon(isPlaying);
    }

    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public String getScreenName() {
        return "Motion";
    }

    public void stopPlayback() {
        // Stops and releases both players. The fields still hold them afterwards, so this belongs
        // at the end of the session, as in onApply.
        try {
            isPlaying = false;
            if (videoPlayer != null) {
                if (videoPlayer.isPlaying())
                    videoPlayer.stop();
                if (isAudioPlaying())
                    audioPlayer.stop();
                videoPlayer.release();
                if (audioPlayer != null) {
                    audioPlayer.release();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startExport() {
        // Pauses playback and prepares the export frame; the GPU view then calls
        // onRecordingStarted. When the export is larger than the working image, the frame is
        // rebuilt from the full-size source with the stored adjustments replayed in one filter
        // group. Otherwise the working image is stretched to the export size.
        pausePlayback();
        recordingPending = true;
        isRecording = false;
        if (imageWidth < outputWidth || imageHeight < outputHeight) {
            // upscaled output: rebuild the frame from the source image and reapply the adjustments
            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, outputWidth, outputHeight, false);
            if (filterStack != null && filterStack.size() > 0) {
                Bitmap processed = bitmap;
                // The filters run in the order they were committed; null entries are skipped.
                VideoFilterGroup group = new VideoFilterGroup();
                for (ImageFilter imageFilter : filterStack) {
                    if (imageFilter != null)
                        group.addFilter(imageFilter);
                }
                recordingBitmap = BitmapRenderer.getInstance().processBitmap(group, processed);
                bitmap.recycle();
                gpuImageView.setImage(workingBitmap);
            } else {
                recordingBitmap = bitmap;
            }
            gpuImageView.setRecorderListener(this);
            gpuImageView.setRecording(true);
            gpuImageView.requestRender();
            return;
        }
        recordingBitmap = Bitmap.createScaledBitmap(workingBitmap, outputWidth, outputHeight, false);
        gpuImageView.setRecorderListener(this);
        gpuImageView.setRecording(true);
        gpuImageView.requestRender();
    }

    @Override
    public void onSliderChanged(Enums.SliderType sliderType, int num, int value) {
        switch (colorFilterType) {
            case EXPOSURE:
                exposureProgress = value;
                applyExposure();
                break;
            case BRIGHTNESS:
                brightnessProgress = value;
                applyBrightness();
                break;
            case CONTRAST:
                contrastProgress = value;
                applyContrast();
                break;
            case SATURATION:
                saturationProgress = value;
                applySaturation();
                break;
            case GREEN:
                greenProgress = value;
                applyColorCurves();
                break;
            case RED:
                redProgress = value;
                applyColorCurves();
                break;
            case BLUE:
                blueProgress = value;
                applyColorCurves();
                break;
            case WARMTH:
                warmthProgress = value;
                applyWhiteBalance();
                break;
            case GAMMA:
                gammaProgress = value;
                applyGamma();
                break;
            case TINT:
                tintProgress = value;
                applyWhiteBalance();
                break;
            case HUE:
                hueProgress = value;
                applyHue();
                break;
            default:
                break;
        }
    }

    /**
     * Puts the stored value of the selected adjustment back on the slider. It needs filterView, so
     * it runs only after a panel exists. An adjustment not listed shows 0.
     */
    private void syncSliderProgress() {
        TwoWaySlider slider = filterView.getTwoWaySlider();
        int progress = 0;
        switch (colorFilterType) {
            case EXPOSURE:
                progress = exposureProgress;
                break;
            case BRIGHTNESS:
                progress = brightnessProgress;
                break;
            case CONTRAST:
                progress = contrastProgress;
                break;
            case SATURATION:
                progress = saturationProgress;
                break;
            case GREEN:
                progress = greenProgress;
                break;
            case RED:
                progress = redProgress;
                break;
            case BLUE:
                progress = blueProgress;
                break;
            case WARMTH:
                progress = warmthProgress;
                break;
            case GAMMA:
                progress = gammaProgress;
                break;
            case TINT:
                progress = tintProgress;
                break;
            case HUE:
                progress = hueProgress;
                break;
        }
        slider.setProgress(progress);
    }

    /**
     * Slider percent as a fraction: 100 gives 1.0 and -100 gives -1.0.
     */
    private float getExposure() {
        return toFraction(exposureProgress);
    }

    /**
     * Lower values cut contrast half as fast as higher values raise it. -100 gives 0.5, 0 gives 1,
     * and 100 gives 2.
     */
    private float getContrast() {
        adjustValue = toFraction(contrastProgress);
        adjustValue = adjustValue < 0 ? 1 + adjustValue * 0.5f : 1 + adjustValue;
        return adjustValue;
    }

    /**
     * Passed to the hue filter as the raw slider value, not divided by 100.
     */
    public float getHue() {
        return hueProgress;
    }

    /**
     * At most half a unit either way: ±100 gives ±0.5.
     */
    private float getBrightness() {
        adjustValue = toFraction(brightnessProgress);
        adjustValue = 0.5f * adjustValue;
        return adjustValue;
    }

    /**
     * Centres gamma at 1: 50 gives 1.5, -50 gives 0.5, and -100 gives 0.
     */
    private float getGamma() {
        adjustValue = toFraction(gammaProgress);
        adjustValue = adjustValue > 0f ? 1 + adjustValue : 1 - Math.abs(adjustValue);
        return adjustValue;
    }

    private float getR() {
        return toFraction(redProgress);
    }

    private float getG() {
        return toFraction(greenProgress);
    }

    private float getB() {
        return toFraction(blueProgress);
    }

    /**
     * Equals 1 + progress / 100: -100 gives 0, 0 gives 1, and 100 gives 2.
     */
    private float getSat() {
        return (100f + saturationProgress) * 2 / 200;
    }

    /**
     * Temperature around 5000, with 1000 per full step down and 2000 per full step up. -100 gives
     * 4000 and 100 gives 7000.
     */
    private float getTemperatureVal() {
        float normalized = warmthProgress / 100f;
        if (normalized < 0) {
            return 5000 + normalized * 1000;
        } else {
            return 5000 + normalized * 2000;
        }
    }

    /**
     * Scales the slider to ±200 tint.
     */
    private float getTintVal() {
        return (tintProgress / 100f) * 200f;
    }

    /**
     * 0 gives 1 and 100 gives 2.
     */
    private float getGrayScaleVal() {
        return 1 + (grayscaleLevel / 100f);
    }

    /**
     * A positive value moves the midpoint up-left and a negative value moves it down-right, both
     * along the 45-degree diagonal. For example, with alpha 0.3 and red at 1 the point is about
     * (0.288, 0.712). At 0 it stays at (0.5, 0.5), a straight curve.
     */
    private void buildCurves() {
        // each curve keeps (0,0) and (1,1) and moves its middle point off the diagonal
        float x;
        float y;

        if (getR() > 0) {
            x = 0.5f - alpha * getR() * (float) Math.cos(Math.PI / 4);
            y = 0.5f + alpha * getR() * (float) Math.sin(Math.PI / 4);
            redCurve = new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(x, y)};
        } else {
            x = 0.5f + alpha * Math.abs(getR()) * (float) Math.cos(Math.PI / 4);
            y = 0.5f - alpha * Math.abs(getR()) * (float) Math.sin(Math.PI / 4);
            redCurve = new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(x, y)};
        }
        if (getG() > 0) {
            x = 0.5f - alpha * getG() * (float) Math.cos(Math.PI / 4);
            y = 0.5f + alpha * getG() * (float) Math.sin(Math.PI / 4);
            greenCurve = new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(x, y)};
        } else {
            x = 0.5f + alpha * Math.abs(getG()) * (float) Math.cos(Math.PI / 4);
            y = 0.5f - alpha * Math.abs(getG()) * (float) Math.sin(Math.PI / 4);
            greenCurve = new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(x, y)};
        }
        if (getB() > 0) {
            x = 0.5f - alpha * getB() * (float) Math.cos(Math.PI / 4);
            y = 0.5f + alpha * getB() * (float) Math.sin(Math.PI / 4);
            blueCurve = new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(x, y)};
        } else {
            x = 0.5f + alpha * Math.abs(getB()) * (float) Math.cos(Math.PI / 4);
            y = 0.5f - alpha * Math.abs(getB()) * (float) Math.sin(Math.PI / 4);
            blueCurve = new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(x, y)};
        }
    }

    /**
     * One CurveFilter carries all three channels, so changing one colour slider rebuilds the
     * curves for all of them.
     */
    private void applyColorCurves() {
        buildCurves();
        CurveFilter curveFilter = new CurveFilter();
        curveFilter.setRedControlPoints(redCurve);
        curveFilter.setGreenControlPoints(greenCurve);
        curveFilter.setBlueControlPoints(blueCurve);
        // The filter replaces any earlier preview; it reaches filterStack only when the tab or
        // adjustment changes.
        pendingFilter = curveFilter;
        getUpdatedBitmap();
    }

    private void applyExposure() {
        ExposureFilter exposureFilter = new ExposureFilter();
        exposureFilter.setExposure(getExposure());
        pendingFilter = exposureFilter;
        getUpdatedBitmap();
    }

    private void applyBrightness() {
        BrightnessFilter brightnessFilter = new BrightnessFilter();
        brightnessFilter.setBrightness(getBrightness());
        pendingFilter = brightnessFilter;
        getUpdatedBitmap();
    }

    private void applyContrast() {
        ContrastFilter contrastFilter = new ContrastFilter();
        contrastFilter.setContrast(getContrast());
        pendingFilter = contrastFilter;
        getUpdatedBitmap();
    }

    private void applyGamma() {
        ColorBalanceFilter colorBalanceFilter = new ColorBalanceFilter();
        colorBalanceFilter.setLevels(minInput, getGamma(), maxInput, minOutput, maxOutput);
        pendingFilter = colorBalanceFilter;
        getUpdatedBitmap();
    }

    private void applyWhiteBalance() {
        WhiteBalanceFilter whiteBalanceFilter = new WhiteBalanceFilter();
        whiteBalanceFilter.setTemperature(getTemperatureVal());
        whiteBalanceFilter.setTint(getTintVal());
        pendingFilter = whiteBalanceFilter;
        getUpdatedBitmap();
    }

    private void applyHue() {
        HueSaturationFilter hueSaturationFilter = new HueSaturationFilter();
        hueSaturationFilter.setHue(getHue());
        pendingFilter = hueSaturationFilter;
        getUpdatedBitmap();
    }

    private void applySaturation() {
        HueSaturationFilter hueSaturationFilter = new HueSaturationFilter();
        hueSaturationFilter.setSaturation(getSat());
        pendingFilter = hueSaturationFilter;
        getUpdatedBitmap();
    }

    /**
     * Renders the preview from workingBitmap, not baseBitmap, so repeated slider moves for one
     * adjustment replace each other instead of stacking. Only committed adjustments carry into the
     * next one. Clearing isRenderReady lets onReset know there is something to undo.
     */
    private void getUpdatedBitmap() {
        isRenderReady = false;
        baseBitmap = BitmapRenderer.getInstance().processBitmap(pendingFilter, workingBitmap);
        gpuImageView.setImage(baseBitmap);
    }

    @Override
    public void onReset() {
        super.onReset();
        if (!isRenderReady) {
            isRenderReady = true;
            Bitmap oldWorkingBitmap = workingBitmap;
            Bitmap oldBaseBitmap = baseBitmap;
            workingBitmap = PostUploader.scaleBitmap(sourceBitmap, downscaleFactor);
            baseBitmap = workingBitmap;
            gpuImageView.setImage(baseBitmap);
            filterStack.clear();
            pendingFilter = null;
            oldWorkingBitmap.recycle();
            oldBaseBitmap.recycle();
            exposureProgress = 0;
            gammaProgress = 0;
            brightnessProgress = 0;
            contrastProgress = 0;
            warmthProgress = 0;
            tintProgress = 0;
            hueProgress = 0;
            saturationProgress = 0;
            greenProgress = 0;
            redProgress = 0;
            blueProgress = 0;
            syncSliderProgress();
        }

    }

    /**
     * Converts a slider percent to a fraction, for example 25 to 0.25.
     */
    public float toFraction(int value) {
        return value / 100f;
    }

}
