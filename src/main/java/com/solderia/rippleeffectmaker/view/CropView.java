/*
 * Shows a bitmap under a movable crop box and cuts out the selected region. The view keeps the
 * bitmap's aspect ratio when measuring, and passes touches and box settings to a CropOverlay that
 * it creates on the first draw, using the canvas size. Ratio changes reach the overlay only once
 * it exists. cropBitmap maps the overlay's corner points into bitmap pixels on a worker thread and
 * hands the result to a callback on the main thread. For the bitmap to reach the overlay,
 * setBitmap must be called before the first draw, and cropBitmap reads the overlay's corners, so
 * it needs a draw to have happened first.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.CropOverlay;

public class CropView extends View implements View.OnTouchListener {

    /**
     * Zero means no bitmap has been set; onMeasure then falls back to the normal measuring.
     */
    private float bitmapRatio = 0;
    private float ratio = 1;
    private CropOverlay.SizeListener boxChangeListener;
    private Bitmap bitmap = null;
    private int viewWidth, viewHeight;
    private CropOverlay cropManager;
    private BaseActivity activity;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);

        activity = (BaseActivity) context;
        // Needed for onDraw to run on a plain View, because the overlay is drawn there.
        setWillNotDraw(false);

        setOnTouchListener(this);

        initTouch();
    }

    public void setBitmap(Bitmap b) {
        // Width divided by height; for example, a 1200x800 bitmap gives 1.5.
        bitmapRatio = (float) b.getWidth() / (float) b.getHeight();
        bitmap = b;
    }

    public float getBitmapRatio() {
        return bitmapRatio;
    }

    public void setOnBoxChangeListener(CropOverlay.SizeListener listener) {
        this.boxChangeListener = listener;
    }

    private void initTouch() {
        setOnTouchListener(this);
    }

    /**
     * If the overlay does not exist yet, the ratio is only stored in the field.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        if (cropManager != null) {
            cropManager.setAspectRatio(ratio);
        }
    }

    /**
     * The sharp, diff and imageDiff values go straight to the overlay's setCropConfig and are not
     * kept here.
     */
    public void updateBox(float ratio, boolean sharp, int diff, int imageDiff) {
        this.ratio = ratio;
        if (cropManager != null) {
            cropManager.setCropConfig(this.ratio, sharp, diff, imageDiff);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The size is taken from the canvas on each draw, but only the first one is used to build
        // the overlay.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

        if (cropManager == null) {
            // Created once, so later size changes do not rebuild it; note the argument order
            // passes height before width.
            cropManager = new CropOverlay(activity, bitmap, viewHeight, viewWidth, boxChangeListener);
        }

        if (cropManager != null) {
            cropManager.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Fits the largest box of the bitmap's ratio inside the offered size: width 1080, height
        // 1920, ratio 1.5 gives 1080 / 1.5 = 720 < 1920, so the height becomes 720; height 600
        // instead gives 720 >= 600, so the width becomes 600 * 1.5 = 900.
        if (bitmapRatio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            if ((float) width / bitmapRatio < height) {
                height = Math.round(width / bitmapRatio);
            } else {
                width = Math.round(height * bitmapRatio);
            }

            // EXACTLY forces the parent to use the fitted size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before the first draw there is no overlay, so false is returned and the touch is not
        // consumed.
        if (cropManager != null) {
            cropManager.onTouchEvent(event);

            // Only move events trigger a redraw, so the box follows the finger while it is being
            // dragged.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                invalidate();
            }
            return true;
        }
        return false;
    }

    /**
     * widthRatio and heightRatio give the bitmap's extent in overlay units; a 2000 px wide bitmap
     * with widthRatio 1000 gives 2 px per unit, so a top-left x of 100 starts the crop at pixel
     * 200.
     */
    public void cropBitmap(final Bitmap bitmap, final float widthRatio, final float heightRatio, final Callbacks.BitmapCallback callback) {
        setBitmap(bitmap);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.showProgress(false, activity.getString(R.string.string_processing));
                final Bitmap croppedBitmap;
                final int defaultHeight = CropView.this.bitmap.getHeight();
                final int defaultWidth = CropView.this.bitmap.getWidth();
                float pixelsPerOverlayX = defaultWidth / widthRatio;
                float pixelsPerOverlayY = defaultHeight / heightRatio;
                // If either corner is missing, the whole bitmap is returned uncropped.
                if (cropManager.getCropTopLeft() != null
                        && cropManager.getCropBottomRight() != null) {
                    float startY = cropManager.getCropTopLeft().y * pixelsPerOverlayY;
                    float startX = cropManager.getCropTopLeft().x * pixelsPerOverlayX;
                    float endX = cropManager.getCropBottomRight().x * pixelsPerOverlayX;
                    float endY = cropManager.getCropBottomRight().y * pixelsPerOverlayY;
                    int height = (int) (endY - startY);
                    int width = (int) (endX - startX);

                    // Clamps the region to the bitmap edge: with a height of 1000, startY 300 and
                    // a crop height of 750, 300 + 750 = 1050 >= 1000, so the height becomes 700.
                    if (defaultHeight <= ((int) startY) + height) {
                        height = defaultHeight - ((int) startY);
                    }
                    if (defaultWidth <= ((int) startX) + width) {
                        width = defaultWidth - ((int) startX);
                    }

                    // A recycled bitmap cannot be read, so the result is null, which is reported
                    // as an error below.
                    croppedBitmap = !CropView.this.bitmap.isRecycled() ?
                            Bitmap.createBitmap(CropView.this.bitmap,
                                    (int) startX, (int) startY, width, height) : null;
                } else {
                    croppedBitmap = CropView.this.bitmap;
                }
                // Posting to the main looper makes the callback run on the UI thread even though
                // the crop ran on the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            if (croppedBitmap != null) {
                                callback.onBitmap(croppedBitmap);
                            } else {
                                // An empty VolleyError acts as a generic failure signal, since no
                                // specific cause is recorded.
                                callback.onError(new VolleyError());
                            }
                        }
                    }
                });
            }
        });

        thread.start();
    }

}
