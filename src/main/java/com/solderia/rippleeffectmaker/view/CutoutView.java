/*
 * Lets the user mark an image for cutting out. Touch strokes in several modes are mapped from view
 * coordinates to bitmap coordinates and handed to a native grab-cut filter, whose single-channel
 * mask is copied into maskBitmap and announced to subclasses through onProcessingChanged. All
 * filter and mask work is queued on one single-thread executor, so those jobs run one at a time in
 * submission order and share maskMat, maskBitmap and the filter. setBitmap must run before
 * touches, drawing or undo, because it builds the Mats, the mask bitmap, the point list and the
 * filter. Pinch and drag gestures change the zoom and pan that the GPUImageView renders and that
 * every coordinate mapping reads, while processAsync and saveCutout turn the mask into an alpha
 * channel and store the result bitmap in MainApplication.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.belnetec.jni.EdgePreservingGrabCutPointFilter;
import com.solderia.rippleeffectmaker.activities.CutoutActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.opengl.GPUImageView;
import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Abstract because subclasses must implement onProcessingChanged, onStrokeStarted and the
 * no-argument onModeChanged. The view is also its own touch listener and receives brush-size,
 * edge-strength, smoothness and mode changes from the control tools.
 */
public abstract class CutoutView extends View implements View.OnTouchListener, Callbacks.ValueCallback,
        Callbacks.CountCallback, UiControlTools.OnTouchModeChangeListener, UiControlTools.SliderListener {

    /**
     * Routes touches in onTouch and drawing in onDraw; setBitmap resets it to FG_MODE.
     */
    protected TouchMode touchMode;
    protected Bitmap inputBitmap;
    protected Bitmap maskBitmap;
    protected Bitmap sourceBitmap;
    protected GPUImageView gpuImageView;
    protected Callbacks.SimpleCallback firstTouchListener;
    protected TouchMode defaultTouchMode;
    /**
     * Latest touch position in view pixels, read by onDraw to centre the magnifier.
     */
    Point touchPoint;
    protected TouchMode activeMode;
    protected Handler mainHandler;
    private ScaleGestureDetector scaleDetector;
    private ViewTransform viewTransform;
    private EdgePreservingGrabCutPointFilter grabCutFilter;
    private Mat grayMat;
    private Path strokePath;
    /**
     * Raw view-pixel positions of the current stroke, including points outside the image;
     * commitStroke densifies, filters and converts them, then clears the list.
     */
    private ArrayList<org.opencv.core.Point> touchPoints;
    /**
     * maskMat is the single-channel working mask, the same size as the input bitmap, written by
     * executor jobs and converted into maskBitmap; maskRgba is scratch space for the RGBA
     * conversion on older platforms.
     */
    private Mat maskMat, maskRgba;
    private Paint foregroundPathPaint;
    private Paint backgroundPathPaint;
    private Paint foregroundHintPaint;
    private Paint backgroundHintPaint;
    private Paint manualSelectPaint;
    private Paint manualErasePaint;
    private Paint cursorPaint;
    /**
     * Filled by prepareDownscaled: smallImage holds the full-size RGB source and smallMask its
     * downscaled copy, and processAsync releases both.
     */
    private Mat smallImage;
    private Mat smallMask;
    /**
     * Magnifier size in screen pixels, a quarter of the display width; cursorSize is its height
     * and equals it after setBitmap.
     */
    private int displayBrushSize;
    private int cursorSize;
    /**
     * Pinch zoom factor; onScale caps it at 3 and onScaleEnd raises anything below 1 back to 1.
     */
    private float zoom;
    private boolean strokeActive;
    /**
     * Previous touch position, used as the control point when smoothing the drawn path.
     */
    private float lastX, lastY;
    private int bitmapWidth, bitmapHeight;
    private int viewWidth, viewHeight;
    /**
     * Brush radius in units of 1 to 20; brushRadiusProgress keeps the raw 0 to 100 slider value,
     * which is 50 for the default radius of 10.
     */
    private int brushRadius;
    private int brushRadiusProgress;

    /**
     * Same scheme as the brush radius: a strength from 1 to 20 plus its 0 to 100 slider value.
     */
    private int edgeStrength;
    private int edgeStrengthProgress;
    private int smoothnessRadius;
    /**
     * Pan offsets computed during a one-finger drag in zoom mode and committed to viewTransform on
     * ACTION_UP.
     */
    private float panX;
    private float panY;
    /**
     * Centre of the padded view area, set in onSizeChanged.
     */
    private float centerX;
    private float centerY;
    /**
     * Bitmap pixels per view pixel at zoom 1; onSizeChanged sets both to the larger ratio so the
     * whole bitmap fits with its aspect kept.
     */
    private float scaleX, scaleY, scaleZ;
    private boolean panning;

    /**
     * True from the moment a second finger lands until the next ACTION_UP; while it is set,
     * touches go to zooming instead of drawing.
     */
    private boolean secondPointerDown;
    private PointF pinchStart;
    private int activePointerId;
    protected boolean firstUpdate;
    private boolean sizeInitialized;
    /**
     * When set, mask updates skip the Gaussian blur, and undo or redo also rebuild the cutout
     * through saveCutout.
     */
    private boolean useRawMask;
    private boolean hasLayout;
    protected LayoutInflater inflater = null;
    protected UiControlTools controlTools = null;
    /**
     * Suppresses one slider refresh in onModeChanged, which clears it on every call.
     */
    private boolean skipSliderSync;
    /**
     * Wall-clock time of the last magic-mode touch event, used to skip an ACTION_DOWN that arrives
     * within 100 ms.
     */
    private long lastEventTime;
    /**
     * Single-thread executor for all filter and mask work, which keeps the jobs in submission
     * order.
     */
    private ExecutorService executor;
    private CutoutActivity activity;

    public CutoutView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.defaultTouchMode = TouchMode.FG_MODE;
        zoom = 1f;
        strokeActive = false;
        brushRadius = 10;
        // The radius is scaled from 1..20 onto 0..100: 10 * 100 / 20 = 50, so the slider starts in
        // the middle.
        brushRadiusProgress = brushRadius * 100 / 20;
        edgeStrength = 10;
        edgeStrengthProgress = edgeStrength * 100 / 20;
        smoothnessRadius = 7;
        panX = 0;
        panY = 0;
        centerX = 0;
        centerY = 0;
        scaleX = 1;
        scaleY = 1;
        scaleZ = 1;
        pinchStart = new PointF(0, 0);
        panning = false;
        secondPointerDown = false;
        activePointerId = -1;
        firstUpdate = true;
        mainHandler = new Handler(Looper.getMainLooper());
        sizeInitialized = false;
        useRawMask = false;
        hasLayout = false;
        skipSliderSync = false;
        // The view must live in a CutoutActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (CutoutActivity) context;
        inflater = LayoutInflater.from(activity);
        executor = ExecutorFactory.createSingleThreadExecutor();
        // Clearing the will-not-draw flag makes the framework call onDraw, which paints the stroke
        // preview and the magnifier.
        setWillNotDraw(false);
        setOnTouchListener(this);
        initPaints();
        // The scale detector receives events only in zoom mode or while two fingers are down; see
        // onTouch.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        viewTransform = new ViewTransform();
    }

    public TouchMode getTouchMode() {
        return touchMode;
    }

    public TouchMode getDefaultTouchMode() {
        return defaultTouchMode;
    }

    /**
     * Builds one paint per mode. The foreground and background path previews and the cursor ring
     * get thin 4 dp strokes, and the hint and manual paints get round-capped strokes of
     * brushRadius times 4 dp. The manual select paint is opaque white and the erase paint opaque
     * black, since onDraw paints them straight into the mask bitmap.
     */
    protected void initPaints() {
        float brushSize = AppUtils.dpToPx(activity, 4);
        foregroundPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundPathPaint.setColor(Color.argb(255, 255, 255, 255));
        foregroundPathPaint.setStyle(Paint.Style.STROKE);
        foregroundPathPaint.setStrokeWidth(brushSize);

        backgroundPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPathPaint.setColor(Color.argb(255, 0, 0, 0));
        backgroundPathPaint.setStyle(Paint.Style.STROKE);
        backgroundPathPaint.setStrokeWidth(brushSize);

        foregroundHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        foregroundHintPaint.setColor(Color.argb(255, 255, 0, 0));
        foregroundHintPaint.setStyle(Paint.Style.STROKE);
        // With radius 10 on a screen where 4 dp is 8 px, these strokes are 80 px wide;
        // setBrushRadius recomputes the width the same way.
        foregroundHintPaint.setStrokeWidth(brushRadius * brushSize);
        foregroundHintPaint.setAlpha(50);
        foregroundHintPaint.setStrokeCap(Paint.Cap.ROUND);

        manualSelectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        manualSelectPaint.setColor(Color.argb(255, 255, 255, 255));
        manualSelectPaint.setStyle(Paint.Style.STROKE);
        manualSelectPaint.setStrokeWidth(brushRadius * brushSize);
        manualSelectPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundHintPaint.setColor(Color.argb(255, 0, 0, 0));
        backgroundHintPaint.setStyle(Paint.Style.STROKE);
        backgroundHintPaint.setStrokeWidth(brushRadius * brushSize);
        backgroundHintPaint.setAlpha(50);
        backgroundHintPaint.setStrokeCap(Paint.Cap.ROUND);

        manualErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        manualErasePaint.setColor(Color.argb(255, 0, 0, 0));
        manualErasePaint.setStyle(Paint.Style.STROKE);
        manualErasePaint.setStrokeWidth(brushRadius * brushSize);
        manualErasePaint.setStrokeCap(Paint.Cap.ROUND);

        strokePath = new Path();

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setColor(Color.argb(255, 255, 255, 255));
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(brushSize);
    }

    /**
     * Prepares everything that touches, drawing and filtering need, so it must be called before
     * them. Only the first bitmap is kept as sourceBitmap, which processAsync later uses, while
     * every call replaces inputBitmap and rebuilds the Mats and an empty mask.
     */
    public void setBitmap(Bitmap bitmap) {

        if (sourceBitmap == null) {
            sourceBitmap = bitmap;
        }
        inputBitmap = bitmap;
        /*starting size of the cursor*/
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A display 1080 px wide gives a 270 px magnifier.
        displayBrushSize = displaymetrics.widthPixels / 4;
        cursorSize = displayBrushSize;

        bitmapWidth = inputBitmap.getWidth();
        bitmapHeight = inputBitmap.getHeight();
        touchMode = TouchMode.FG_MODE;

        Mat mat = new Mat();
        Utils.bitmapToMat(inputBitmap, mat);

        grayMat = new Mat();
        // grayMat keeps a three-channel RGB copy with the alpha channel dropped; saveCutout copies
        // from it and the filter receives it as its original image.
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_RGBA2RGB);
        mat.release();
        // The filter is created only on the first call. Its setup is queued on the executor, so
        // every later job finds it configured. The radius goes out with the square root of zoom,
        // for example 1.5 at zoom 2.25.
        if (grabCutFilter == null) {
            grabCutFilter = new EdgePreservingGrabCutPointFilter();

            executor.submit(new Runnable() {
                @Override
                public void run() {
                    grabCutFilter.setOriginalMat(grayMat);
                    grabCutFilter.setBrushRadius(brushRadius, (float) Math.sqrt(zoom));
                    grabCutFilter.setEraseRadius(brushRadius, (float) Math.sqrt(zoom));
                    grabCutFilter.setEdgeStrength(edgeStrength);
                }
            });
        }

        //initialize opencv data
        maskMat = new Mat();
        maskRgba = new Mat();
        maskBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), AppUtils.getBitmapConfig(inputBitmap));
        maskMat.create(maskBitmap.getHeight(), maskBitmap.getWidth(), CvType.CV_8UC1);
        maskRgba.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
        // The mask starts all zero, so nothing is selected until the first stroke is processed.
        maskMat.setTo(new Scalar(0));
        Utils.matToBitmap(maskMat, maskBitmap);

        touchPoints = new ArrayList<>();

        // Subclasses are notified with true, the same flag onSizeChanged uses after a resize; mask
        // updates pass false.
        onProcessingChanged(true);
    }

    public void setRawMaskEnabled() {
        useRawMask = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        viewWidth = w - horizontalPadding;
        viewHeight = h - verticalPadding;
        viewTransform.setDimensions(viewWidth, viewHeight, bitmapWidth, bitmapHeight);
        scaleX = ((float) bitmapWidth / (float) viewWidth);
        scaleY = (bitmapHeight / (float) viewHeight);
        scaleX = Math.max(scaleX, scaleY);
        scaleY = scaleX;
        // Integer division happens before the float conversion, so an odd width of 1001 gives 500,
        // not 500.5.
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // The first size pass does not notify; every later resize notifies with true.
        if (sizeInitialized)
            onProcessingChanged(true);
        sizeInitialized = true;
    }

    /**
     * Maps a view point to bitmap pixels and, in the two magic modes, queues a brush or erase dab
     * there. The on-screen image rectangle is centred at centerX plus the transform's X offset
     * times half the view width, with the Y offset subtracted so a positive value moves it up, and
     * it extends half the bitmap size times zoom over scale each way.
     */
    private void applyBrushAt(org.opencv.core.Point pt) {
        float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
        float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
        final float bottomRightX = topleftX + (bitmapWidth / 2.0f) * (zoom) / scaleX;
        final float bottomRightY = topleftY + (bitmapHeight / 2.0f) * (zoom) / scaleY;
        topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
        topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;
        // Points off the image are dropped, not clamped. Continuing the onSizeChanged example at
        // zoom 1 with no offset, the rectangle runs from (0, 150) to (1000, 650).
        if (pt.x < topleftX || pt.y < topleftY || pt.x > bottomRightX || pt.y > bottomRightY) {
            return;
        }
        // The touch (500, 400) becomes ((500 - 0) / 1 * 2, (400 - 150) / 1 * 2) = (1000, 500), the
        // bitmap centre.
        final float pointX = ((float) pt.x - topleftX) / zoom * scaleX;
        final float pointY = ((float) pt.y - topleftY) / zoom * scaleY;
        // The mode is captured now, so switching modes before the job runs does not change what
        // the job does.
        final TouchMode mode = touchMode;

        executor.submit(new Runnable() {
            @Override
            public void run() {
        switch (mode) {
            case TOUCH_MAGIC_BRUSH: {
                grabCutFilter.applyBrushAtPoint(pointX, pointY);
                // The filter's updated mask is copied into maskMat, and refreshPreview pushes it
                // to maskBitmap.
                grabCutFilter.getProcessedMaskMat(maskMat);
                refreshPreview();
                break;
            }
            case TOUCH_MAGIC_ERASE: {
                grabCutFilter.applyEraseAtPoint(pointX, pointY);
                grabCutFilter.getProcessedMaskMat(maskMat);
                refreshPreview();
                break;
            }
        }
            }
        });
    }

    public int getEdgeStrengthProgress() {
        return edgeStrengthProgress;
    }

    public int getBrushRadiusProgress() {
        return brushRadiusProgress;
    }

    /**
     * Sends the radius to the filter scaled by the square root of zoom and resizes the four wide
     * paints to radius times 4 dp. onScaleEnd calls this with an unchanged radius only to refresh
     * the zoom factor. Before setBitmap the filter is null and only the paints change.
     */
    public void setBrushRadius(int radius) {
        brushRadius = radius;
        if (grabCutFilter != null) {
            grabCutFilter.setBrushRadius(brushRadius, (float) Math.sqrt((zoom)));
            grabCutFilter.setEraseRadius(brushRadius, (float) Math.sqrt((zoom)));
        }
        float brushSize = AppUtils.dpToPx(activity, 4);
        if (backgroundHintPaint != null) {
            backgroundHintPaint.setStrokeWidth(brushRadius * brushSize);
        }
        if (foregroundHintPaint != null) {
            foregroundHintPaint.setStrokeWidth(brushRadius * brushSize);
        }
        if (manualSelectPaint != null) {
            manualSelectPaint.setStrokeWidth(brushRadius * brushSize);
        }
        if (manualErasePaint != null) {
            manualErasePaint.setStrokeWidth(brushRadius * brushSize);
        }
    }

    /**
     * Stores the strength and forwards it once the filter exists; before setBitmap, the stored
     * value is sent later by the setup job instead.
     */
    public void setEdgeStrength(int edgeStrength) {
        this.edgeStrength = edgeStrength;
        if (grabCutFilter != null) {
            grabCutFilter.setEdgeStrength(this.edgeStrength);
        }
    }

    public int getSmoothnessRadius() {
        return smoothnessRadius;
    }

    /**
     * Reruns border smoothing only when the radius actually changes, with progress shown. The job
     * runs after any queued strokes and hides the progress when it finishes.
     */
    protected void setSmoothnessRadius(int smoothnessRadius) {
        if (this.smoothnessRadius != smoothnessRadius) {
            this.smoothnessRadius = smoothnessRadius;
            activity.showDefaultProgress(true);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    refreshMaskFromFilter();
                    activity.hideProgress();
                }
            });
        }
    }

    /**
     * Executor-thread step after a foreground or background hint or a smoothness change. It
     * smooths maskMat's borders with the current radius, blurs it 5x5 unless the raw mask is
     * enabled, writes maskBitmap and notifies subclasses with false. The very first update also
     * fires the first-touch listener and sets the undo and redo buttons, posted to the main
     * thread.
     */
    private void refreshMaskFromFilter() {
        grabCutFilter.smoothenBorders(maskMat, smoothnessRadius);
        if (!useRawMask)
            Imgproc.GaussianBlur(maskMat, maskMat, new Size(5, 5), 0);
        Utils.matToBitmap(maskMat, maskBitmap);
        onProcessingChanged(false);
        if (firstUpdate) {
            firstUpdate = false;
            if (firstTouchListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        firstTouchListener.onDone();
                        activity.setUndoSelected(true);
                        activity.setRedoVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Pushes maskMat to maskBitmap without smoothing or blur. From Marshmallow on, the one-channel
     * Mat is converted directly; on older versions it is first expanded to four channels in
     * maskRgba, which is recreated each time and released right after. The first-update handling
     * matches refreshMaskFromFilter.
     */
    private void refreshPreview() {
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, maskBitmap);
        } else {
            maskRgba.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, maskRgba, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(maskRgba, maskBitmap);
            maskRgba.release();
        }
        onProcessingChanged(false);
        if (firstUpdate) {
            firstUpdate = false;
            if (firstTouchListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        firstTouchListener.onDone();
                        activity.setUndoSelected(true);
                        activity.setRedoVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Smooths maskMat and notifies subclasses but does not rewrite maskBitmap; the manual jobs
     * call refreshPreview just before, so the bitmap keeps the unsmoothed strokes.
     */
    private void refreshMaskAfterSelect() {
        grabCutFilter.smoothenBorders(maskMat, smoothnessRadius);

        onProcessingChanged(false);
        if (firstUpdate) {
            firstUpdate = false;
            if (firstTouchListener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        firstTouchListener.onDone();
                        activity.setUndoSelected(true);
                        activity.setRedoVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Builds the final cutout at input size. RGB pixels are copied onto black only where maskMat
     * is non-zero, then applyMaskBitmap turns maskBitmap into the alpha channel, and the result is
     * stored in MainApplication. maskMat and grayMat must match in size, which setBitmap ensures
     * by building both from inputBitmap.
     */
    protected void saveCutout() {
        Mat dstMat = new Mat();
        dstMat.create(grayMat.rows(), grayMat.cols(), CvType.CV_8UC3);
        dstMat.setTo(new Scalar(0, 0, 0));
        grayMat.copyTo(dstMat, maskMat);

        Bitmap resultBitmap = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), AppUtils.getBitmapConfig(inputBitmap));
        // The third argument asks OpenCV to premultiply by alpha while copying.
        Utils.matToBitmap(dstMat, resultBitmap, true);
        resultBitmap = applyMaskBitmap(resultBitmap, maskBitmap, Color.BLACK);
        MainApplication.getInstance().setBitmap(resultBitmap);
        dstMat.release();
    }

    /**
     * Shrinks the first source bitmap to about 480 x 480 pixels in area when it is larger.
     * Example: 1920x1080 gives sqrt(2073600 / 230400) = 3, so 640x360. An odd side is raised by
     * one so both sides are even, and smaller images keep their size.
     */
    private void prepareDownscaled() {
        Mat imgData = new Mat();
        smallImage = new Mat();
        smallMask = new Mat();

        Utils.bitmapToMat(sourceBitmap, imgData);
        Imgproc.cvtColor(imgData, smallImage, Imgproc.COLOR_RGBA2RGB);
        imgData.release();
        double resizeRatio = Math.sqrt(((float) smallImage.cols() * smallImage.rows()) / (480 * 480));
        int destWidth = smallImage.cols();
        int destHeight = smallImage.rows();
        if (resizeRatio > 1) {
            destWidth = (int) (smallImage.cols() / resizeRatio);
            destHeight = (int) (smallImage.rows() / resizeRatio);
            destWidth = destWidth % 2 == 1 ? destWidth + 1 : destWidth;
            destHeight = destHeight % 2 == 1 ? destHeight + 1 : destHeight;
        }
        Imgproc.resize(smallImage, smallMask, new Size(destWidth, destHeight));
    }

    /**
     * Runs the filter once on a downscaled copy of the source, scales the one-channel result back
     * to full size with cubic interpolation and applies it as alpha to the source. The result goes
     * to the GPU view and to MainApplication. The progress indicator is hidden and the callback
     * runs on the executor thread, not the main thread.
     */
    public void processAsync(final Callbacks.EmptyCallback callback) {
        activity.showDefaultProgress(false);
        // This runs on the executor, so it is ordered after queued filter jobs.
        Thread processThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Mat maskCopy = new Mat();
                // This local receives the filter output; the field of the same name, read below
                // through CutoutView.this, holds the downscaled RGB input.
                Mat smallMask = new Mat();
                /*processing on small image*/
                prepareDownscaled();
                // smallImage is still full size, so maskCopy is the full-resolution mask target.
                maskCopy.create(CutoutView.this.smallImage.rows(), CutoutView.this.smallImage.cols(), CvType.CV_8UC1);
                smallMask.create(CutoutView.this.smallMask.rows(), CutoutView.this.smallMask.cols(), CvType.CV_8UC1);
                maskCopy.setTo(new Scalar(0, 0, 0));
                if (grabCutFilter != null) {
                    grabCutFilter.processOnOriginalMat(CutoutView.this.smallMask, smallMask);
                }
                CutoutView.this.smallImage.release();
                CutoutView.this.smallMask.release();
                // maskCopy's preset size sets the output size, so the small result is scaled up to
                // the full source dimensions.
                Imgproc.resize(smallMask, maskCopy, maskCopy.size(), 0, 0, Imgproc.INTER_CUBIC);
                Bitmap maskBitmapImg = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), AppUtils.getBitmapConfig(sourceBitmap));
                Utils.matToBitmap(maskCopy, maskBitmapImg);
                {
                    maskCopy.release();
                    smallMask.release();
                    Bitmap resultBitmap = applyMaskBitmap(sourceBitmap, maskBitmapImg, Color.BLACK);
                    gpuImageView.setImage(resultBitmap);
                    MainApplication.getInstance().setBitmap(resultBitmap);
                    // Only the temporary mask bitmap is recycled; the result bitmap stays in use
                    // by the GPU view and the application.
                    maskBitmapImg.recycle();
                }
                activity.hideProgress();
                if (callback != null)
                    callback.onTap();
            }
        });
        executor.submit(processThread);
    }

    // Pixels whose mask value equals color become transparent; the rest take the mask value as alpha.
    public static Bitmap applyMaskBitmap(Bitmap original, Bitmap maskImg, int color) {
        int margin = 0;
        final int halfSize = 0;
        int width = original.getWidth();
        int height = original.getHeight();
        // Works on a mutable ARGB_8888 copy, so the original's pixels are not changed. Both
        // bitmaps are read in full at the original's size, so the mask must be at least that
        // large.
        Bitmap alphabackgroundImg = original.copy(Bitmap.Config.ARGB_8888, true);
        alphabackgroundImg.setHasAlpha(true);
        int[] originalImgPixelsArray = new int[width * height];
        original.getPixels(originalImgPixelsArray, 0, width, margin, margin, width, height);

        int[] maskPixelArray = new int[width * height];
        maskImg.getPixels(maskPixelArray, 0, width, margin, margin, width, height);

        for (int i = 0; i < width * height; i++) {
            // With Color.BLACK, only opaque pure black matches; a mask pixel of 0x00000000 takes
            // the other branch and still yields alpha 0.
            if (maskPixelArray[i] == color) {
                originalImgPixelsArray[i] = Color.TRANSPARENT;
            } else {
                // Shifting left by 24 moves the mask's lowest byte, its blue channel, into the
                // alpha position and drops the rest. Example: mask 0xFF808080 gives 0x80FFFFFF, so
                // pixel 0xFF112233 becomes 0x80112233. Because this is an AND, alpha can only
                // fall, never rise.
                int alpha = maskPixelArray[i] << 24;
                int maskPix = 0xFFFFFF | alpha;
                originalImgPixelsArray[i] &= maskPix;
            }
        }
        alphabackgroundImg.setPixels(originalImgPixelsArray, 0, width, margin, margin, width - halfSize, height - halfSize);

        return alphabackgroundImg;
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                secondPointerDown = true;
                // resetStroke also queues a job asking the filter to revert maskMat to its last
                // processed mask.
                resetStroke();
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (secondPointerDown) {
                    secondPointerDown = false;
                    panning = false;
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                panning = true;
                break;
            }
        }

        // The scale detector sees every event in this branch so it can track the pinch; drag
        // panning below applies only with a single pointer.
        if (touchMode == TouchMode.TOUCH_ZOOM || secondPointerDown) {
            scaleDetector.onTouchEvent(ev);
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    panning = true;
                    // On ACTION_DOWN the action index is 0, so this is the first finger; its
                    // position becomes the drag origin and its id is tracked.
                    int autoPointerId = ev.getActionIndex();
                    pinchStart = new PointF(ev.getX(autoPointerId), ev.getY(autoPointerId));
                    activePointerId = ev.getPointerId(autoPointerId);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (panning && ev.getPointerCount() <= 1) {
                        int pointerIndex = ev.findPointerIndex(activePointerId);
                        // For ACTION_MOVE the action index is 0, so a move counts only while the
                        // tracked pointer is still at index 0; findPointerIndex returns -1 once
                        // that finger is gone.
                        if (ev.getActionIndex() != pointerIndex) {
                            return true;
                        }


                        int tempX = (int) ev.getX(pointerIndex);
                        int tempY = (int) ev.getY(pointerIndex);
                        final float deltaX = tempX - pinchStart.x;
                        // Y is reversed so an upward drag gives a positive delta, matching the
                        // subtracted Y offset in the coordinate mapping.
                        final float deltaY = pinchStart.y - tempY;

                        // The pan is recomputed from the total drag since ACTION_DOWN, not added
                        // up per move, and rendered at once; viewTransform itself changes only on
                        // ACTION_UP.
                        panX = viewTransform.getTextureX(deltaX);
                        panY = viewTransform.getTextureY(deltaY);
                        gpuImageView.updateZoom(zoom, panX, panY);
                        gpuImageView.requestRender();
                        break;
                    } else {
                        return true;
                    }
                }
                case MotionEvent.ACTION_UP: {
                    if (panning) {
                        viewTransform.setTranslation(panX, panY);
                    }
                    panning = true;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    panning = false;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    panning = false;
                    break;
                }
            }
            return true;
        } else {
            // The default branch covers FG_MODE and BG_MODE, which draw a preview path and commit
            // hints on lift.
            switch (touchMode) {
                default: {
                    int touchX = (int) ev.getX();
                    int touchY = (int) ev.getY();
                    // Every event, including the final ACTION_UP and points off the image, is
                    // recorded; commitStroke drops the ones outside later.
                    touchPoints.add(new org.opencv.core.Point(touchX, touchY));
                    touchPoint = new android.graphics.Point(touchX, touchY);

                    strokeActive = true;
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            strokePath.reset();
                            strokePath.moveTo(touchX, touchY);
                            onStrokeStarted();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float currentX = touchX;
                            float currentY = touchY;
                            float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
                            float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
                            final float bottomRightX = topleftX + (bitmapWidth / 2.0f) * (zoom) / scaleX;
                            final float bottomRightY = topleftY + (bitmapHeight / 2.0f) * (zoom) / scaleY;
                            topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
                            topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;
                            // A move off the image returns before invalidate and before lastX and
                            // lastY are updated, so the path resumes from the last point inside.
                            if (currentX < topleftX || currentY < topleftY || currentX > bottomRightX || currentY > bottomRightY) {
                                return true;
                            }
                            // The previous touch is the control point and the midpoint to the
                            // current touch is the end point, which smooths the curve. Example:
                            // last (100, 100) and current (110, 120) end the segment at (105,
                            // 110).
                            strokePath.quadTo(lastX, lastY, (currentX + lastX) / 2, (currentY + lastY) / 2);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            strokePath.reset();
                            commitStroke();
                            strokeActive = false;
                            break;
                        }
                    }
                    invalidate();

                    lastX = touchX;
                    lastY = touchY;
                    break;
                }

                case TOUCH_MAGIC_BRUSH:
                case TOUCH_MAGIC_ERASE: {
                    int touchX = (int) ev.getX();
                    int touchY = (int) ev.getY();
                    long eventTime = System.currentTimeMillis();
                    touchPoints.add(new org.opencv.core.Point(touchX, touchY));

                    touchPoint = new android.graphics.Point(touchX, touchY);

                    strokeActive = true;
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // An ACTION_DOWN within 100 ms of the previous magic-mode event skips
                            // its dab; later moves still dab.
                            if (Math.abs(eventTime - lastEventTime) > 100) {
                                applyBrushAt(new org.opencv.core.Point(touchX, touchY));
                            }
                            onStrokeStarted();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Each move queues its own dab right away, so the mask changes while
                            // the finger moves; commitStroke then sends the whole stroke as well.
                            applyBrushAt(new org.opencv.core.Point(touchX, touchY));
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            strokeActive = false;
                            commitStroke();
                            break;
                        }
                    }
                    invalidate();

                    lastX = touchX;
                    lastY = touchY;
                    lastEventTime = eventTime;

                    break;
                }

                // Manual modes build the path the same way as the default branch, but onDraw
                // paints it straight into maskBitmap on every frame.
                case MANUAL_SELECT_MODE:
                case MANUAL_ERASE_MODE: {
                    int touchX = (int) ev.getX();
                    int touchY = (int) ev.getY();
                    touchPoints.add(new org.opencv.core.Point(touchX, touchY));
                    touchPoint = new android.graphics.Point(touchX, touchY);

                    strokeActive = true;
                    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            strokePath.reset();
                            strokePath.moveTo(touchX, touchY);
                            onStrokeStarted();
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float currentX = touchX;
                            float currentY = touchY;
                            float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
                            float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
                            final float bottomRightX = topleftX + (bitmapWidth / 2.0f) * (zoom) / scaleX;
                            final float bottomRightY = topleftY + (bitmapHeight / 2.0f) * (zoom) / scaleY;
                            topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
                            topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;
                            if (currentX < topleftX || currentY < topleftY || currentX > bottomRightX || currentY > bottomRightY) {
                                return true;
                            }
                            strokePath.quadTo(lastX, lastY, (currentX + lastX) / 2, (currentY + lastY) / 2);
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            strokePath.reset();
                            strokeActive = false;
                            commitStroke();
                            break;
                        }
                    }
                    invalidate();

                    lastX = touchX;
                    lastY = touchY;
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Turns the recorded stroke into filter work according to touchMode. Hint and magic modes
     * first densify short strokes, drop points outside the image, convert the rest to bitmap
     * pixels and queue them; if none remain, nothing is queued. Manual modes send the mask already
     * painted into maskBitmap instead of points.
     */
    private void commitStroke() {
        switch (touchMode) {
            default: {
                ArrayList<org.opencv.core.Point> transformedPoints = new ArrayList<>();
                float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
                float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
                final float bottomRightX = topleftX + (bitmapWidth / 2.0f) * (zoom) / scaleX;
                final float bottomRightY = topleftY + (bitmapHeight / 2.0f) * (zoom) / scaleY;
                topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
                topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;
                // Strokes of fewer than 100 points are filled in by densifyStroke before the
                // bounds check.
                if (touchPoints.size() < 100) {
                    densifyStroke();
                }
                for (int i = 0; i < touchPoints.size(); i++) {
                    org.opencv.core.Point currPoint = touchPoints.get(i);

                    if (currPoint.x < topleftX
                            || currPoint.y < topleftY
                            || currPoint.x > bottomRightX
                            || currPoint.y > bottomRightY) {
                        continue;
                    }
                    float transformedX = ((float) currPoint.x - topleftX) / zoom * scaleX;
                    float transformedY = ((float) currPoint.y - topleftY) / zoom * scaleY;
                    transformedPoints.add(new org.opencv.core.Point(transformedX, transformedY));
                }
                if (transformedPoints.size() == 0) {
                    break;
                }
                org.opencv.core.Point[] transformedPointsArray = new org.opencv.core.Point[transformedPoints.size()];
                for (int i = 0; i < transformedPoints.size(); i++) {
                    transformedPointsArray[i] = transformedPoints.get(i);
                }
                // The points are converted on the UI thread with the current zoom and pan, so
                // later gestures do not change what the queued job receives. Each job's stroke is
                // cleared before it is queued, on the thread that records the next one.
                final MatOfPoint pointMat = new MatOfPoint(transformedPointsArray);

                // Only FG_MODE and BG_MODE queue a job here; any other mode that reaches the
                // default branch sends nothing.
                switch (touchMode) {
                    case FG_MODE: {
                        activity.showDefaultProgress(true);
                        touchPoints.clear();
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                // Hint jobs run the full update through refreshMaskFromFilter,
                                // then mark undo selected and redo unselected through showLoading
                                // and setBusy.
                                grabCutFilter.setForegroundPoints(pointMat);
                                refreshMaskFromFilter();
                                showLoading(true);
                                setBusy(false);
                                activity.hideProgress();
                            }
                        });
                        break;
                    }
                    case BG_MODE: {
                        activity.showDefaultProgress(true);
                        touchPoints.clear();
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                grabCutFilter.setBackgroundPoints(pointMat);
                                refreshMaskFromFilter();
                                showLoading(true);
                                setBusy(false);
                                activity.hideProgress();
                            }
                        });
                        break;
                    }
                }
                break;
            }

            case MANUAL_SELECT_MODE: {
                touchPoints.clear();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Mat manualMat = new Mat();
                        // maskBitmap already holds the stroke painted by onDraw, so it is read
                        // back and converted to gray to form the manual mask.
                        Utils.bitmapToMat(maskBitmap, manualMat);
                        Imgproc.cvtColor(manualMat, maskMat, Imgproc.COLOR_RGBA2GRAY);
                        manualMat.release();

                        grabCutFilter.setManualBrushMask(maskMat);

                        // refreshPreview writes the unsmoothed mask back to the bitmap before
                        // refreshMaskAfterSelect smooths maskMat.
                        refreshPreview();
                        refreshMaskAfterSelect();
                        showLoading(true);
                        setBusy(false);
                    }
                });
                break;
            }

            case MANUAL_ERASE_MODE: {
                touchPoints.clear();
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        Mat manualMat = new Mat();
                        Utils.bitmapToMat(maskBitmap, manualMat);
                        Imgproc.cvtColor(manualMat, maskMat, Imgproc.COLOR_RGBA2GRAY);
                        manualMat.release();

                        grabCutFilter.setManualEraseMask(maskMat);

                        refreshPreview();
                        refreshMaskAfterSelect();
                        showLoading(true);
                        setBusy(false);
                    }
                });
                break;
            }

            case TOUCH_MAGIC_BRUSH:
            case TOUCH_MAGIC_ERASE: {
                ArrayList<org.opencv.core.Point> transformedPoints = new ArrayList<>();
                float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
                float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
                final float bottomRightX = topleftX + (bitmapWidth / 2.0f) * (zoom) / scaleX;
                final float bottomRightY = topleftY + (bitmapHeight / 2.0f) * (zoom) / scaleY;
                topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
                topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;

                if (touchPoints.size() < 100) {
                    densifyStroke();
                }
                for (int i = 0; i < touchPoints.size(); i++) {
                    org.opencv.core.Point currPoint = touchPoints.get(i);
                    if (currPoint.x < topleftX
                            || currPoint.y < topleftY
                            || currPoint.x > bottomRightX
                            || currPoint.y > bottomRightY) {
                        continue;
                    }
                    float transformedX = ((float) currPoint.x - topleftX) / zoom * scaleX;
                    float transformedY = ((float) currPoint.y - topleftY) / zoom * scaleY;
                    transformedPoints.add(new org.opencv.core.Point(transformedX, transformedY));
                }
                if (transformedPoints.size() == 0) {
                    break;
                }
                org.opencv.core.Point[] transformedPointsArray = new org.opencv.core.Point[transformedPoints.size()];
                for (int i = 0; i < transformedPoints.size(); i++) {
                    transformedPointsArray[i] = transformedPoints.get(i);
                }
                final MatOfPoint pointMat = new MatOfPoint(transformedPointsArray);
                // The list is cleared on the UI thread before the job is queued, so the next
                // stroke starts empty.
                touchPoints.clear();
                switch (touchMode) {
                    case TOUCH_MAGIC_BRUSH: {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                Mat manualMat = new Mat();
                                Utils.bitmapToMat(maskBitmap, manualMat);
                                // The job rereads maskBitmap into maskMat, sends the stroke's
                                // points to the filter, smooths the borders and then refreshes the
                                // bitmap.
                                Imgproc.cvtColor(manualMat, maskMat, Imgproc.COLOR_RGBA2GRAY);
                                manualMat.release();

                                grabCutFilter.setBrushPointArray(pointMat);

                                grabCutFilter.smoothenBorders(maskMat, smoothnessRadius);
                                refreshPreview();
                                showLoading(true);
                                setBusy(false);
                            }
                        });
                        break;
                    }

                    case TOUCH_MAGIC_ERASE: {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                Mat manualMat = new Mat();
                                Utils.bitmapToMat(maskBitmap, manualMat);
                                Imgproc.cvtColor(manualMat, maskMat, Imgproc.COLOR_RGBA2GRAY);
                                manualMat.release();
                                grabCutFilter.setErasePointArray(pointMat);
                                grabCutFilter.smoothenBorders(maskMat, smoothnessRadius);

                                refreshPreview();
                                showLoading(true);
                                setBusy(false);
                            }
                        });
                        break;
                    }
                }
                break;
            }

        }
    }


    /**
     * Inserts X = 100 / n interpolated points after each original point it reaches, stepping by X
     * + 1, so after a full insert each step lands on the next original. Example: 30 points give X
     * = 3 and steps 0, 4, 8 … 96, so the first 25 originals gain 3 points each. The loop never
     * passes index 99, and a single point or an empty list is left as it is.
     */
    private void densifyStroke() {
        int totalPoints = touchPoints.size();
        if (totalPoints > 0) {
            // our goal is to have at least 100 points:
            // take the original list of points
            // and add X points after each index
            int X = 100 / totalPoints;

            for (int i = 0; i < 100; i = i + X + 1) {
                if (touchPoints.size() > i + 1) {
                    ArrayList<org.opencv.core.Point> points = interpolatePoints(touchPoints.get(i), touchPoints.get(i + 1), X);
                    touchPoints.addAll(i + 1, points);
                }
            }
        }
    }

    /**
     * Returns steps evenly spaced points running from just past currentPoint up to and including
     * nextPoint, rounded to two decimals. Example: (0, 0) to (10, 5) with 3 steps gives (3.33,
     * 1.67), (6.67, 3.33) and (10, 5). Identical points return an empty list; from densifyStroke,
     * steps is always at least 1.
     */
    private ArrayList<org.opencv.core.Point> interpolatePoints(org.opencv.core.Point currentPoint, org.opencv.core.Point nextPoint, int steps) {
        double xDiff = nextPoint.x - currentPoint.x;
        double yDiff = nextPoint.y - currentPoint.y;
        double xStep = xDiff / steps;
        double yStep = yDiff / steps;
        ArrayList<org.opencv.core.Point> points = new ArrayList<>();
        if (xStep == 0 && yStep == 0)
            return points;
        for (int i = 1; i <= steps; i++) {
            points.add(new org.opencv.core.Point(Math.round((float) (currentPoint.x + xStep * i) * 100.0f) / 100.0, Math.round((float) (currentPoint.y + yStep * i) * 100.0f) / 100.0));
        }
        return points;
    }


    /**
     * Abandons the current stroke when a second finger lands. It clears the preview path and point
     * list, then queues a job that fetches the filter's last processed mask and pushes it to
     * maskBitmap.
     */
    private void resetStroke() {
        if (strokePath != null) {
            strokePath.reset();
        }
        strokeActive = false;
        if (touchPoints != null) {
            touchPoints.clear();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                grabCutFilter.revertToLastProcessedMaskMat(maskMat);
                refreshPreview();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (touchMode) {
            case FG_MODE: {
                canvas.drawPath(strokePath, foregroundPathPaint);
                break;
            }
            case BG_MODE: {
                canvas.drawPath(strokePath, backgroundPathPaint);
                break;
            }
            case MANUAL_SELECT_MODE: {
                float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
                float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
                topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
                topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;

                Canvas maskCanvas = new Canvas(maskBitmap);
                // Scaling then translating maps a view point p to (p - topleft) * scale / zoom,
                // the same bitmap coordinates commitStroke computes, so the path lands under the
                // finger. Redrawing the whole stroke each frame repaints the same pixels with the
                // same opaque color.
                maskCanvas.scale(scaleX / zoom, scaleY / zoom);
                maskCanvas.translate(-topleftX, -topleftY);
                maskCanvas.drawPath(strokePath, manualSelectPaint);
                // Subclasses are told with false that the mask changed, once per frame while the
                // stroke lasts.
                onProcessingChanged(false);
                break;
            }
            case MANUAL_ERASE_MODE: {
                float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
                float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
                topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
                topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;

                Canvas maskCanvas = new Canvas(maskBitmap);
                maskCanvas.scale(scaleX / zoom, scaleY / zoom);
                maskCanvas.translate(-topleftX, -topleftY);
                maskCanvas.drawPath(strokePath, manualErasePaint);
                onProcessingChanged(false);

                break;
            }
            case TOUCH_MAGIC_BRUSH: {
                break;
            }
            case TOUCH_MAGIC_ERASE: {
                break;
            }
            default:
                break;
        }

        if (strokeActive) {
            float topleftX = centerX + (viewTransform.getOffsetX()) * (viewWidth / 2.0f);
            float topleftY = centerY - (viewTransform.getOffsetY()) * (viewHeight / 2.0f);
            topleftX -= (bitmapWidth / 2.0f) * (zoom) / scaleX;
            topleftY -= (bitmapHeight / 2.0f) * (zoom) / scaleY;

            // Touch point in bitmap pixels, the centre of the magnified area.
            float transformedX = (touchPoint.x - topleftX) / zoom * scaleX;
            float transformedY = (touchPoint.y - topleftY) / zoom * scaleY;

            // magnifier showing the image around the touch point
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);

            canvas.drawCircle(displayBrushSize / 2, displayBrushSize / 2, cursorSize / 2, paint);
            // SRC_IN composites the bitmap against the gray circle drawn just before it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));


            // The source is a square of half displayBrushSize around the touch, in bitmap pixels,
            // stretched into a displayBrushSize square at the view's corner. A 270 px magnifier
            // therefore shows a 135 px region of the bitmap at twice its pixel size.
            canvas.drawBitmap(inputBitmap, new Rect((int) transformedX - displayBrushSize / 4, (int) transformedY - cursorSize / 4, (int) transformedX + displayBrushSize / 4, (int) transformedY + cursorSize / 4), new Rect(0, 0, displayBrushSize, cursorSize), paint);

            // The centre ring has a radius of one seventh of the magnifier size, 38 px for 270.
            canvas.drawCircle(displayBrushSize / 2, displayBrushSize / 2, displayBrushSize / 7, cursorPaint);
        }
    }

    /**
     * Called on the UI thread at ACTION_DOWN in every drawing mode.
     */
    public abstract void onStrokeStarted();

    /**
     * Called after every mode change except entering zoom mode.
     */
    public abstract void onModeChanged();

    /**
     * Changes touchMode only; unlike onModeChanged, it leaves defaultTouchMode, the filter mode
     * and the sliders as they are.
     */
    public void setToolMode(TouchMode mode) {
        touchMode = mode;
    }

    /**
     * Maps the 0 to 100 brush slider onto radius 1 to 20: 0 gives 1, 100 gives 20, and 37 gives
     * ceil(7.4) = 8. The filter and paints are updated only when the radius actually changes.
     */
    @Override
    public void onValue(int value) {
        brushRadiusProgress = value;
        if (value == 0) {
            value = 1;
        } else {
            if (value == 100) {
                value = 20;
            } else {
                value = (int) Math.ceil(value * 20.0f / 100.0f);
            }
        }

        if (brushRadius != value) {
            setBrushRadius(value);
        }
    }

    /**
     * Same mapping for edge strength: 5 gives ceil(1.0) = 1 and 51 gives ceil(10.2) = 11; the
     * filter is updated only on a real change.
     */
    @Override
    public void onCount(int count) {

        edgeStrengthProgress = count;
        if (count == 0) {
            count = 1;
        } else {
            if (count == 100) {
                count = 20;
            } else {
                count = (int) Math.ceil(count * 20.0f / 100.0f);
            }
        }

        if (edgeStrength != count) {
            setEdgeStrength(count);
        }
    }


    @Override
    public void onModeChanged(TouchMode newMode, boolean isSliderChanged) {
        boolean updateControlTools = false;
        if (!skipSliderSync && controlTools != null) {
            if (controlTools.getVisibility() == View.VISIBLE && isSliderChanged)
                updateControlTools = true;
        }
        skipSliderSync = false;
        switch (newMode) {
            case TOUCH_MAGIC_BRUSH: {
                activeMode = newMode;
                touchMode = TouchMode.TOUCH_MAGIC_BRUSH;
                defaultTouchMode = TouchMode.TOUCH_MAGIC_BRUSH;
                // Before setBitmap the filter is null, so this call changes nothing then.
                enableForegroundFilter();

                if (updateControlTools) {
                    activity.setControlToolsVisible(true);
                    activity.showEdgeStrengthSlider(this, getEdgeStrengthProgress(), true);
                }
                break;
            }
            case TOUCH_MAGIC_ERASE: {
                activeMode = newMode;
                touchMode = TouchMode.TOUCH_MAGIC_ERASE;
                defaultTouchMode = TouchMode.TOUCH_MAGIC_ERASE;
                enableBackgroundFilter();

                if (updateControlTools) {
                    activity.setControlToolsVisible(true);
                    activity.showEdgeStrengthSlider(this, getEdgeStrengthProgress(), true);
                }
                break;
            }
            case MANUAL_SELECT_MODE: {
                activeMode = newMode;
                touchMode = TouchMode.MANUAL_SELECT_MODE;
                defaultTouchMode = TouchMode.MANUAL_SELECT_MODE;

                if (updateControlTools) {
                    activity.setControlToolsVisible(true);
                    activity.showBrushRadiusSlider(this, getBrushRadiusProgress(), true);
                }
                break;
            }
            case MANUAL_ERASE_MODE: {
                activeMode = newMode;
                touchMode = TouchMode.MANUAL_ERASE_MODE;
                defaultTouchMode = TouchMode.MANUAL_ERASE_MODE;

                if (updateControlTools) {
                    activity.setControlToolsVisible(true);
                    activity.showBrushRadiusSlider(this, getBrushRadiusProgress(), true);
                }
                break;
            }
            case FG_MODE: {
                activeMode = newMode;
                touchMode = TouchMode.FG_MODE;
                defaultTouchMode = TouchMode.FG_MODE;
                activity.hideSlider();
                activity.setControlToolsVisible(false);
                break;
            }
            case BG_MODE: {
                activeMode = newMode;
                touchMode = TouchMode.BG_MODE;
                defaultTouchMode = TouchMode.BG_MODE;
                activity.hideSlider();
                activity.setControlToolsVisible(false);
                break;
            }
            case TOUCH_ZOOM: {
                touchMode = TouchMode.TOUCH_ZOOM;
                activity.hideSlider();
                break;
            }
        }
        if (newMode != TouchMode.TOUCH_ZOOM) {
            onModeChanged();
        }
    }

    /**
     * Reads the filter state on the caller's thread; the filter exists only after setBitmap, so an
     * earlier call throws NullPointerException.
     */
    public boolean canUndo() {
        return grabCutFilter.isUndoModeAvailable();
    }

    /**
     * Queued so it runs after pending stroke jobs. It steps the filter back, copies its mask, sets
     * the undo and redo buttons from what the filter still allows, blurs unless the raw mask is
     * enabled, and writes maskBitmap. With the raw mask it also rebuilds the cutout, and
     * subclasses are notified on the main looper.
     */
    public void undo() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                activity.showDefaultProgress(true);
                grabCutFilter.undoFilter();
                grabCutFilter.getProcessedMaskMat(maskMat);
                showLoading(grabCutFilter.isUndoModeAvailable());
                setBusy(grabCutFilter.isRedoModeAvailable());
                if (!useRawMask) {
                    Imgproc.GaussianBlur(maskMat, maskMat, new Size(5, 5), 0.0);
                }
                Utils.matToBitmap(maskMat, maskBitmap);
                if (useRawMask) {
                    saveCutout();
                }
                activity.hideProgress();
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onProcessingChanged(false);
                    }
                });
            }
        });
    }

    /**
     * Mirrors undo but steps the filter forward; both end with the same button, blur, bitmap and
     * notify sequence.
     */
    public void redo() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                activity.showDefaultProgress(true);
                grabCutFilter.applyRedoMode();
                grabCutFilter.getProcessedMaskMat(maskMat);
                showLoading(grabCutFilter.isUndoModeAvailable());
                setBusy(grabCutFilter.isRedoModeAvailable());
                if (!useRawMask) {
                    Imgproc.GaussianBlur(maskMat, maskMat, new Size(5, 5), 0.0);
                }
                Utils.matToBitmap(maskMat, maskBitmap);
                if (useRawMask) {
                    saveCutout();
                }
                activity.hideProgress();
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onProcessingChanged(false);
                    }
                });

            }
        });
    }

    protected abstract void onProcessingChanged(boolean giveOverlayMode);

    public void setFirstTouchListener(Callbacks.SimpleCallback listener) {
        this.firstTouchListener = listener;
    }

    /**
     * Posts activity.setUndoSelected(show) to the main thread, so executor jobs can call it.
     */
    public void showLoading(final boolean show) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.setUndoSelected(show);
            }
        });
    }

    /**
     * Posts activity.setRedoSelected(busy) to the main thread, so executor jobs can call it.
     */
    public void setBusy(final boolean busy) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                activity.setRedoSelected(busy);
            }
        });
    }

    protected void enableForegroundFilter() {
        if (grabCutFilter != null) {
            grabCutFilter.enableMagicBrushMode();
        }
    }

    protected void enableBackgroundFilter() {
        if (grabCutFilter != null) {
            grabCutFilter.enableMagicEraseMode();
        }
    }

    @Override
    public void onSliderChanged(Enums.SliderType sliderType, int sliderId, int progress) {
        // Only slider id 1 is handled. Progress 0 to 100 maps to smoothness 1 to 15; for example,
        // 50 gives 50 * 14 / 100 + 1 = 8.
        if (sliderId == 1) {
            setSmoothnessRadius(progress * 14 / 100 + 1);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Zoom is multiplied by each step's factor and rendered live while below 3; at 3 or
            // more it is pinned to 3 and only the transform is updated.
            zoom *= scaleGestureDetector.getScaleFactor();
            if (zoom < 3) {
                viewTransform.setScale(zoom);
                gpuImageView.updateZoom(zoom, viewTransform.computeOffsetX(), viewTransform.computeOffsetY());
                gpuImageView.requestRender();
            } else {
                zoom = 3;
                viewTransform.setScale(zoom);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            super.onScaleEnd(scaleGestureDetector);
            // Zooming out below 1 snaps back to 1 and resets the transform. The final zoom is then
            // rendered, and the brush radius is resent so the filter gets the new square-root zoom
            // factor.
            if (zoom < 1) {
                zoom = 1;
                viewTransform.reset();
            }
            gpuImageView.updateZoom(zoom, viewTransform.computeOffsetX(), viewTransform.computeOffsetY());
            setBrushRadius(brushRadius);
            gpuImageView.requestRender();
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Returning true lets the detector go on to deliver onScale calls.
            return true;
        }
    }
}
