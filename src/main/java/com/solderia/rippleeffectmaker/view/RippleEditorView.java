package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.belnetec.jni.OpenCVMotionFilter;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.PostUploader;
import com.solderia.rippleeffectmaker.managers.RippleSessionManager;
import com.solderia.rippleeffectmaker.managers.RippleVideoRenderer;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostResponse;
import com.solderia.rippleeffectmaker.models.RippleSpot;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.egl.EglCore;
import com.solderia.rippleeffectmaker.opengl.egl.EglWindowSurface;
import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;
import com.solderia.rippleeffectmaker.opengl.video.QuadVertices;
import com.solderia.rippleeffectmaker.opengl.video.VideoEncoderCore;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;

import org.opencv.core.Point;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * The ripple tool: over the photo the user draws motion arrows (where the picture flows) and
 * anchors (what holds still); OpenCVMotionFilter turns them into a looping warp that
 * RippleSessionManager plays on the GL view. Loop type (continuous, bounce, reverse) and speed
 * (the fragment's, 11 - speed seconds per loop) shape the animation. It saves drafts
 * (StoryzHelper), exports video or GIF (ExportDialog, RippleVideoRenderer) and posts
 * (UploadDialog, PostUploader). ImageToolView forwards the editor hooks here; this view itself is
 * the overlay that draws the points and takes the touches.
 */
public class RippleEditorView extends View implements UiControlTools.OnTouchModeChangeListener, ExportDialog.ExportListener {
    private static final int FPS = 30;
    private static final int BITRATE = 4000000;
    private static final int STATUS_OK = 2000;

    private final AppBaseActivity activity;
    private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint anchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final ArrayList<RippleSpot> spots = new ArrayList<>();
    private final ArrayList<Step> undoSteps = new ArrayList<>();
    private final ArrayList<Step> redoSteps = new ArrayList<>();
    private Bitmap bitmap;
    private VideoGPUImageView gpuImageView;
    private Post post;
    /** What a touch does now; toolMode is the drawing tool to come back to after zoom or erase. */
    private TouchMode touchMode = TouchMode.TOUCH_MOTION_SEQUENCE;
    private TouchMode toolMode = TouchMode.TOUCH_MOTION_SEQUENCE;
    /** 0 continuous, 1 bounce, 2 reverse (RippleVideoRenderer's animation modes). */
    private int rippleType = 0;
    private boolean playing;
    private boolean saved = true;
    private boolean shareOnLoad;
    private Step stroke;
    private float startX, startY, lastX, lastY;
    private View menuView;
    private ExportDialog exportDialog;
    private UploadDialog uploadDialog;

    public RippleEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (AppBaseActivity) context;
        density = context.getResources().getDisplayMetrics().density;
        arrowPaint.setColor(ContextCompat.getColor(context, R.color.ripple_motion_arrow));
        arrowPaint.setStrokeWidth(3 * density);
        arrowPaint.setStrokeCap(Paint.Cap.ROUND);
        anchorPaint.setColor(ContextCompat.getColor(context, R.color.ripple_anchor_point));
    }

    /** One undoable edit: the spots a stroke added or removed. */
    private static final class Step {
        final ArrayList<RippleSpot> added = new ArrayList<>();
        final ArrayList<RippleSpot> removed = new ArrayList<>();
    }

    /** The tool bar: tabs for motion arrows, anchors and the loop type, each with its tools. */
    public View createMenuView() {
        if (menuView != null) return menuView;
        menuView = LayoutInflater.from(activity).inflate(R.layout.view_ripple_menu, null, false);
        final View[] tabs = {menuView.findViewById(R.id.tabMotion), menuView.findViewById(R.id.tabStabilize), menuView.findViewById(R.id.tabType)};
        final UiControlTools[] tools = {menuView.findViewById(R.id.motionTools), menuView.findViewById(R.id.stabilizeTools), menuView.findViewById(R.id.typeTools)};
        final TouchMode[] defaults = {TouchMode.TOUCH_MOTION_SEQUENCE, TouchMode.TOUCH_STABILIZE_POINT, null};
        for (int i = 0; i < tabs.length; i++) {
            final int tab = i;
            tools[i].setOnTouchModeChangeListener(this);
            tabs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < tabs.length; j++) {
                        tabs[j].setSelected(j == tab);
                        tools[j].setVisibility(j == tab ? VISIBLE : GONE);
                    }
                    if (defaults[tab] != null) tools[tab].setSelectedTouchMode(defaults[tab]);
                }
            });
        }
        tabs[0].setSelected(true);
        tools[0].setSelectedTouchMode(TouchMode.TOUCH_MOTION_SEQUENCE);
        tools[2].setSelectedTouchMode(typeMode(rippleType));
        return menuView;
    }

    /** The overlay laid over the GL view. */
    public View createMotionView() {
        return this;
    }

    public void setGpuImageView(VideoGPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public void loadImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (post != null) restorePost();
        invalidate();
        if (shareOnLoad) {
            shareOnLoad = false;
            post(new Runnable() {
                @Override
                public void run() {
                    shareIfReady();
                }
            });
        }
    }

    /** A post or draft being edited: its points come back on the photo. */
    public void setPost(Post post) {
        this.post = post;
        if (post != null && bitmap != null) restorePost();
    }

    /** Opens the export as soon as the photo is loaded (saving a post from the feed). */
    public void setShareOnLoad(boolean shareOnLoad) {
        this.shareOnLoad = shareOnLoad;
    }

    private void restorePost() {
        Post.Metadata metadata = post.getMetadata();
        if (metadata == null) return;
        float scale = 1f;
        try {
            if (post.getWidth() > 0) scale = bitmap.getWidth() / post.getWidth();
        } catch (RuntimeException e) {
            // no stored size: the points are in this bitmap's pixels
        }
        spots.clear();
        undoSteps.clear();
        redoSteps.clear();
        ArrayList<Point> from = parsePoints(metadata.getDynamicInitialPoints(), scale);
        ArrayList<Point> to = parsePoints(metadata.getDynamicFinalPoints(), scale);
        for (int i = 0; i < Math.min(from.size(), to.size()); i++) spots.add(new RippleSpot(from.get(i), to.get(i), false));
        for (Point anchor : parsePoints(metadata.getStaticPoints(), scale)) spots.add(new RippleSpot(anchor, anchor, true));
        rippleType = metadata.getRippleType();
        saved = true;
        invalidate();
    }

    /** "x,y|x,y" as written by PostUploader. */
    static ArrayList<Point> parsePoints(String value, float scale) {
        ArrayList<Point> points = new ArrayList<>();
        if (TextUtils.isEmpty(value)) return points;
        for (String pair : value.split("\\|")) {
            String[] xy = pair.split(",");
            if (xy.length == 2) points.add(new Point(Double.parseDouble(xy[0]) * scale, Double.parseDouble(xy[1]) * scale));
        }
        return points;
    }

    @Override
    public void onModeChanged(TouchMode mode, boolean isNormal) {
        if (mode == TouchMode.CONTINUOUS || mode == TouchMode.BOUNCE || mode == TouchMode.REVERSE) {
            int type = mode == TouchMode.CONTINUOUS ? 0 : mode == TouchMode.BOUNCE ? 1 : 2;
            if (type != rippleType) {
                rippleType = type;
                saved = false;
                if (playing) restartPreview();
            }
            return;
        }
        touchMode = mode;
        if (mode != TouchMode.TOUCH_ZOOM) toolMode = mode;
        RippleEditFragment fragment = fragment();
        if (fragment != null) fragment.setEraseSelected(false);
    }

    private static TouchMode typeMode(int type) {
        return type == 1 ? TouchMode.BOUNCE : type == 2 ? TouchMode.REVERSE : TouchMode.CONTINUOUS;
    }

    /** The erase button: touches remove points until it is pressed again. Returns whether erasing. */
    public boolean toggleRemovePoints() {
        touchMode = touchMode == TouchMode.TOUCH_REMOVE_POINTS ? toolMode : TouchMode.TOUCH_REMOVE_POINTS;
        return touchMode == TouchMode.TOUCH_REMOVE_POINTS;
    }

    /** After the zoom toggle: true goes back to the drawing tool, false leaves touches to the zoom. */
    public void restoreToolMode(boolean restore) {
        touchMode = restore ? toolMode : TouchMode.TOUCH_ZOOM;
    }

    /** Where the photo is shown in this view's coordinates (fitted inside the GL view). */
    private RectF imageRect() {
        if (bitmap == null) return null;
        float left = 0, top = 0, width = getWidth(), height = getHeight();
        if (gpuImageView != null && gpuImageView.getWidth() > 0) {
            int[] gl = new int[2], own = new int[2];
            gpuImageView.getLocationOnScreen(gl);
            getLocationOnScreen(own);
            left = gl[0] - own[0];
            top = gl[1] - own[1];
            width = gpuImageView.getWidth();
            height = gpuImageView.getHeight();
        }
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        return new RectF(left + (width - w) / 2, top + (height - h) / 2, left + (width + w) / 2, top + (height + h) / 2);
    }

    private Point toImage(float x, float y, RectF rect) {
        float scale = bitmap.getWidth() / rect.width();
        double ix = Math.max(0, Math.min(bitmap.getWidth(), (x - rect.left) * scale));
        double iy = Math.max(0, Math.min(bitmap.getHeight(), (y - rect.top) * scale));
        return new Point(ix, iy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = imageRect();
        if (rect == null || rect.width() <= 0) return;
        float scale = rect.width() / bitmap.getWidth();
        float head = 8 * density;
        for (RippleSpot spot : spots) {
            float x1 = rect.left + (float) spot.getFinalPoint().x * scale, y1 = rect.top + (float) spot.getFinalPoint().y * scale;
            if (spot.isStatic()) {
                canvas.drawCircle(x1, y1, 6 * density, anchorPaint);
                continue;
            }
            float x0 = rect.left + (float) spot.getInitialPoint().x * scale, y0 = rect.top + (float) spot.getInitialPoint().y * scale;
            canvas.drawLine(x0, y0, x1, y1, arrowPaint);
            double angle = Math.atan2(y1 - y0, x1 - x0);
            canvas.drawLine(x1, y1, x1 - head * (float) Math.cos(angle - 0.5), y1 - head * (float) Math.sin(angle - 0.5), arrowPaint);
            canvas.drawLine(x1, y1, x1 - head * (float) Math.cos(angle + 0.5), y1 - head * (float) Math.sin(angle + 0.5), arrowPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || touchMode == TouchMode.TOUCH_ZOOM || touchMode == TouchMode.IGNORE) return false;
        RectF rect = imageRect();
        if (rect == null || rect.width() <= 0) return false;
        float x = event.getX(), y = event.getY();
        float step = 28 * density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopRecording();
                stroke = new Step();
                startX = lastX = x;
                startY = lastY = y;
                if (touchMode == TouchMode.TOUCH_REMOVE_POINTS) removeNear(x, y, rect);
                else if (isAnchorMode()) addSpot(toImage(x, y, rect), toImage(x, y, rect), true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (stroke == null) return false;
                if (touchMode == TouchMode.TOUCH_REMOVE_POINTS) {
                    removeNear(x, y, rect);
                } else if (Math.hypot(x - lastX, y - lastY) >= step) {
                    if (touchMode == TouchMode.TOUCH_MOTION_SEQUENCE) {
                        addSpot(toImage(lastX, lastY, rect), toImage(x, y, rect), false);
                    } else if (touchMode == TouchMode.TOUCH_STABILIZE_SEQUENCE) {
                        addSpot(toImage(x, y, rect), toImage(x, y, rect), true);
                    }
                    if (touchMode != TouchMode.TOUCH_MOTION_POINT) {
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (stroke == null) return false;
                float fromX = touchMode == TouchMode.TOUCH_MOTION_POINT ? startX : lastX;
                float fromY = touchMode == TouchMode.TOUCH_MOTION_POINT ? startY : lastY;
                boolean motion = touchMode == TouchMode.TOUCH_MOTION_POINT || touchMode == TouchMode.TOUCH_MOTION_SEQUENCE;
                if (motion && Math.hypot(x - fromX, y - fromY) >= 12 * density) {
                    addSpot(toImage(fromX, fromY, rect), toImage(x, y, rect), false);
                }
                commitStroke();
                break;
            case MotionEvent.ACTION_CANCEL:
                commitStroke();
                break;
        }
        invalidate();
        return true;
    }

    private boolean isAnchorMode() {
        return touchMode == TouchMode.TOUCH_STABILIZE_POINT || touchMode == TouchMode.TOUCH_STABILIZE_SEQUENCE;
    }

    private void addSpot(Point from, Point to, boolean isStatic) {
        RippleSpot spot = new RippleSpot(from, to, isStatic);
        spots.add(spot);
        stroke.added.add(spot);
    }

    private void removeNear(float x, float y, RectF rect) {
        float radius = 24 * density;
        float scale = rect.width() / bitmap.getWidth();
        for (int i = spots.size() - 1; i >= 0; i--) {
            Point p = spots.get(i).getFinalPoint();
            if (Math.hypot(rect.left + p.x * scale - x, rect.top + p.y * scale - y) <= radius) {
                stroke.removed.add(spots.remove(i));
            }
        }
    }

    private void commitStroke() {
        if (stroke != null && (!stroke.added.isEmpty() || !stroke.removed.isEmpty())) {
            undoSteps.add(stroke);
            redoSteps.clear();
            onEdited();
        }
        stroke = null;
    }

    private void onEdited() {
        saved = false;
        RippleEditFragment fragment = fragment();
        if (fragment != null) {
            fragment.setUndoVisible(!undoSteps.isEmpty());
            fragment.setRedoVisible(!redoSteps.isEmpty());
        }
        invalidate();
    }

    /** Undoes the last stroke; callback (may be null) runs afterwards. */
    public void undo(Callbacks.EmptyCallback callback) {
        if (!undoSteps.isEmpty()) {
            stopRecording();
            Step step = undoSteps.remove(undoSteps.size() - 1);
            spots.removeAll(step.added);
            spots.addAll(step.removed);
            redoSteps.add(step);
            onEdited();
        }
        if (callback != null) callback.onTap();
    }

    public void redo() {
        if (redoSteps.isEmpty()) return;
        stopRecording();
        Step step = redoSteps.remove(redoSteps.size() - 1);
        spots.removeAll(step.removed);
        spots.addAll(step.added);
        undoSteps.add(step);
        onEdited();
    }

    public boolean hasStrokePoints() {
        return !spots.isEmpty();
    }

    public boolean isSaved() {
        return saved;
    }

    /** Whether there is a motion arrow to play or export; tells the user to add one when not. */
    private boolean requireMotion() {
        for (RippleSpot spot : spots) if (!spot.isStatic()) return true;
        Toast.makeText(activity, R.string.add_motion_first, Toast.LENGTH_SHORT).show();
        return false;
    }

    private RippleEditFragment fragment() {
        Object fragment = activity.getCurrentFragment();
        return fragment instanceof RippleEditFragment ? (RippleEditFragment) fragment : null;
    }

    private int videoSpeed() {
        RippleEditFragment fragment = fragment();
        return fragment != null ? fragment.getVideoSpeed() : 7;
    }

    /** Frames per loop: the fragment's speed 1..10 gives 10..1 seconds. */
    private int frameLength() {
        return (11 - videoSpeed()) * FPS;
    }

    private Post.Metadata buildMetadata() {
        return PostUploader.getInstance().buildMetadata(bitmap, spots, frameLength(), rippleType, 1);
    }

    /** The play button: starts or stops the preview and returns whether it plays. */
    public boolean toggleRecording() {
        if (playing) {
            stopRecording();
            return false;
        }
        if (!requireMotion()) return false;
        startPreview();
        return true;
    }

    private void startPreview() {
        OpenCVMotionFilter filter = new OpenCVMotionFilter();
        filter.setMetadata(buildMetadata());
        RippleSessionManager.getInstance().startMotion(bitmap, bitmap, gpuImageView, filter);
        playing = true;
    }

    private void restartPreview() {
        stopRecording();
        startPreview();
    }

    /** Stops the preview and shows the still photo again. */
    public void stopRecording() {
        if (!playing) return;
        playing = false;
        RippleSessionManager.getInstance().stopIfIdle();
        if (gpuImageView != null && bitmap != null) {
            gpuImageView.setImage(bitmap);
            gpuImageView.setFilter(new ImageFilter());
            gpuImageView.requestRender();
        }
    }

    /** The speed changed: a running preview picks up the new loop length. */
    public void updateMotionDuration() {
        if (playing) restartPreview();
    }

    public void releaseResources() {
        stopRecording();
        if (exportDialog != null && exportDialog.isShowing()) exportDialog.dismiss();
        if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();
    }

    /** Saves the photo and points as a draft (replacing the draft being edited). */
    public void saveDraft(final Callbacks.EmptyCallback callback) {
        if (bitmap == null) {
            if (callback != null) callback.onTap();
            return;
        }
        final Post replaced = post != null && post.getPostId() == null ? post : null;
        PostUploader.getInstance().sendRipplePost(bitmap, bitmap, spots, StoryzHelper.UploadType.draft, frameLength(), rippleType,
                new Callbacks.EmptyCallback() {
                    @Override
                    public void onTap() {
                        saved = true;
                        if (replaced != null) {
                            StoryzHelper.getInstance().savePostAsync(replaced, null);
                            post = null;
                        }
                        if (callback != null) callback.onTap();
                    }
                });
    }

    /** The save button: the export options (video or GIF) once there is motion to export. */
    public void shareIfReady() {
        if (bitmap == null) return;
        if (!requireMotion()) return;
        stopRecording();
        exportDialog = new ExportDialog(activity, this, videoSpeed(), bitmap);
        exportDialog.show();
    }

    /** One loop of delay seconds is rendered; SaveShareActivity repeats it. */
    @Override
    public void onVideoExport(final VideoGPUImageView previewImage, int delay, final int repeats, int width, int height, boolean isShareClicked) {
        final PostUploader.ProcessedImages images = PostUploader.getInstance().prepareImages(bitmap, bitmap, buildMetadata(), width * height, 1f);
        final int videoWidth = images.getBitmap().getWidth() & ~1;
        final int videoHeight = images.getBitmap().getHeight() & ~1;
        final File file = AppUtils.createTempVideoFile(true);
        final RippleVideoRenderer renderer = new RippleVideoRenderer();
        final FrameRecorder recorder = new FrameRecorder(renderer, file, videoWidth, videoHeight);
        previewImage.setRatio((float) videoWidth / videoHeight);
        previewImage.setImage(images.getBitmap());
        previewImage.setRecorderListener(recorder);
        previewImage.setRecording(true);
        startExport();
        renderer.startVideoExport(images.getBitmap(), images.getMat(), previewImage, images.getFilter(), delay * 1000L,
                new ExportProgress() {
                    @Override
                    public void onStringValue(String value) {
                        final boolean ok = recorder.finish();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                previewImage.setRecording(false);
                                previewImage.setRecorderListener(null);
                                onExportDone(ok ? file : null, videoWidth, videoHeight, repeats);
                            }
                        });
                    }
                }, frameLength());
    }

    /** quality 4, 3, 2 (standard, medium, high): the higher, the larger the frames and the more of them. */
    @Override
    public void onGifExport(VideoGPUImageView previewImage, int quality, boolean isShareClicked) {
        final PostUploader.ProcessedImages images = PostUploader.getInstance().prepareImages(bitmap, bitmap, buildMetadata(), 480 * 480 * 2 / quality, 1f);
        final int gifWidth = images.getBitmap().getWidth();
        final int gifHeight = images.getBitmap().getHeight();
        startExport();
        new RippleVideoRenderer().startGifExport(images.getBitmap(), images.getMat(), previewImage, images.getFilter(), quality,
                new ExportProgress() {
                    @Override
                    public void onStringValue(final String path) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onExportDone(path != null ? new File(path) : null, gifWidth, gifHeight, 1);
                            }
                        });
                    }
                }, frameLength());
    }

    /** Renderers mark exports busy, which also brings in the free-user GIF watermark. */
    private void startExport() {
        RippleSessionManager.getInstance().setBusy(true);
        activity.showProgressDialog(true, false, activity.getString(R.string.string_processing));
    }

    private abstract class ExportProgress implements Callbacks.IntStringCallback {
        @Override
        public void onIntValue(int value) {
            activity.showProgressValue(Math.min(value, 99));
        }
    }

    private void onExportDone(File file, int width, int height, int repeats) {
        RippleSessionManager.getInstance().setBusy(false);
        activity.hideProgress();
        if (exportDialog != null && exportDialog.isShowing()) exportDialog.dismiss();
        boolean failed = file == null || !file.exists() || file.length() == 0;
        BaseApplication.getInstance().pending = failed;
        if (failed) {
            activity.showErrorResource(R.string.generic_error);
            return;
        }
        saved = true;
        Intent intent = new Intent(activity, SaveShareActivity.class);
        intent.putExtra("param", file.getAbsolutePath());
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        intent.putExtra("param2", repeats);
        activity.startActivity(intent);
    }

    /**
     * The upload button: sign in, then post the ripple to the competition the user came from
     * (after a confirmation, as EffectEditorView does), else to the one picked with a caption.
     */
    public void postStory() {
        if (bitmap == null) return;
        if (!requireMotion()) return;
        stopRecording();
        activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                final Competition activeCompetition = MainApplication.getInstance().getCompetition();
                if (activeCompetition != null) {
                    new AlertDialog.Builder(activity, R.style.CustomDialogTheme)
                            .setMessage(activity.getString(R.string.submit_video_for_review))
                            .setPositiveButton(activity.getString(R.string.submit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    upload(activeCompetition, "");
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.cancel), null)
                            .create().show();
                    return;
                }
                uploadDialog = new UploadDialog(activity, new UploadDialog.UploadCallback() {
                    @Override
                    public void onSubmit(Competition competition, String content) {
                        upload(competition, content);
                    }
                });
                uploadDialog.show();
            }
        }, Constants.LoginIntentType.RIPPLE_POST_STORY);
    }

    private void upload(Competition competition, String caption) {
        activity.showProgress(false, activity.getString(R.string.uploading));
        PostUploader.getInstance().uploadRipplePost(caption, bitmap, bitmap, spots, competition.getCompetitionHash(), frameLength(), rippleType,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object result) {
                        activity.hideProgress();
                        PostResponse response = (PostResponse) result;
                        if (response == null || response.getStatusCode() != STATUS_OK) {
                            activity.showErrorResource(R.string.generic_error);
                            return;
                        }
                        saved = true;
                        if (uploadDialog != null && uploadDialog.isShowing()) uploadDialog.dismiss();
                        LightxCommunity.loadMyPosts();
                        Toast.makeText(activity, response.getDescription(), Toast.LENGTH_SHORT).show();
                        activity.showRateDialogIfNeeded();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        activity.hideProgress();
                        activity.showErrorResource(AppUtils.isNetworkConnected() ? R.string.generic_error : R.string.NETWORK_ERROR_MESSAGE);
                    }
                }, 1f);
    }

    /**
     * Encodes the export: after each frame the preview view draws (GL thread, its context
     * shared), the same filter draws that frame again into an encoder surface, stamped with the
     * renderer's frame time; then the renderer moves on.
     */
    private static final class FrameRecorder implements QuadVertices.GPUImageViewListener {
        private static final FloatBuffer CUBE = floats(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
        private static final FloatBuffer TEXTURE = floats(TextureCoordinates.NORMAL);
        private final RippleVideoRenderer renderer;
        private final File file;
        private final int width;
        private final int height;
        private VideoEncoderCore encoder;
        private EglCore eglCore;
        private EglWindowSurface surface;
        private volatile boolean failed;

        FrameRecorder(RippleVideoRenderer renderer, File file, int width, int height) {
            this.renderer = renderer;
            this.file = file;
            this.width = width;
            this.height = height;
        }

        @Override
        public void onRecordingStarted(EGLContext context, int textureId) {
            long timestamp = renderer.getFrameTimestamp();
            if (timestamp < 0) return;
            EGLDisplay display = EGL14.eglGetCurrentDisplay();
            EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            try {
                if (!failed) {
                    if (encoder == null) {
                        encoder = new VideoEncoderCore(width, height, BITRATE, file);
                        eglCore = new EglCore(context, EglCore.FLAG_RECORDABLE);
                        surface = new EglWindowSurface(eglCore, encoder.getInputSurface(), true);
                    }
                    surface.makeCurrent();
                    GLES20.glViewport(0, 0, width, height);
                    renderer.getFilter().draw(textureId, CUBE, TEXTURE);
                    surface.setPresentationTime(timestamp);
                    surface.swapBuffers();
                    encoder.drainEncoder(false);
                }
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            } finally {
                EGL14.eglMakeCurrent(display, draw, read, context);
            }
            renderer.incrementFrameCount();
        }

        /** Ends the file; false when nothing usable was written. */
        boolean finish() {
            boolean ok = encoder != null && !failed;
            try {
                if (encoder != null) {
                    encoder.drainEncoder(true);
                    encoder.release();
                }
            } catch (Exception e) {
                ok = false;
                e.printStackTrace();
            } finally {
                if (surface != null) surface.release();
                if (eglCore != null) eglCore.release();
            }
            return ok;
        }

        private static FloatBuffer floats(float[] values) {
            FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            buffer.put(values).position(0);
            return buffer;
        }
    }
}
