/*
 * Runs the editing screen for one tool: onCreateView reads the launch arguments, inflates a layout
 * and picks an input source in a fixed priority (a bitmap already held by the application, then an
 * image URI, then a video URI), or finishes the host activity when none is present. loadBitmap and
 * loadVideo prepare the GPU view and store the bitmap on the application, then call applyFilter,
 * which uses that stored bitmap to choose between applyPreview and applyAlternate. Both build one
 * EditToolView as activeEditor and put its panel in the sub toolbar; toolbar clicks, back presses
 * and lifecycle events are then forwarded to that editor. For the effects tool without GL, a
 * one-off encode runs first through startRecording, and its first frame resumes the normal load
 * path.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarHome;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.activities.VideoPlayerActivity;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks.CountCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.DoneCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.EmptyCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.ValueCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.managers.DeeplinkManager;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.video.QuadVertices;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImage;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.VideoEncoder;
import com.solderia.rippleeffectmaker.view.BlendFilterView;
import com.solderia.rippleeffectmaker.view.EditToolView;
import com.solderia.rippleeffectmaker.view.EffectEditorView;
import com.solderia.rippleeffectmaker.view.ImageToolView;
import com.solderia.rippleeffectmaker.view.MotionVideoView;
import com.solderia.rippleeffectmaker.view.OverlayVideoView;
import com.solderia.rippleeffectmaker.view.customviews.LockedSeekBar;
import com.solderia.rippleeffectmaker.view.customviews.SpeedBottomSheet;
import com.solderia.rippleeffectmaker.view.popups.RadiusPopup;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import java.io.File;

public class RippleEditFragment extends ToolbarFragment implements View.OnClickListener {
    private String screenName;
    private Post post;
    private ActionBarHome actionBarHome;
    private boolean draftFlag;
    private Handler mainHandler;
    private VideoGPUImageView gpuImageView;
    private Bitmap sourceBitmap;
    private EditToolView activeEditor;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView eraseButton;
    private ImageView timerButton;
    private ImageView playButton;
    private ImageView panButton;
    private ImageView resetButton;
    private ImageView layerButton;
    private LinearLayout layerContainer;
    /**
     * Tool chosen in the drawer, as a menu resource id; -1 means none, and loadBitmap and
     * loadVideo only call applyFilter when it is above -1.
     */
    private int filterId = -1;
    /**
     * Replaced by the overlay layout for the overlay and effects tools before inflation; every
     * other tool keeps this default.
     */
    private int layoutId = R.layout.fragment_home;
    private Uri imageUri = null;
    private Uri videoUri = null;
    private boolean imageEdited = false;
    private RadiusPopup popup = null;
    private SpeedBottomSheet speedPicker = null;
    /**
     * Current speed step. The speed picker only clears the ripple selection when a new value
     * differs from this one.
     */
    private int videoSpeed = 7;
    /**
     * Stays -1 until the setup encoder reports its first frame, when it takes
     * VideoEncoder.programId.
     */
    private int recorderState = -1;
    private boolean recordingStarted;
    private VideoEncoder recorder;
    /**
     * Progress bookkeeping for the configuring dialog: elapsedMs grows by progressStepMs on each
     * tick until it would pass totalDurationMs. With the defaults of 20000 and 4000 ms the dialog
     * shows 20, 40, 60, 80 and 100 percent.
     */
    private long elapsedMs = 0;
    private long totalDurationMs = 1000 * 20;
    private long progressStepMs = 1000 * 4;
    /**
     * Written on the main looper when the encoder delivers a frame; the progress loop checks it
     * before every tick and stops once it is true.
     */
    private boolean encodingFinished = false;

    /**
     * Builds the bundle that onCreateView reads back under the same keys. A null URI is left out,
     * so getParcelable returns null there and the fragment falls through to its other input
     * sources.
     */
    public static Bundle createArguments(Uri imageUri, int position) {
        Bundle args = new Bundle();
        if (imageUri != null) args.putParcelable("IMAGE_URI", imageUri);
        args.putInt("FILTER_ID", position);
        return args;
    }

    /**
     * One encoder per fragment instance; startRecording reuses it instead of creating one on each
     * callback.
     */
    public RippleEditFragment() {
        super();
        recorder = new VideoEncoder();
        recordingStarted = false;
    }

    /**
     * The overlay and effects tools share the overlay layout; every other tool uses fragment_home.
     */
    private boolean isOverlayOrEffect() {
        return filterId == R.id.drawer_overlay || filterId == R.id.drawer_fx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so the setup below runs only the first time;
        // later calls detach the cached view from its old parent and return it again, because
        // Android will not add a view that already has a parent.
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // A locked account swaps the ad container's content for a premium banner that opens
            // the pro page and records the purchase intent under this screen's category.
            if (LoginManager.getInstance().isAccountLocked()) {
                ((LightxActivity) hostActivity).getAdContainer().removeAllViews();
                View view1 = LayoutInflater.from(hostActivity).inflate(R.layout.layout_premium, null);
                view1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PurchaseManager.getInstance().trackPurchaseIntent(getScreenCategory(), "Go Pro Banner Ad");
                        ((LightxActivity) hostActivity).openProPage();
                    }
                });
                FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, ((TextView) view1.findViewById(R.id.text)));
                ((LightxActivity) hostActivity).getAdContainer().addView(view1);
            }
            // Argument keys: FILTER_ID and IMAGE_URI come from createArguments; the video URI, the
            // edited flag, the post and the draft flag come from other callers under their own
            // keys.
            Bundle arguments = getArguments();
            if (arguments != null) {
                filterId = arguments.getInt("FILTER_ID", -1);
                imageUri = (Uri) arguments.getParcelable("IMAGE_URI");
                videoUri = (Uri) arguments.getParcelable("video_url_key");
                imageEdited = arguments.getBoolean("IMAGE_EDITED", false);
                post = (Post) arguments.getSerializable("POST");
                draftFlag = arguments.getBoolean("param", false);
            }
            // Bitmap left on the application by an earlier screen; when present it wins over both
            // URIs.
            sourceBitmap = application.getSecondBitmap();
            if (isOverlayOrEffect()) layoutId = R.layout.layout_overlay;
            rootView = inflater.inflate(layoutId, null);
            gpuImageView = rootView.findViewById(R.id.gpuimage);
            contentContainer = rootView.findViewById(R.id.overlap_frame);
            layerContainer = rootView.findViewById(R.id.llLayerView);
            eraseButton = rootView.findViewById(R.id.btnErase);
            panButton = rootView.findViewById(R.id.btnPan);
            timerButton = rootView.findViewById(R.id.btnTimer);
            undoButton = rootView.findViewById(R.id.btnUndo);
            redoButton = rootView.findViewById(R.id.btnRedo);
            playButton = rootView.findViewById(R.id.btnPlay);
            resetButton = rootView.findViewById(R.id.btnReset);
            layerButton = rootView.findViewById(R.id.btnLayer);
            eraseButton.setOnClickListener(this);
            panButton.setOnClickListener(this);
            timerButton.setOnClickListener(this);
            undoButton.setOnClickListener(this);
            redoButton.setOnClickListener(this);
            playButton.setOnClickListener(this);
            resetButton.setOnClickListener(this);
            // The layer button only exists in some layouts, so it is null-checked while the other
            // buttons are not.
            if (layerButton != null) layerButton.setOnClickListener(this);
            // Effects tool without GL: the source bitmap, or else the application's third bitmap,
            // is shown as a still image with animation and rendering off. The view is then put
            // into recording mode, and its listener starts the one-time encode when the view
            // reports its EGL context.
            if (filterId == R.id.drawer_fx && !AppUtils.isGlAvailable()) {
                if (sourceBitmap != null || application.getThirdBitmap() != null) {
                    if (sourceBitmap != null) {
                        // The aspect ratio is width over height as a float, so a 1080 x 1920
                        // bitmap gives 0.5625.
                        gpuImageView.setRatio((float) sourceBitmap.getWidth() / (float) sourceBitmap.getHeight());
                        gpuImageView.setImage(sourceBitmap);

                    } else {
                        gpuImageView.setRatio((float) application.getThirdBitmap().getWidth() / (float) application.getThirdBitmap().getHeight());
                        gpuImageView.setImage(application.getThirdBitmap());
                    }
                    gpuImageView.setAnimationEnabled(false);
                    gpuImageView.setRenderEnabled(false);
                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    gpuImageView.setLayoutParams(layoutParams1);
                    getEmptyView().setVisibility(View.VISIBLE);
                    getSubToolbar().removeAllViews();
                    getSubToolbar().setVisibility(View.VISIBLE);
                    gpuImageView.requestRender();
                }
                gpuImageView.setRecording(true);
                gpuImageView.setRecorderListener(new QuadVertices.GPUImageViewListener() {
                    @Override
                    public void onRecordingStarted(EGLContext context, int textureId) {
                        startRecording(context);
                    }
                });
                gpuImageView.setFilter(new ImageFilter());

            } else if (sourceBitmap != null) {
                // Order of input sources: stored bitmap, then image URI, then video URI, which
                // skips loading and goes straight to the video editor.
                loadBitmap(sourceBitmap, imageEdited);
            } else if (imageUri != null) {
                loadVideo(imageUri);
            } else if (videoUri != null) {
                applyFilter(filterId);
            } else {
                // No input at all closes the host activity; the early return skips setting
                // screenName and the screen-view tracking below.
                hostActivity.finish();
                return rootView;
            }

            // Set only on first creation; later calls to onCreateView and getScreenCategory reuse
            // it.
            screenName = hostActivity.getResources().getString(R.string.ga_ripple);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // Runs on every onCreateView that reaches this point, including reuse of the cached root
        // view, so each return to the screen is tracked.
        AnalyticsManager.getInstance().trackScreenView(hostActivity, screenName);
        return rootView;
    }

    /**
     * Runs the one-time setup encode for the effects tool when GL is not available. The
     * recordingStarted flag makes later onRecordingStarted calls return at once, so only one encoder
     * and one progress loop are ever started per fragment. mainHandler is assigned here, and
     * scheduleProgressUpdate depends on it, so that method must not run before this one.
     */
    private void startRecording(EGLContext eglContext) {
        if (recordingStarted) return;
        recordingStarted = true;
        mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The configuring dialog stays up until the encoder's first frame hides it.
                hostActivity.showProgressWithMessage(false, hostActivity.getString(R.string.configuring));

                // When GL rendering is reported, the progress estimate stretches to 40 s in 2 s
                // steps, so each tick adds 5 percent.
                if (AppUtils.isGlRendering()) {
                    totalDurationMs = 1000 * 40;
                    progressStepMs = 1000 * 2;
                }


                // start runs on its own thread so the encoder setup does not block the UI thread.
                // The progress loop is scheduled from this thread, but it posts through
                // mainHandler, so its ticks still run on the main looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is registered before start so the first frame cannot arrive
                        // with no one listening.
                        File outputFile = AppUtils.createTempVideoFile(true);
                        recorder.setFrameListener(new VideoEncoder.FrameListener() {
                            @Override
                            public void onFrame() {
                                // onFrame is posted to the main looper because the handler changes
                                // views and reloads the editor, and Android views may only be
                                // touched on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        encodingFinished = true;
                                        hostActivity.hideProgress();
                                        recorderState = VideoEncoder.programId;
                                        // Leaving recording mode and dropping the listener keeps
                                        // the view from starting the encoder again. The load that
                                        // follows uses the same source priority as onCreateView.
                                        gpuImageView.setRecording(false);
                                        gpuImageView.setRecorderListener(null);
                                        if (sourceBitmap != null) {
                                            loadBitmap(sourceBitmap, imageEdited);
                                        } else if (imageUri != null) {
                                            loadVideo(imageUri);
                                        } else if (videoUri != null) {
                                            applyFilter(filterId);
                                        }
                                    }
                                });
                            }
                        });
                        // The EGL context received in onRecordingStarted is passed into the
                        // encoder config together with the temporary output file.
                        VideoEncoder.EncoderConfig config = new VideoEncoder.EncoderConfig(outputFile, 100, 100, 1000000, eglContext);
                        recorder.start(config);
                        scheduleProgressUpdate();
                    }
                }).start();

            }
        });
    }

    // Advances the configuring progress in fixed steps until encoding has finished.
    private void scheduleProgressUpdate() {
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace with the defaults: the first tick sets elapsed to 4000 and shows 4000 *
                // 100 / 20000 = 20; the fifth reaches 20000 and shows 100; the sixth check, 24000
                // > 20000, stops the loop. If encoding outlasts the estimate, the dialog stays at
                // 100 until hideProgress.
                if (!encodingFinished && elapsedMs + progressStepMs <= totalDurationMs) {
                    elapsedMs += progressStepMs;
                    hostActivity.resetProgress();
                    // The multiply is done in long before dividing so the percentage keeps its
                    // integer precision.
                    int progress = (int) ((elapsedMs * 100l) / totalDurationMs);
                    hostActivity.showProgressValue(progress);
                    scheduleProgressUpdate();
                }
            }
        }, progressStepMs);
    }

    /**
     * Loads the URI asynchronously through the GPU view, which hands back a bitmap. Any previous
     * image is deleted and rendering turned back on first, so the new image does not draw over
     * stale content.
     */
    private void loadVideo(Uri imageUri) {
        hostActivity.showProgress(Boolean.valueOf(true), hostActivity.getString(R.string.string_loading));
        gpuImageView.setScaleType(VideoGPUImage.ScaleType.CENTER_INSIDE);
        gpuImageView.stopPlayback();
        if (gpuImageView.getGPUImage() != null) {
            gpuImageView.getGPUImage().deleteImage();
            gpuImageView.setRenderEnabled(true);
        }
        gpuImageView.loadImage(imageUri, new VideoGPUImage.ImageLoadListener() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                // The loading dialog is hidden whether or not a bitmap arrived.
                hostActivity.hideProgress();
                if (bitmap != null) {
                    // Storing the bitmap on the application is what makes the later applyFilter
                    // take the applyPreview path. The output URI and reset counter are also set
                    // here for other screens.
                    imageEdited = false;
                    application.setSecondBitmap(bitmap);
                    application.setOutputUri(imageUri);
                    application.resetCounter();
                    gpuImageView.setFilter(new ImageFilter());
                    gpuImageView.setRatio((float) bitmap.getWidth() / (float) bitmap.getHeight());
                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    gpuImageView.setLayoutParams(layoutParams1);
                    getEmptyView().setVisibility(View.VISIBLE);
                    getSubToolbar().removeAllViews();
                    getSubToolbar().setVisibility(View.VISIBLE);
                    AdManager.getInstance().loadBanner(hostActivity, ((LightxActivity) hostActivity).getAdContainer(), getClass().getName(), "home");
                    if (filterId > -1) {
                        applyFilter(filterId);
                    }
                } else {
                    // On failure no editor is built; the user sees a toast and the URI, or the
                    // word null, is recorded in analytics.
                    Toast.makeText(hostActivity, "Invalid image url", Toast.LENGTH_SHORT).show();
                    AnalyticsManager.getInstance().trackEvent("ImageLoad", "Failure", imageUri != null ? imageUri.toString() : "null");
                }
            }
        });
    }

    /**
     * Synchronous counterpart of loadVideo for a bitmap already in memory. The undo button is
     * shown only for an edited image, and a null bitmap changes nothing but the scale type.
     */
    private void loadBitmap(Bitmap bitmap, boolean edited) {
        gpuImageView.setScaleType(VideoGPUImage.ScaleType.CENTER_INSIDE);
        if (bitmap != null) {
            setUndoVisible(edited);
            application.setSecondBitmap(bitmap);
            gpuImageView.setRatio((float) bitmap.getWidth() / (float) bitmap.getHeight());
            gpuImageView.setImage(application.getSecondBitmap());
            gpuImageView.setFilter(new ImageFilter());
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
            layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            gpuImageView.setLayoutParams(layoutParams1);
            getEmptyView().setVisibility(View.VISIBLE);
            getSubToolbar().removeAllViews();
            getSubToolbar().setVisibility(View.VISIBLE);
            AdManager.getInstance().loadBanner(hostActivity, ((LightxActivity) hostActivity).getAdContainer(), getClass().getName(), "home");
            if (filterId > -1) {
                // The tool is applied 100 ms later on the current thread's looper rather than
                // directly.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applyFilter(filterId);
                    }
                }, 100);
            }
        }
    }

    @Override
    public void loadData() {

    }

    @Override
    public void refreshData() {
        // The action bar is built once, using the filterId of that moment; later applyFilter calls
        // with another tool reuse the same bar.
        if (actionBarHome == null) {
            actionBarHome = new ActionBarHome(hostActivity, this, filterId);
            attachActionBar(actionBarHome);
        }
    }

    /**
     * Entry point for switching tools: it stores the id, tells the activity, makes sure the action
     * bar exists, then builds the editor for a still image when the application holds a bitmap,
     * and the video editor otherwise.
     */
    public void applyFilter(int id) {
        filterId = id;
        hostActivity.onIndexChanged(filterId);
        refreshData();
        if (MainApplication.getInstance().getSecondBitmap() != null) {
            applyPreview();
        } else {
            applyAlternate();
        }
    }

    /**
     * Video path: it aligns the GPU view to the bottom, turns rendering off, registers the view
     * with the application and clears any pending ad and previous content. Only when a video URI
     * is present is a MotionVideoView built for it; without one activeEditor stays null.
     */
    private void applyAlternate() {
        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) gpuImageView.getLayoutParams();
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        gpuImageView.setLayoutParams(layoutParams1);
        gpuImageView.setScaleType(VideoGPUImage.ScaleType.CENTER_INSIDE);
        getEmptyView().setVisibility(View.VISIBLE);
        getSubToolbar().removeAllViews();
        getSubToolbar().setVisibility(View.VISIBLE);
        gpuImageView.setAnimationEnabled(false);
        gpuImageView.setRenderEnabled(false);
        ((MainApplication) application).setVideoView(gpuImageView);
        AdManager.getInstance().removePending(getClass().getName());
        clearContent();
        activeEditor = null;
        if (videoUri != null) {
            gpuImageView.setAnimationEnabled(true);
            if (filterId == R.id.drawer_overlay) {
                activeEditor = new MotionVideoView(hostActivity, this);
                ((MotionVideoView) activeEditor).setVideoUri(videoUri);
            } else {
                activeEditor = new MotionVideoView(hostActivity, this);
                ((MotionVideoView) activeEditor).setVideoUri(videoUri);
            }
            setEraseVisible(false);
            setTimerVisible(false);
            setPlayVisible(false);
            setUndoVisible(false);
            setRedoVisible(false);
            // The editor receives the GPU view before its panel is shown, and its overlapping view
            // is centred 150 ms later.
            activeEditor.setGPUImageView(gpuImageView);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCenteredView(activeEditor.getOverlappingView());
                }
            }, 150);
            showEditorAndCoachmarks();
        }

    }

    /**
     * Tears down the current edit: it deletes the GL image, re-enables rendering and restores full
     * opacity. goBack runs while activeEditor is still set, so an existing editor handles the back
     * step before the reference is dropped.
     */
    public void clearLoggedInViews() {
        gpuImageView.getGPUImage().deleteImage();
        gpuImageView.setRenderEnabled(true);
        gpuImageView.setAlpha(1.0f);
        goBack();
        activeEditor = null;
    }

    /**
     * Still-image path. A missing or recycled bitmap closes the host activity at once, because
     * every editor below reads its pixels.
     */
    private void applyPreview() {
        Bitmap bitmap = application.getSecondBitmap();
        if (bitmap == null || bitmap.isRecycled()) {

            hostActivity.finish();

            return;
        }
        // Rendering is switched off and the old content and editor cleared before a new editor is
        // created, so two editors never share the GPU view.
        gpuImageView.setAnimationEnabled(false);
        gpuImageView.setRenderEnabled(false);
        ((MainApplication) application).setVideoView(gpuImageView);
        AdManager.getInstance().removePending(getClass().getName());
        clearContent();
        activeEditor = null;
        if (bitmap != null) {
            switch (filterId) {
                // Ripple is the only tool that shows the erase, timer and play buttons and fills
                // the screen with its overlay; it also gets the post and the draft flag from the
                // arguments.
                case R.id.drawer_ripple:
                    gpuImageView.setAnimationEnabled(true);
                    activeEditor = new ImageToolView(hostActivity, this);
                    setEraseVisible(true);
                    ((ImageToolView) activeEditor).setPost(post);
                    ((ImageToolView) activeEditor).setInverted(draftFlag);
                    setTimerVisible(true);
                    setPlayVisible(true);
                    activeEditor.setGPUImageView(gpuImageView);
                    activeEditor.setBitmap(bitmap);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFullScreenView(activeEditor.getOverlappingView());
                        }
                    }, 150);
                    showEditorAndCoachmarks();
                    break;
                // Effects, motion and overlay differ only in the editor class: each hides the tool
                // buttons and centres its overlay 150 ms later.
                case R.id.drawer_fx:
                    gpuImageView.setAnimationEnabled(true);
                    activeEditor = new EffectEditorView(hostActivity, this);
                    setEraseVisible(false);
                    setTimerVisible(false);
                    setPlayVisible(false);
                    setUndoVisible(false);
                    setRedoVisible(false);
                    activeEditor.setGPUImageView(gpuImageView);
                    activeEditor.setBitmap(bitmap);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCenteredView(activeEditor.getOverlappingView());
                        }
                    }, 150);
                    showEditorAndCoachmarks();
                    break;
                case R.id.drawer_motion:
                    gpuImageView.setAnimationEnabled(true);
                    activeEditor = new BlendFilterView(hostActivity, this);
                    setEraseVisible(false);
                    setTimerVisible(false);
                    setPlayVisible(false);
                    setUndoVisible(false);
                    setRedoVisible(false);
                    activeEditor.setGPUImageView(gpuImageView);
                    activeEditor.setBitmap(bitmap);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCenteredView(activeEditor.getOverlappingView());
                        }
                    }, 150);
                    showEditorAndCoachmarks();
                    break;
                case R.id.drawer_overlay:
                    gpuImageView.setAnimationEnabled(true);
                    activeEditor = new OverlayVideoView(hostActivity, this);
                    setEraseVisible(false);
                    setTimerVisible(false);
                    setPlayVisible(false);
                    setUndoVisible(false);
                    setRedoVisible(false);
                    activeEditor.setGPUImageView(gpuImageView);
                    activeEditor.setBitmap(bitmap);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCenteredView(activeEditor.getOverlappingView());
                        }
                    }, 150);
                    showEditorAndCoachmarks();
                    break;
                // An id with no editor still refreshes the toolbar, banner and coachmarks and asks
                // for one render.
                default:
                    showEditorAndCoachmarks();
                    gpuImageView.requestRender();
                    if (activeEditor != null) {
                        activeEditor.setDefaultPage(DeeplinkManager.getInstance().getUrlPath());
                    }
                    break;
            }
        } else {
            Toast.makeText(hostActivity, "Invalid image url", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Places the editor's panel in the sub toolbar, loads the edit banner and runs the coachmarks.
     */
    private void showEditorAndCoachmarks() {
        if (activeEditor != null) {
            getSubToolbar().removeAllViews();
            getSubToolbar().setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.app_default));
            getSubToolbar().addView(activeEditor.getPopulatedView());
            getSubToolbar().setVisibility(View.VISIBLE);
        }
        AdManager.getInstance().loadBanner(hostActivity, ((LightxActivity) hostActivity).getAdContainer(), getClass().getName(), "edit");
        String key = null;
        // Each tool has its own tutorial preference key.
        if (filterId == R.id.drawer_ripple) {
            key = "PREF_RIPPLE_TUTORIAL_COACHMARK";
        } else if (filterId == R.id.drawer_motion) {
            key = "PREF_MOTION_TUTORIAL_COACHMARK";
        } else if (filterId == R.id.drawer_overlay) {
            key = "PREF_OVERLAY_TUTORIAL_COACHMARK";
        } else if (filterId == R.id.drawer_fx) {
            key = "PREF_ANIMATION_TUTORIAL_COACHMARK";
        }
        // The first visit to a tool plays its tutorial and stores 1 so it is not shown again.
        // Later visits show the share coachmarks while the shared counter is 0 or 1, then
        // increment it; from 2 on nothing is shown.
        int tutoiralCounter = AppSettings.getInt(hostActivity, key, 0);
        if (tutoiralCounter == 0) {
            showTutorialVideo();
            AppSettings.putInt(hostActivity, key, 1);
        } else {
            int shareCounter = AppSettings.getInt(hostActivity, "PREF_SHARE_UPLOAD_COACHMARK", 0);
            if (shareCounter == 0) {
                hostActivity.showShareCoachmarks(actionBarHome, shareCounter);
                AppSettings.putInt(hostActivity, "PREF_SHARE_UPLOAD_COACHMARK", shareCounter + 1);
            } else if (shareCounter == 1) {
                hostActivity.showShareCoachmarks(actionBarHome, shareCounter);
                AppSettings.putInt(hostActivity, "PREF_SHARE_UPLOAD_COACHMARK", shareCounter + 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Most buttons only forward to activeEditor, and each does nothing while no editor exists.
        // The erase, pan, play and layer buttons take their highlight or icon from the boolean the
        // editor call returns.
        switch (v.getId()) {
            case R.id.btnUndo:
                if (activeEditor != null) activeEditor.onHide();
                break;
            case R.id.btnRedo:
                if (activeEditor != null) activeEditor.onShow();
                break;
            case R.id.btnErase:
                if (activeEditor != null)
                    setEraseSelected(activeEditor.hasUnsavedChanges());
                break;
            case R.id.btnPan:
                if (activeEditor != null) setPanSelected(activeEditor.hasOverlay());
                break;
            case R.id.btnReset:
                if (activeEditor != null) activeEditor.onReset();
                break;
            case R.id.btnPlay:
                if (activeEditor != null) updatePlayIcon(activeEditor.canSwitchTool());
                break;
            case R.id.btnZoom:
                if (activeEditor != null) activeEditor.toggleZoom();
                break;
            case R.id.btnTimer:
                onTimerClick();
                break;
            case R.id.btnLayer:
                if (activeEditor != null) {
                    boolean selected = activeEditor.canUndo();
                    getLayerContainer().setVisibility(selected ? View.VISIBLE : View.GONE);
                    layerButton.setBackgroundColor(ContextCompat.getColor(hostActivity, selected ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
                }
                break;
            // Cancel needs both an active editor and the application's second bitmap. It clears
            // the slider toolbar, restores rendering and the ratio from that bitmap, resets
            // toolbar colours, tells the editor the result is false, and then clearLoggedInViews
            // backs out and drops the editor.
            case R.id.btnCancel:
                getBottomToolbar().removeAllViews();
                gpuImageView.setAnimationEnabled(true);
                gpuImageView.getGPUImage().deleteImage();
                gpuImageView.setRenderEnabled(true);
                gpuImageView.setRatio((float) MainApplication.getInstance().getSecondBitmap().getWidth() / (float) MainApplication.getInstance().getSecondBitmap().getHeight());
                onRetry();
                activeEditor.notifyCallback(false, null);
                clearLoggedInViews();
                gpuImageView.requestRender();
                break;
        }
    }

    public void setLayerPanelVisible(boolean b) {
        getLayerContainer().setVisibility(b ? View.VISIBLE : View.GONE);
        setLayerVisible(b);
        layerButton.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.icon_bg_selected));
    }

    /**
     * true shows the pause icon, false the play icon; the button is looked up again from rootView.
     */
    public void updatePlayIcon(boolean isPlaying) {
        ImageView playBtn = rootView.findViewById(R.id.btnPlay);
        if (isPlaying) {
            playBtn.setImageResource(R.drawable.ic_pause_24px);
        } else {
            playBtn.setImageResource(R.drawable.ic_play_24px);
        }
    }

    public void onTimerClick() {
        showSpeedPicker();
    }

    /**
     * With no editor active, back goes to the activity.
     */
    @Override
    public void goBack() {
        if (activeEditor != null) activeEditor.handleBack(); else super.goBack();
    }

    /**
     * Clears the stored edit-status flag, deactivates the editor and, for the ripple editor,
     * undoes the last step and resets the play icon.
     */
    public void clearEditStatus() {
        AppSettings.putBoolean(hostActivity, "PREFF_EDIT_STATUS", false);
        if (activeEditor != null) activeEditor.onDeactivated();
        resetPlayback();
    }

    public void showTutorialVideo() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int resourceId = -1;
                String title = null;
                String videoUrl = null;
                if (filterId == R.id.drawer_ripple) {
                    resourceId = R.raw.ripple_tutorial;
                    title = hostActivity.getString(R.string.string_ripple);
                    videoUrl = "T9amb5EMxOk";
                } else if (filterId == R.id.drawer_motion) {
                    resourceId = R.raw.motion_tutorial;
                    title = hostActivity.getString(R.string.string_motion);
                    videoUrl = "jIiV59G68Es";
                } else if (filterId == R.id.drawer_overlay) {
                    resourceId = R.raw.overlay_tutorial;
                    title = hostActivity.getString(R.string.string_blend_overlay);
                    videoUrl = "r0WYY8EQGV0";
                } else if (filterId == R.id.drawer_fx) {
                    resourceId = R.raw.effects_tutorial;
                    title = hostActivity.getString(R.string.string_animations);
                    videoUrl = "d6tuJLG5T6Y";
                }
                if (resourceId != -1) {
                    Intent intent = new Intent(hostActivity, VideoPlayerActivity.class);
                    intent.putExtra("video_url_key", "android.resource://" + hostActivity.getPackageName() + "/" + resourceId);
                    intent.putExtra("full_video_url_key", videoUrl);
                    intent.putExtra("title", title);
                    hostActivity.startActivity(intent);
                }
            }
        }, 250);
    }

    public void setUndoVisible(boolean b) {
        if (b) {
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.GONE);
        }
    }

    public void setRedoVisible(boolean b) {
        if (b) {
            redoButton.setVisibility(View.VISIBLE);
        } else {
            redoButton.setVisibility(View.GONE);
        }
    }

    public void setPlayVisible(boolean b) {
        playButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setResetVisible(boolean b) {
        resetButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Selecting also forces the button visible, so it shows even if setUndoVisible hid it earlier.
     */
    public void setUndoSelected(boolean b) {
        if (undoButton != null) {
            undoButton.setVisibility(View.VISIBLE);
            undoButton.setBackgroundColor(ContextCompat.getColor(hostActivity, b ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
        }
    }

    public void setRedoSelected(boolean b) {
        if (redoButton != null) {
            redoButton.setVisibility(View.VISIBLE);
            redoButton.setBackgroundColor(ContextCompat.getColor(hostActivity, b ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
        }
    }

    public void setEraseVisible(boolean b) {
        if (eraseButton != null) {
            eraseButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    public void setEraseSelected(boolean b) {
        if (eraseButton != null) {
            eraseButton.setBackgroundColor(ContextCompat.getColor(hostActivity, b ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
        }
    }

    public void setPanVisible(boolean b) {
        if (panButton != null) {
            panButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    public void setLayerVisible(boolean b) {
        if (layerButton != null) {
            layerButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    public void setPanSelected(boolean b) {
        if (panButton != null) {
            panButton.setBackgroundColor(ContextCompat.getColor(hostActivity, b ? R.color.icon_bg_selected : R.color.icon_bg_unselected));
        }
    }

    public void setTimerVisible(boolean b) {
        if (timerButton != null) {
            timerButton.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The editor applies its state when the view is destroyed; because rootView is cached, the
     * same editor may still be used when the view returns.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (activeEditor != null) activeEditor.onApply();
    }

    /**
     * Seeds the activity's brush preview with the current value, updates it live while the bar is
     * dragged and hides it on release. The callback receives only the final value, and the done
     * action hides the panel. The popup is attached to the alt toolbar and animated in only when
     * fromMenu is true.
     */
    public void showRadiusSeekBar(final ValueCallback callback, int value, boolean fromMenu) {
        getAltToolbar().removeAllViews();
        ((LightxActivity) hostActivity).setBrushRadius(value);
        RadiusPopup radiusPopup = new RadiusPopup(hostActivity, RippleEditFragment.this);
        radiusPopup.setup(hostActivity.getResources().getString(R.string.string_collage_radius),
                value,
                new LockedSeekBar.OnSeekChangeListener() {
                    @Override
                    public void onStartTrackingTouch(LockedSeekBar seekBar) {
                        ((LightxActivity) hostActivity).showBrushProgress();
                    }

                    @Override
                    public void onValueChanged(LockedSeekBar seekBar, Number progress) {
                        ((LightxActivity) hostActivity).setBrushRadius(progress.intValue());
                    }

                    @Override
                    public void onStopTrackingTouch(LockedSeekBar seekBar) {
                        ((LightxActivity) hostActivity).hideBrushProgress();
                    }
                },
                new LockedSeekBar.OnSeekCommitListener() {
                    @Override
                    public void onFinalValue(LockedSeekBar seekBar, Number progress) {
                        if (callback != null) callback.onValue(progress.intValue());
                        ((LightxActivity) hostActivity).hideBrushProgress();
                    }
                },
                new DoneCallback() {
                    @Override
                    public void onComplete() {
                        PanelAnimator.hideToolbarPanel(RippleEditFragment.this);
                    }
                });
        if (fromMenu) {
            View popupRootView = radiusPopup.createView(100);
            if (popupRootView != null) {
                getAltToolbar().removeAllViews();
                getAltToolbar().addView(popupRootView);
                PanelAnimator.showToolbarPanel(this);
            }
        }
    }

    /**
     * Same flow as the radius bar, but titled strength and reporting the final value through a
     * CountCallback. It drives the same brush preview.
     */
    public void showStrengthSeekBar(final CountCallback callback, int value, boolean fromMenu) {
        getAltToolbar().removeAllViews();
        ((LightxActivity) hostActivity).setBrushRadius(value);
        RadiusPopup radiusPopup = new RadiusPopup(hostActivity, RippleEditFragment.this);
        radiusPopup.setup(hostActivity.getResources().getString(R.string.string_strength), value,
                new LockedSeekBar.OnSeekChangeListener() {
                    @Override
                    public void onStartTrackingTouch(LockedSeekBar seekBar) {
                        ((LightxActivity) hostActivity).showBrushProgress();
                    }

                    @Override
                    public void onValueChanged(LockedSeekBar seekBar, Number progress) {
                        ((LightxActivity) hostActivity).setBrushRadius(progress.intValue());
                    }

                    @Override
                    public void onStopTrackingTouch(LockedSeekBar seekBar) {
                        ((LightxActivity) hostActivity).hideBrushProgress();
                    }
                },
                new LockedSeekBar.OnSeekCommitListener() {
                    @Override
                    public void onFinalValue(LockedSeekBar seekBar, Number progress) {
                        if (callback != null) callback.onCount(progress.intValue());
                        ((LightxActivity) hostActivity).hideBrushProgress();
                    }
                },
                new DoneCallback() {
                    @Override
                    public void onComplete() {
                        PanelAnimator.hideToolbarPanel(RippleEditFragment.this);
                    }
                });
        if (fromMenu) {
            View popupRootView = radiusPopup.createView(100);
            if (popupRootView != null) {
                getAltToolbar().removeAllViews();
                getAltToolbar().addView(popupRootView);
                PanelAnimator.showToolbarPanel(this);
            }
        }
    }

    public int getVideoSpeed() {
        return videoSpeed;
    }

    public void setVideoSpeed(int videoSpeed) {
        this.videoSpeed = videoSpeed;
    }

    /**
     * The speed sheet is created once and reused. A changed speed is stored and clears the ripple
     * editor's selection; reaching the pro limit offers the pro page in a dialog.
     */
    private void showSpeedPicker() {
        if (speedPicker == null) {
            speedPicker = new SpeedBottomSheet(hostActivity);
            speedPicker.setListener(new SpeedBottomSheet.SpeedListener() {
                @Override
                public void onSpeedChanged(int speed) {
                    if (videoSpeed != speed) {
                        videoSpeed = speed;
                        if (activeEditor instanceof ImageToolView) ((ImageToolView) activeEditor).clearSelection();
                    }
                }

                @Override
                public void onProLimitReached() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.CustomDialogTheme);
                    builder.setTitle(getString(R.string.want_faster_video_speed));
                    builder.setMessage(getString(R.string.go_premium_speed_text));

                    builder.setPositiveButton(getString(R.string.go_pro_text), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseManager.getInstance().trackPurchaseIntent("Ripple", "Speed - Popup");
                            ((LightxActivity) hostActivity).openProPage();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        // The current speed is pushed to the sheet only when it is not already showing.
        if (speedPicker != null && !speedPicker.isShowing()) speedPicker.setSpeed(videoSpeed);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the editor's pause is forwarded; no resume counterpart exists here.
        if (activeEditor != null) activeEditor.onPause();
    }

    @Override
    public String getScreenCategory() {
        return screenName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result for this request goes back only when no
        // editor is active.
        if (requestCode == 1005) {
            if (resultCode == Activity.RESULT_OK) {
                // For a successful sticker pick the extras are read with fallbacks of position 0
                // and opacity -1, and the blend mode only when the intent carries extras.
                Sticker sticker = (Sticker) data.getSerializableExtra("SELECTED_STICKER");
                int zindex = data.getIntExtra("SELECTED_STICKER_POSITION", 0);
                Stickers category = (Stickers) data.getSerializableExtra("SELECTED_PARENT_STICKER");
                int opacity = data.getIntExtra("SELECTED_STICKER_OPACITY", -1);
                FilterCreater.FilterType blendmode = null;
                if (data.getExtras() != null) {
                    blendmode = (FilterCreater.FilterType) data.getExtras().getSerializable("SELECTED_STICKER_BLENDMODE");
                }
            } else if (activeEditor == null) {
                super.goBack();
            }
        }

        // Runs for every request code, after the sticker handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * placeholderLayout is set by onLayoutAttached, so before that this does nothing.
     */
    public void setEdgeStrengthVisible(boolean b) {
        if (placeholderLayout == null) return;
        if (placeholderLayout.findViewById(R.id.btnEdgeStrength) != null) {
            placeholderLayout.findViewById(R.id.btnEdgeStrength).setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    public EditToolView getActiveEditor() {
        return activeEditor;
    }

    /**
     * The confirm button schedules an interstitial and closes the host activity; cancel only
     * dismisses.
     */
    public void showUnsavedChangesDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.CustomDialogTheme);
        builder.setMessage(getString(R.string.unsaved_changes_cutout_warning));

        builder.setPositiveButton(getString(R.string.got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AdManager.getInstance().scheduleInterstitial();
                hostActivity.finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces the top toolbar's content with the given layout and keeps it so
     * setEdgeStrengthVisible can find its buttons later.
     */
    @Override
    public void onLayoutAttached(LinearLayout layout) {
        getToolbar().removeAllViews();
        getToolbar().addView(layout);
        getToolbar().setVisibility(View.VISIBLE);
        placeholderLayout = layout;
    }

    /**
     * The toolbar getters all cast the host to LightxActivity: the sub toolbar is its bottom
     * toolbar, the bottom toolbar its slider toolbar, and the alt toolbar its second slider.
     */
    @Override
    public Toolbar getToolbar() {
        return ((LightxActivity) hostActivity).getToolbar();
    }

    @Override
    public Toolbar getSubToolbar() {
        return ((LightxActivity) hostActivity).getBottomToolbar();
    }

    @Override
    public Toolbar getBottomToolbar() {
        return ((LightxActivity) hostActivity).getBottomSliderToolbar();
    }

    @Override
    public Toolbar getAltToolbar() {
        return ((LightxActivity) hostActivity).getBottomSlider2Toolbar();
    }

    /**
     * Restores the default background on both slider toolbars; each is null-checked.
     */
    public void onRetry() {
        if (getBottomToolbar() != null) {
            getBottomToolbar().setBackgroundColor(hostActivity.getResources().getColor(R.color.app_default));
        }
        if (getAltToolbar() != null) {
            getAltToolbar().setBackgroundColor(hostActivity.getResources().getColor(R.color.app_default));
        }
    }

    public View getEmptyView() {
        return ((LightxActivity) hostActivity).getDummyView();
    }

    /**
     * Requires an active editor: it saves the editor's state and then resets ripple playback.
     */
    public void commitEditorChanges() {
        activeEditor.onSaveState();
        resetPlayback();
    }

    /**
     * Requires refreshData to have built the action bar first.
     */
    public void updateActionBarIcons(boolean isEmpty) {
        actionBarHome.updateActionIcons(isEmpty);
    }

    /**
     * Only the ripple editor has playback: it undoes the last step and shows the play icon again.
     */
    private void resetPlayback() {
        if (activeEditor != null && activeEditor instanceof ImageToolView) {
            ((ImageToolView) activeEditor).undoLast();
            if (playButton != null) playButton.setImageResource(R.drawable.ic_play_24px);
        }
    }

    /**
     * Requires an active editor. Saved work exits straight away with an interstitial. Otherwise a
     * dialog offers a draft save for the ripple editor, which closes only when the editor fires
     * its callback. The negative button discards and exits, and the positive button, labelled
     * cancel, keeps the screen open.
     */
    public void confirmExit() {
        if (activeEditor.isSaved()) {
            AdManager.getInstance().scheduleInterstitial();
            hostActivity.finish();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style.CustomDialogTheme);
            builder.setMessage(hostActivity.getString(R.string.unsaved_changes_cutout_warning));
            if (activeEditor instanceof ImageToolView) {
                builder.setNeutralButton(hostActivity.getString(R.string.save_draft), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hostActivity.showDefaultProgress(true);
                        ((ImageToolView) activeEditor).setCallback(new EmptyCallback() {
                            @Override
                            public void onTap() {
                                hostActivity.hideProgress();
                                AdManager.getInstance().scheduleInterstitial();
                                hostActivity.finish();
                            }
                        });
                    }
                });
            }
            builder.setNegativeButton(hostActivity.getString(R.string.okay), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AdManager.getInstance().scheduleInterstitial();
                    hostActivity.finish();
                }
            });

            builder.setPositiveButton(hostActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onRefresh2() {
        resetPlayback();
    }

    public int getFilterId() {
        return filterId;
    }

    /**
     * Ripple only: playback is reset before the save, and the progress dialog stays until the
     * editor's callback fires.
     */
    public void saveDraft() {
        if (activeEditor != null && activeEditor instanceof ImageToolView) {
            resetPlayback();
            hostActivity.showDefaultProgress(true);
            ((ImageToolView) activeEditor).setCallback(new EmptyCallback() {
                @Override
                public void onTap() {
                    hostActivity.hideProgress();
                }
            });
        }
    }

    public LinearLayout getLayerContainer() {
        return layerContainer;
    }

    @Override
    public void setFragmentVisible(boolean b) {
        super.setFragmentVisible(b);
    }

    @Override
    public void setOverlayVisible(boolean isEmpty) {
        // After the base class updates the overlay, the editor is told the new state.
        super.setOverlayVisible(isEmpty);
        if (activeEditor != null) activeEditor.onSelectedChanged(isEmpty);
    }
}
