/*
 * Lets the user paint a one-channel mask over a bitmap with a round brush and feeds it to a native
 * GrabCut point filter. Select strokes paint white and erase strokes paint black. setBitmap builds
 * the OpenCV mats and the result bitmap, then configures the filter on a single-thread executor.
 * handleTouch records each stroke as a Path, and onDraw rasterizes that path into resultBitmap
 * through a screen-to-image transform. When the finger lifts, commitStroke reads resultBitmap back
 * into maskMat on the executor. Subclasses render through updatePreview, onModeChanged and
 * onStrokeStart; background jobs report back to the UI through mainHandler, and release frees the
 * bitmaps, mats and filter.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.belnetec.jni.EdgePreservingGrabCutPointFilter;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.BaseFragment;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * <code>BrushMaskView</code> is a view that allows users to draw a mask over an image.
 */
public abstract class BrushMaskView extends View implements Callbacks.SliderCallback, Callbacks.ValueCallback
        , Callbacks.CountCallback, UiControlTools.SliderListener, UiControlTools.OnTouchModeChangeListener {

    /**
     * White round-capped stroke used by onDraw in select mode; its width tracks brushRadius times
     * 4dp.
     */
    private Paint selectPaint;
    /**
     * Black counterpart of selectPaint, used by onDraw in erase mode.
     */
    private Paint erasePaint;
    /**
     * Only replaced by sourceBitmap in setBitmap when it is already non-null; recycled in release.
     */
    protected Bitmap displayBitmap;
    protected Bitmap sourceBitmap;
    /**
     * Image-sized bitmap holding the mask as drawn: onDraw paints strokes into it, and
     * commitStroke converts it back to gray into maskMat.
     */
    protected Bitmap resultBitmap;
    /**
     * CV_8UC1 mask with the image's size. If it is set before setBitmap, setBitmap keeps it and
     * passes it to the filter as the existing mask.
     */
    protected Mat maskMat;
    protected TouchMode touchMode;
    /**
     * Written only by onModeChanged, for the two brush modes.
     */
    protected TouchMode lastTouchMode;
    private Path strokePath;
    private float lastX;
    private float lastY;
    private EdgePreservingGrabCutPointFilter grabCutFilter;
    /**
     * Screen coordinates of each brush-mode touch event. Access is guarded by the lock on this
     * view, because the executor clears the list after a commit.
     */
    private ArrayList<Point> touchPoints;

    protected TouchMode defaultTouchMode = TouchMode.MANUAL_SELECT_MODE;
    private boolean hasTouch = false;
    private Paint previewStrokePaint;
    /**
     * Brush radius in slider units 1..20. The default of 10 gives progress 10*100/20 = 50, the
     * midpoint of the 0..100 slider handled by onValue.
     */
    private int brushRadius = 10;
    private int brushRadiusProgress = brushRadius * 100 / 20;
    /**
     * Same 1..20 scale as brushRadius; the default of 10 maps to progress 50, matching onCount.
     */
    private int edgeStrength = 10;
    private int edgeStrengthProgress = edgeStrength * 100 / 20;
    /**
     * Border smoothing radius; onSliderChanged maps slider 0..100 onto 1..15.
     */
    private int smoothnessRadius = 7;
    /**
     * panX/panY hold the view centre, set in onSizeChanged; zoom is copied from the viewport scale
     * on each handleTouch.
     */
    private float panX = 0;
    private float panY = 0;
    private float zoom = 1f;

    /**
     * Image pixels per view pixel. Both axes use the larger ratio so the whole image fits: a
     * 2000x1000 image in a 1000x800 view gives 2.0 and 1.25, and both become 2.0.
     */
    private float scaleX = 1F, scaleY = 1F;
    /**
     * Side of the magnifier drawn by drawBrushPreview, a quarter of the screen width (270 on a
     * 1080-wide screen).
     */
    private int previewSize;
    private int previewDiameter;
    private BaseActivity activity;
    protected boolean firstDraw = true;
    protected Callbacks.SimpleCallback firstTouchListener;
    private Point currentTouch;
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Single thread that runs all filter and maskMat work, so setup, strokes, smoothing and passes
     * execute in submit order.
     */
    private ExecutorService executor;

    private BaseFragment fragment;
    private int imageWidth ,imageHeight;
    private int viewWidth ,viewHeight;
    /**
     * The first onSizeChanged skips updatePreview because setBitmap already issued one with
     * isSizeChange true.
     */
    private boolean sizeInitialized = false;
    /**
     * Four-channel scratch mat used by refreshPreview to expand the gray mask before Marshmallow.
     */
    private Mat rgbaMat;
    /**
     * RGB copy of the source, without alpha, used by the filter and by saveResult.
     */
    private Mat sourceMat;

    public TouchMode getTouchMode() {
        return touchMode;
    }

    public TouchMode getDefaultTouchMode() {
        return defaultTouchMode;
    }

    /**
     * When set, Gaussian blur is skipped, and applyFirstPass and applySecondPass also call
     * saveResult.
     */
    private boolean blurSkipped = false;


    /**
     * grabCutFilter is created in setBitmap, so setBitmap must run first.
     */
    public boolean canUndo() {
        return grabCutFilter.isUndoModeAvailable();
    }

    public boolean canRedo() {
        return grabCutFilter.isRedoModeAvailable();
    }

    /**
     * The context must be both a BaseActivity and an AppBaseActivity. The current fragment is
     * captured once here and later cast to RippleEditFragment. setWillNotDraw(false) lets onDraw
     * run.
     */
    public BrushMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (BaseActivity) context;
        inflater = LayoutInflater.from(activity);
        executor = ExecutorFactory.createSingleThreadExecutor();
        fragment = ((AppBaseActivity) activity).getCurrentFragment();
        setWillNotDraw(false);
        initPaints();
        viewport =  new ViewTransform();

    }

    /**
     * Both brush paints get stroke width brushRadius times 4dp; for example, radius 10 at density
     * 2 gives 10 * 8 = 80 screen pixels before onDraw's canvas scaling.
     */
    protected void initPaints() {
        final float dp = AppUtils.dpToPx(activity, 4);
        selectPaint = new Paint();
        selectPaint.setColor(Color.argb(255, 255, 255, 255));
        selectPaint.setStyle(Paint.Style.STROKE);
        selectPaint.setStrokeWidth(brushRadius * dp);
        selectPaint.setStrokeCap(Paint.Cap.ROUND);
        selectPaint.setAntiAlias(true);

        erasePaint = new Paint();
        erasePaint.setColor(Color.argb(255, 0, 0, 0));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(brushRadius * dp);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setAntiAlias(true);

        strokePath = new Path();

        previewStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewStrokePaint.setColor(Color.argb(255, 255, 255, 255));
        previewStrokePaint.setStyle(Paint.Style.STROKE);
        previewStrokePaint.setStrokeWidth(dp);
    }


    public void setBitmap(final Bitmap bitmap) {
        sourceBitmap = bitmap;

        // A display bitmap is swapped to the new source only if one already exists.
        if (displayBitmap != null)
            displayBitmap = sourceBitmap;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // previewDiameter equals previewSize, so the magnifier's source and dest rects are square.
        previewSize = metrics.widthPixels / 4;
        previewDiameter = previewSize;
        imageWidth =  sourceBitmap.getWidth();
        imageHeight =sourceBitmap.getHeight();
        Mat rgbMat = new Mat();
        // bitmapToMat yields RGBA; the filter and saveResult work on the three-channel RGB mat
        // produced next.
        Utils.bitmapToMat(bitmap, rgbMat); // Convert bitmap to Mat (RGBA)
        sourceMat = new Mat();
        Imgproc.cvtColor(rgbMat, sourceMat, Imgproc.COLOR_RGBA2RGB);
        rgbMat.release();
        resultBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), AppUtils.getBitmapConfig(bitmap));
        // A preset mask is kept and marked with hasMask so the filter setup job can seed the
        // filter with it. Otherwise an all-zero mask is created.
        if (maskMat == null) {
            maskMat = new Mat();
            maskMat.create(resultBitmap.getHeight(), resultBitmap.getWidth(), CvType.CV_8UC1);
            maskMat.setTo(new Scalar(0));
            hasMask = false;
        } else {
            hasMask = true;
        }
        // Seeds resultBitmap with the current mask so new strokes are painted on top of it.
        Utils.matToBitmap(maskMat, resultBitmap);
        rgbaMat = new Mat();
        rgbaMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
        // The filter is created only once. Its setup is queued on the executor, so it runs before
        // any stroke or pass job submitted later. The brush radius is passed with sqrt(zoom), and
        // the job reads hasMask and maskMat when it runs.
        if (grabCutFilter == null) {
            grabCutFilter = new EdgePreservingGrabCutPointFilter();
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    grabCutFilter.setOriginalMat(sourceMat);
                    grabCutFilter.setBrushRadius(brushRadius, (float) Math.sqrt(zoom));
                    grabCutFilter.setEraseRadius(brushRadius, (float) Math.sqrt(zoom));
                    grabCutFilter.setEdgeStrength(edgeStrength);
                    if (hasMask) {
                        grabCutFilter.setManualBrushMask(maskMat);
                    }
                }
            });
        }
        // Each new bitmap starts with an empty touch history.
        touchPoints = new ArrayList<>();
        updatePreview(true);
    }

    public void skipBlur() {
        blurSkipped = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float paddingX = getPaddingLeft() + getPaddingRight();
        float paddingY = getPaddingTop() + getPaddingBottom();

        // Padding is removed so that scale and centre refer to the content area.
        viewWidth = (int) (w - paddingX);
        viewHeight = (int) (h - paddingY);
        scaleX = (float) imageWidth / viewWidth;
        scaleY = (float) imageHeight / viewHeight;
        scaleX = Math.max(scaleX, scaleY);
        scaleY = scaleX;

        // The image centre at zero viewport offset is the content centre; handleTouch and onDraw
        // add the viewport offset to it.
        panX = viewWidth / 2;
        panY = viewHeight / 2;

        // Later size changes redraw the preview with isSizeChange true.
        if (sizeInitialized)
            updatePreview(true);

        sizeInitialized = true;

    }

    public int getEdgeStrengthProgress() {
        return edgeStrengthProgress;
    }

    public int getBrushRadiusProgress() {
        return brushRadiusProgress;
    }


    /**
     * Subclasses render the image and mask. The argument is true after setBitmap or a later resize
     * and false after mask edits; it can be called from the executor thread.
     */
    protected abstract void updatePreview(boolean isSizeChange);

    /**
     * The filter receives the radius together with sqrt(zoom); at zoom 4 that factor is 2. The
     * paint widths change immediately, and onDraw's canvas scale then turns them into image
     * pixels.
     */
    public void setBrushRadius(final int brushRadius) {
        this.brushRadius = brushRadius;
        if (grabCutFilter != null) {
            grabCutFilter.setBrushRadius(this.brushRadius, (float) Math.sqrt(zoom));
            grabCutFilter.setEraseRadius(this.brushRadius, (float) Math.sqrt(zoom));
        }
        float dp = AppUtils.dpToPx(activity, 4);
        if (selectPaint != null) {
            selectPaint.setStrokeWidth(this.brushRadius * dp);
        }
        if (erasePaint != null) {
            erasePaint.setStrokeWidth(this.brushRadius * dp);
        }
    }

    /**
     * Stores the 1..20 strength and forwards it to the filter if it exists.
     */
    public void setEdgeStrength(final int edgeStrength) {
        this.edgeStrength = edgeStrength;
        if (grabCutFilter != null) {
            grabCutFilter.setEdgeStrength(this.edgeStrength);
        }

    }

    public int getSmoothnessRadius() {
        return smoothnessRadius;
    }

    /**
     * Work runs only when the value actually changes. Smoothing is queued behind any pending
     * stroke work, and the progress indicator is hidden by the same job.
     */
    protected void setSmoothnessRadius(final int smoothnessRadius) {
        if (this.smoothnessRadius != smoothnessRadius) {
            this.smoothnessRadius = smoothnessRadius;
            showProgress();
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    applySmoothing();
                    hideProgress();
                }
            });
        }
    }
    /**
     * Runs on the executor. The filter smooths the mask borders in place, a 5x5 blur is added
     * unless skipped, and the result is copied into resultBitmap for the preview.
     */
    private void applySmoothing() {
        grabCutFilter.smoothenBorders(maskMat, smoothnessRadius);
        if (!blurSkipped)
            Imgproc.GaussianBlur(maskMat, maskMat, new Size(5, 5), 0);
        Utils.matToBitmap(maskMat, resultBitmap);

        updatePreview(false);

        // Only the first completed edit notifies firstTouchListener and sets the fragment's undo
        // and redo state. Those calls are posted to the main thread because this code runs on the
        // executor.
        if (firstDraw) {
            firstDraw = false;
            if (firstTouchListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        firstTouchListener.onDone();


                        ((RippleEditFragment) fragment).setUndoSelected(true);
                        ((RippleEditFragment) fragment).setRedoVisible(false);
                    }
                });


            }
        }
    }

    /**
     * From Marshmallow on, the one-channel mask is converted straight into the bitmap. Earlier
     * versions first expand gray to RGBA in rgbaMat, and rgbaMat is released afterwards so the
     * next call's create reallocates it.
     */
    private void refreshPreview() {
        if (AppUtils.isAtLeastMarshmallow()) {
            Utils.matToBitmap(maskMat, resultBitmap);
        } else {
            rgbaMat.create(maskMat.rows(), maskMat.cols(), CvType.CV_8UC4);
            Imgproc.cvtColor(maskMat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
            Utils.matToBitmap(rgbaMat, resultBitmap);
            rgbaMat.release();

        }
        updatePreview(false);
        if (firstDraw) {
            firstDraw = false;
            if (firstTouchListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        firstTouchListener.onDone();

                        ((RippleEditFragment) fragment).setUndoSelected(true);
                        ((RippleEditFragment) fragment).setRedoVisible(false);
                    }
                });


            }
        }
    }

    /**
     * Same flow as applySmoothing but without the Gaussian blur; commitStroke calls it after each
     * stroke.
     */
    private void applyEdgeSmoothing() {
        grabCutFilter.smoothenBorders(maskMat, smoothnessRadius);
        Utils.matToBitmap(maskMat, resultBitmap);
        updatePreview(false);
        if (firstDraw) {
            firstDraw = false;
            if (firstTouchListener != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        firstTouchListener.onDone();

                        ((RippleEditFragment) fragment).setUndoSelected(true);
                        ((RippleEditFragment) fragment).setRedoVisible(false);
                    }
                });


            }
        }
    }

    /**
     * Copies source pixels where the mask is nonzero onto a black RGB mat. applyColorMask then
     * turns resultBitmap into alpha, and the cutout is stored on MainApplication.
     */
    protected void saveResult() {
        Mat resultMat = new Mat();
        resultMat.create(sourceMat.rows(), sourceMat.cols(), CvType.CV_8UC3);
        resultMat.setTo(new Scalar(0, 0, 0));
        sourceMat.copyTo(resultMat, maskMat);
        Bitmap resultDst = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), AppUtils.getBitmapConfig(sourceBitmap));
        Utils.matToBitmap(resultMat, resultDst, true);
        resultDst = applyColorMask(resultDst, resultBitmap, Color.BLACK);
        MainApplication.getInstance().setBitmap(resultDst);
        resultMat.release();




    }

    /**
     * Both bitmaps must share bitmap1's width and height, because each getPixels call reads w*h
     * pixels. Pixels whose mask value equals color become transparent. The others keep their
     * color, with alpha ANDed against the mask's low byte shifted into the alpha slot.
     */
    public static Bitmap applyColorMask(Bitmap bitmap1, Bitmap bitmap2, final int color) {

        int w = bitmap1.getWidth(), h = bitmap1.getHeight();
        Bitmap dst = bitmap1.copy(Bitmap.Config.ARGB_8888, true);

        dst.setHasAlpha(true);

        int[] pixels1 = new int[w * h];

        bitmap1.getPixels(pixels1, 0, w, 0, 0, w, h);

        int[] pixels2 = new int[w * h];

        bitmap2.getPixels(pixels2, 0, w, 0, 0, w, h);

        // Example with a gray mask pixel 0xFF808080: shifting left by 24 gives 0x80000000, OR
        // 0x00FFFFFF gives 0x80FFFFFF. An opaque source pixel therefore ends with alpha 0x80,
        // while a Color.BLACK mask pixel is cleared to transparent.
        for (int i = 0; i < pixels1.length; i++) {
            pixels1[i] = (pixels2[i] == color) ? Color.TRANSPARENT : pixels1[i];
            pixels1[i] = pixels1[i] & ((pixels2[i] << 24) | 0x00FFFFFF);
        }

        dst.setPixels(pixels1, 0, w, 0, 0, w, h);

        return dst;


    }
    /**
     * Shown before executor work and hidden by that work.
     */
    private void showProgress() {
        if (activity != null)
            activity.showProgress(false, activity.getString(R.string.string_processing));
    }

    private void hideProgress() {
        if (activity != null)
            activity.hideProgress();
    }



    /**
     * Tells the filter setup job in setBitmap whether maskMat came from outside and must seed the
     * filter.
     */
    private boolean hasMask = false;

    /**
     * Acts only in the two brush modes. The strokes are already rasterized into resultBitmap by
     * onDraw, so the job reads that bitmap under the view lock, converts it to gray in maskMat and
     * hands it to the filter. It then clears touchPoints, refreshes and smooths the preview,
     * enables undo and disables redo. The two branches differ only in the filter setter they call.
     */
    private void commitStroke() {
        if (touchMode == TouchMode.MANUAL_SELECT_MODE || touchMode == TouchMode.MANUAL_ERASE_MODE) {
            switch (touchMode) {
                case MANUAL_SELECT_MODE:
                    executor.submit(new Runnable() {

                        @Override
                        public void run() {
                            Mat tempMat = new Mat();
                            synchronized (BrushMaskView.this) {
                                Utils.bitmapToMat(resultBitmap, tempMat);
                            }
                            Imgproc.cvtColor(tempMat, maskMat, Imgproc.COLOR_RGBA2GRAY);
                            tempMat.release();
                            grabCutFilter.setManualBrushMask(maskMat);
                            synchronized (BrushMaskView.this) {
                                touchPoints.clear();
                            }
                            refreshPreview();
                            applyEdgeSmoothing();
                            setUndoEnabled(true);
                            setRedoEnabled(false);
                        }
                    });

                    break;
                case MANUAL_ERASE_MODE:
                    executor.submit(new Runnable() {

                        @Override
                        public void run() {
                            Mat tempMat = new Mat();
                            synchronized (BrushMaskView.this) {
                                Utils.bitmapToMat(resultBitmap, tempMat);
                            }
                            Imgproc.cvtColor(tempMat, maskMat, Imgproc.COLOR_RGBA2GRAY);
                            tempMat.release();
                            grabCutFilter.setManualEraseMask(maskMat);
                            synchronized (BrushMaskView.this) {
                                touchPoints.clear();
                            }
                            refreshPreview();
                            applyEdgeSmoothing();
                            setUndoEnabled(true);
                            setRedoEnabled(false);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Runs only while a finger is down and inside the image. The image rect on screen is its
     * centre, which is the view centre plus the viewport offset times half the view size, plus or
     * minus half the image size times zoom/scale. Example: a 2000-wide image at scale 2 and zoom 1
     * spans 500 screen pixels on each side of the centre.
     */
    private void drawBrushPreview(final Canvas canvas) {
        if (hasTouch) {
            float screenX = panX + viewport.getOffsetX() * (viewWidth /2.0f) ;
            float screenY = panY - viewport.getOffsetY() * (viewHeight /2.0f) ;

            float screenLeft = screenX - imageWidth /2.0f * zoom / scaleX;
            float screenTop = screenY - imageHeight /2.0f * zoom / scaleY;
            float screenRight = screenX + imageWidth /2.0f * zoom / scaleX;
            float screenBottom = screenY + imageHeight /2.0f * zoom / scaleY;

            if (currentTouch.x >= screenLeft && currentTouch.y >= screenTop && currentTouch.x <= screenRight && currentTouch.y <= screenBottom) {
                float relativeLeft,relativeTop;
                relativeLeft = (float) currentTouch.x - screenLeft ;
                relativeTop = (float) currentTouch.y - screenTop ;
                float finalX, finalY ;
                // Touch offset from the image's top-left, converted to image pixels; for example,
                // 300 screen pixels at scale 2 and zoom 1 lands on image x 600.
                finalX = relativeLeft / zoom * scaleX;
                finalY = relativeTop / zoom * scaleY;
                Paint previewPaint = new Paint();
                previewPaint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                previewPaint.setColor(0xff424242);
                canvas.drawCircle(previewSize /2, previewSize /2, previewDiameter /2, previewPaint);
                previewPaint.setXfermode( new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // The source rect is half previewSize wide around the touch and is drawn into a
                // previewSize rect, a 2x magnification; with previewSize 270 that is about 134
                // image pixels spread over 270.
                Rect src = new Rect((int) finalX - previewSize /4, (int) finalY - previewDiameter /4, (int) finalX + previewSize /4, (int) finalY + previewDiameter /4);
                Rect dest = new Rect(0, 0, previewSize, previewDiameter);
                canvas.drawBitmap(sourceBitmap, src, dest, previewPaint);

                // A small ring of radius previewSize/10 marks the brush centre in the magnifier.
                canvas.drawCircle(previewSize /2, previewSize /2, previewSize /10, previewStrokePaint);
            }
        }
    }

    /**
     * Sets the mode directly, without the bookkeeping that onModeChanged does.
     */
    public void setToolMode(final TouchMode mode) {
        this.touchMode = mode;
    }

    /**
     * Maps slider 0..100 to radius 1..20: 0 gives 1, 100 gives 20, other values give
     * ceil(v*20/100), so 37 becomes ceil(7.4) = 8. The raw progress is kept for
     * getBrushRadiusProgress.
     */
    @Override
    public void onValue(int value) {
        brushRadiusProgress = value;
        if (value == 0) value = 1;
        else if (value == 100) {
            value = 20;
        } else {
            value = (int) Math.ceil(value * 20f / 100);
        }
        if (brushRadius != value) {
            setBrushRadius(value);
        }
    }

    /**
     * Same mapping as onValue, applied to edge strength: 50 becomes 10 and 1 becomes ceil(0.2) =
     * 1.
     */
    @Override
    public void onCount(int count) {
        edgeStrengthProgress = count;
        if (count == 0) count = 1;
        else if (count == 100) {
            count = 20;
        } else {
            count = (int) Math.ceil(count * 20f / 100);
        }
        if (edgeStrength != count) {
            setEdgeStrength(count);
        }
    }

    protected LayoutInflater inflater = null;
    protected UiControlTools controlTools = null;

    /**
     * Select and erase also update lastTouchMode and defaultTouchMode. TOUCH_ZOOM only changes
     * touchMode and skips the abstract onModeChanged.
     */
    @Override
    public void onModeChanged(TouchMode mode, boolean isFullSelected) {
        boolean textureSelected = false;
        // The radius bar is shown only when the control tools are visible. The skip flag
        // suppresses this check for one call and is always cleared here.
        if (!skipVisibilityCheck && controlTools != null && controlTools.getVisibility() == VISIBLE) {
            textureSelected = true;
        }
        skipVisibilityCheck = false;
        switch (mode) {
            case MANUAL_SELECT_MODE:
                lastTouchMode = mode;
                touchMode = TouchMode.MANUAL_SELECT_MODE;
                defaultTouchMode = TouchMode.MANUAL_SELECT_MODE;
                if (textureSelected) {
                    ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                    ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                }
                break;
            case MANUAL_ERASE_MODE:
                lastTouchMode = mode;
                touchMode = TouchMode.MANUAL_ERASE_MODE;
                defaultTouchMode = TouchMode.MANUAL_ERASE_MODE;
                if (textureSelected) {
                    ((RippleEditFragment) fragment).setEdgeStrengthVisible(true);
                    ((RippleEditFragment) fragment).showRadiusSeekBar(this, getBrushRadiusProgress(), true);
                }
                break;
            case TOUCH_ZOOM:
                touchMode = TouchMode.TOUCH_ZOOM;
                break;
            default:
                break;
        }
        if(mode != TouchMode.TOUCH_ZOOM) {
            onModeChanged();
        }
    }

    public abstract void onModeChanged();
    public abstract void onStrokeStart();


    /**
     * Replaced by the transform passed to each handleTouch call; onDraw and drawBrushPreview read
     * its offsets.
     */
    private ViewTransform viewport;
    /**
     * Set only by an ACTION_MOVE inside the image, so a tap or a drag entirely outside the image
     * commits nothing on lift.
     */
    private boolean hasPendingEdit = false;

    private boolean skipVisibilityCheck = false;

    public void setFirstTouchListener(Callbacks.SimpleCallback callback) {
        this.firstTouchListener = callback;
    }


    /**
     * Posts to the main thread so executor jobs can call it.
     */
    public void setUndoEnabled(final boolean isEnable) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ((RippleEditFragment) fragment).setUndoSelected(isEnable);
            }
        });

    }

    public void setRedoEnabled(final boolean isEnable) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                ((RippleEditFragment) fragment).setRedoSelected(isEnable);
            }
        });
    }

    /**
     * Blocks a second pass while one is running. It is set on the caller's thread and cleared on
     * the main thread after the preview updates.
     */
    private boolean isProcessing = false;

    /**
     * On the executor, calls the filter's undoFilter and reads its processed mask into maskMat. It
     * then syncs the undo and redo buttons to the filter state, blurs unless skipped and copies
     * the mask into resultBitmap. With blur skipped, the cutout is also saved.
     */
    public void applyFirstPass() {
        if (isProcessing) return;
        isProcessing = true;
        showProgress();
        executor.submit(new Runnable() {

            @Override
            public void run() {
                grabCutFilter.undoFilter();
                grabCutFilter.getProcessedMaskMat(maskMat);
                setUndoEnabled(grabCutFilter.isUndoModeAvailable());
                setRedoEnabled(grabCutFilter.isRedoModeAvailable());
                if (!blurSkipped)
                    Imgproc.GaussianBlur(maskMat, maskMat, new Size(5, 5), 0);
                Utils.matToBitmap(maskMat, resultBitmap);
                if(blurSkipped) {
                    saveResult();
                }
                new Handler(activity.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        updatePreview(false);
                        hideProgress();
                        isProcessing = false;
                    }
                });

            }
        });
    }

    /**
     * Same sequence as applyFirstPass, but it calls the filter's applyRedoMode before reading the
     * mask.
     */
    public void applySecondPass() {
        if (isProcessing) return;
        isProcessing = true;
        showProgress();
        executor.submit(new Runnable() {

            @Override
            public void run() {
                grabCutFilter.applyRedoMode();
                grabCutFilter.getProcessedMaskMat(maskMat);
                setUndoEnabled(grabCutFilter.isUndoModeAvailable());
                setRedoEnabled(grabCutFilter.isRedoModeAvailable());
                if (!blurSkipped)
                    Imgproc.GaussianBlur(maskMat, maskMat, new Size(5, 5), 0);
                Utils.matToBitmap(maskMat, resultBitmap);
                if(blurSkipped) {
                    saveResult();
                }
                new Handler(activity.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        updatePreview(false);
                        hideProgress();
                        isProcessing = false;

                    }
                });

            }
        });
    }

    /**
     * Only slider id 1 acts. The mapping is value*14/100+1 in integer math: 0 gives 1, 50 gives 8,
     * 100 gives 15.
     */
    @Override
    public void onSliderChanged(Enums.SliderType sliderFor, int sliderId, int value) {
       if(sliderId==1)
        setSmoothnessRadius(value * 14 / 100 + 1);
    }

    /**
     * Recycles the bitmaps, including the one passed to setBitmap, deletes the native filter and
     * releases the mats.
     */
    public void release() {
        if (displayBitmap != null && !displayBitmap.isRecycled())
            displayBitmap.recycle();
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
            sourceBitmap.recycle();
        if (resultBitmap != null && !resultBitmap.isRecycled())
            resultBitmap.recycle();
        if (grabCutFilter != null)
            grabCutFilter.delete();
        if (maskMat != null)
            maskMat.release();
        if (sourceMat != null)
            sourceMat.release();
        if (rgbaMat != null)
            rgbaMat.release();

    }

    public VideoGPUImageView videoView;

    /**
     * Brush modes only. Each event is recorded, the image's screen rect is computed as in
     * drawBrushPreview, and the stroke path is updated. The method returns true in every case.
     */
    protected boolean handleTouch(ViewTransform transform,MotionEvent event) {
        viewport  =  transform;
        zoom = viewport.getScale();
        if (touchMode == TouchMode.MANUAL_SELECT_MODE || touchMode == TouchMode.MANUAL_ERASE_MODE) {
            float x0 = event.getX();
            float y0 = event.getY();
            synchronized (this) {
                touchPoints.add(new Point(x0, y0));
            }
            currentTouch = new Point(x0, y0);
            hasTouch = true;
            float screenX = panX + viewport.getOffsetX() * (viewWidth /2.0f) ;
            float screenY = panY - viewport.getOffsetY() * (viewHeight /2.0f) ;

            float screenLeft = screenX - imageWidth /2.0f * zoom / scaleX;
            float screenTop = screenY - imageHeight /2.0f * zoom / scaleY;
            float screenRight = screenX + imageWidth /2.0f * zoom / scaleX;
            float screenBottom = screenY + imageHeight /2.0f * zoom / scaleY;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                // A new stroke restarts the path at the touch point and notifies the subclass.
                case MotionEvent.ACTION_DOWN:
                    strokePath.reset();
                    strokePath.moveTo(x0, y0);
                    onStrokeStart();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves outside the image return before invalidate and before lastX/lastY are
                    // updated. The next inside point therefore curves from the last inside point.
                    if (x0 < screenLeft || y0 < screenTop || x0 > screenRight || y0 > screenBottom) {
                        return true;
                    }
                    hasPendingEdit = true;
                    // Uses the previous point as the control and the midpoint as the end. From
                    // (100,100) to (120,110), the curve ends at (110,105), which smooths jagged
                    // input.
                    strokePath.quadTo(lastX, lastY, (x0 + lastX) / 2, (y0 + lastY) / 2);
                    break;
                case MotionEvent.ACTION_UP:
                    // On lift, the path is cleared before the commit; commitStroke reads the
                    // strokes from resultBitmap, where onDraw already painted them.
                    strokePath.reset();
                    hasTouch = false;
                    if (hasPendingEdit) {
                        commitStroke();
                    }
                    hasPendingEdit = false;
                    break;
            }

            invalidate();

            // Stored after the switch so the next ACTION_MOVE curves from this point.
            lastX = x0;
            lastY = y0;
        }
        return true;
    }

    /**
     * Each draw repaints the whole current path into resultBitmap, so the mask grows while the
     * finger moves; the magnifier is then drawn over the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touchMode == null) return;
        switch (touchMode) {

            case MANUAL_SELECT_MODE:

                // Calculate screen-to-image transformation
                float screenX = panX + viewport.getOffsetX() * (viewWidth /2.0f) ;
                float screenY = panY - viewport.getOffsetY() * (viewHeight /2.0f) ;


                float screenLeft = screenX - imageWidth /2.0f * zoom / scaleX;
                float screenTop = screenY - imageHeight /2.0f * zoom / scaleY;

                // Scaling by scale/zoom and then translating by -screenLeft maps screen point p to
                // image pixel (p - screenLeft) * scale / zoom. With screenLeft 40, touch 540,
                // scale 2 and zoom 1, that is image x 1000, the same mapping drawBrushPreview
                // uses.
                Canvas resultCanvas = new Canvas(resultBitmap);
                resultCanvas.scale(scaleX / zoom, scaleY / zoom);
                resultCanvas.translate(-screenLeft, -screenTop);
                // Drawing into resultBitmap holds the lock that commitStroke takes while reading
                // the bitmap.
                synchronized (this) {
                    resultCanvas.drawPath(strokePath, selectPaint);
                }

                updatePreview(false);
                break;
            case MANUAL_ERASE_MODE:

                // Calculate screen-to-image transformation
                 screenX = panX + viewport.getOffsetX() * (viewWidth /2.0f);
                 screenY = panY - viewport.getOffsetY() * (viewHeight /2.0f);


                 screenLeft = screenX - imageWidth /2.0f * zoom / scaleX;
                 screenTop = screenY - imageHeight/2.0f * zoom / scaleY;

                // Same transform as select mode, but it paints with the black erase paint.
                resultCanvas = new Canvas(resultBitmap);
                resultCanvas.scale(scaleX / zoom, scaleY / zoom);
                resultCanvas.translate(-screenLeft, -screenTop);
                synchronized (this) {
                    resultCanvas.drawPath(strokePath, erasePaint);
                }

                updatePreview(false);
                break;
            case TOUCH_ZOOM:
                break;
        }
        // Drawn after the mode switch, so the magnifier appears in every mode while a brush touch
        // is active.
        drawBrushPreview(canvas);
    }

}
