/*
 * Draws a crop rectangle over an image and lets the user move or resize it by touch, all in the
 * overlay's own pixel space of mImagePixelWidth by mImagePixelHeight. Nothing is drawn and touches
 * are ignored until setCropConfig or setAspectRatio sets a positive ratio and builds mCropRect
 * centred on the image. onTouchEvent picks a handle on touch down, then each move turns the finger
 * delta into a candidate rectangle in resizeRect, which clampRect accepts, partly accepts or
 * rejects. Changes report the crop size, scaled to the bitmap's pixels, through SizeListener.
 */
package com.solderia.rippleeffectmaker.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.ResourceHelper;

public class CropOverlay
{
    public CropOverlay(Context context, Bitmap bitmap, int imagePixelHeight, int imagePixelWidth, float handleSize)
    {
        mImagePixelHeight = imagePixelHeight;
        mImagePixelWidth = imagePixelWidth;
        // The touch radius is 8% of the screen width, e.g. 80 px on a 1000 px wide screen.
        // handleSize is static, so this value is shared by every instance.
        this.handleSize = AppUtils.getScreenWidth(context) * 0.08f;

        mShadePaint = ResourceHelper.getShadePaint();
        mGridPaint = ResourceHelper.getGridPaint();
        mHandlePaint = ResourceHelper.getHandlePaint(context);
        mBorderPaint = ResourceHelper.getBorderPaint(context);

        mBitmap = bitmap;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Both insets are dp values derived from ResourceHelper's base sizes and converted to
        // pixels for this display, e.g. a leftBound of 3 dp becomes 6 px at density 2.
        handleInsetX = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                leftBound,
                displayMetrics);

        handleInsetY = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                rightBound,
                displayMetrics);

        // Corner marks are 20 dp long, and four of these lengths also set the minimum crop size in
        // clampRect.
        handleLength = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20,
                displayMetrics);
    }

    public CropOverlay(Context context, Bitmap bitmap, int curvedHeight, int curvedWidth, SizeListener sizeListener) {
        this(context, bitmap, curvedHeight, curvedWidth, CropOverlay.handleSize);
        // Set after delegating, so notifySizeChanged reports from the next setCropConfig or drag
        // on.
        this.sizeListener = sizeListener;
    }


    public void draw(Canvas canvas)
    {
        // mAspectRatio stays 0 and mCropRect null until setCropConfig runs. The drawing order puts
        // the shade under the grid, border and handles.
        if (mAspectRatio > 0 && mCropRect != null) {
            drawShade(canvas);

            drawGrid(canvas);

            canvas.drawRect(mCropRect, mBorderPaint);

            drawHandles(canvas);
             }
    }

    // Picks the handle on touch down and moves or resizes the crop rect while dragging
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches are only acted on once a ratio is set, but true is returned in every case so the
        // view keeps receiving the rest of the gesture.
        if (mAspectRatio > 0) {
            int action = event.getAction();
            float x = event.getX();
            float y = event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The handle is chosen once per gesture. INVALID means the touch missed both
                    // the rectangle and its handles, and resizeRect has no case for it.
                    activeHandle = hitTestHandle(x, y, mCropRect);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // -1 marks that no drag is in progress, so the first move of the next gesture
                    // only records its position instead of jumping by the distance from the last
                    // gesture.
                    touchX = -1;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchX != -1) {
                        // Deltas are relative to the previous move event, e.g. going from (100,
                        // 50) to (110, 55) gives dx 10 and dy 5.
                        mCropRect = resizeRect(activeHandle, x - touchX, y - touchY, mCropRect);
                    }
                    // Fires on every move, including the first one that only records the position.
                    notifySizeChanged();
                    touchX = x;
                    touchY = y;
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    // Related to our final crop size
    public void setAspectRatio(float aspectRatio)
    {
        // Passing -1 sizes keeps the current image dimensions, and free resizing is switched off.
        setCropConfig(aspectRatio, false, -1, -1);
    }

    public void setCropConfig(float aspectRatio, boolean freeResize, int imageWidth, int imageHeight)
    {
        // Both dimensions are updated together, and only when a positive width is given.
        if (imageWidth > 0) {
            mImagePixelWidth = imageWidth;
            mImagePixelHeight = imageHeight;
        }

        this.freeResize = freeResize;

        // A non-positive ratio keeps the previous one, so a call can re-centre the crop without
        // changing its shape.
        if (aspectRatio > 0) {
            mAspectRatio = aspectRatio;
        }

        float centerX = (float)(mImagePixelWidth/2.0);
        float centerY = (float)(mImagePixelHeight/2.0);

        float cropWidth;
        float cropHeight;

        // Example with a 1000 x 800 image and scale 1: ratio 2 gives 1000 x 500, which fits, so
        // the crop is (0, 150, 1000, 650). Ratio 1 would need a height of 1000, so the
        // height-limited branch yields 800 x 800 at (100, 0, 900, 800).
        if (isWidthLimited())
        {
            cropWidth = mImagePixelWidth * scale;
            cropHeight = cropWidth / mAspectRatio;
        }
        else
        {
            cropHeight = mImagePixelHeight * scale;
            cropWidth = mAspectRatio * cropHeight;
        }

        // Any previous crop is replaced by a new one centred on the image.
        mCropRect = new RectF(
                centerX - cropWidth / 2.0f,
                centerY - cropHeight / 2.0f,
                centerX + cropWidth / 2.0f,
                centerY + cropHeight / 2.0f);

        notifySizeChanged();
    }

    /**
     * The point is in overlay pixel space, not bitmap pixels, and is null until a crop
     * configuration has been set.
     */
    public PointF getCropTopLeft()
    {
        if (mCropRect != null)
            return new PointF(mCropRect.left, mCropRect.top);
        return null;
    }


    public PointF getCropBottomRight()
    {
        return mCropRect != null ? new PointF(mCropRect.right, mCropRect.bottom) : null;
    }

    /**
     * In fixed-ratio mode a corner drag derives the vertical change from dx, which keeps the
     * ratio. With ratio 2, dragging the top-left corner by dx 20 moves left by 20 and top by 10,
     * so a 400 x 200 crop becomes 380 x 190.
     */
    private RectF resizeRect(int handle, float dx, float dy, RectF rect)
    {
        RectF rect_new = new RectF();

        switch (handle)
        {
            case TOP_LEFT:
                rect_new.set(rect.left + dx,
                        rect.top + (freeResize ? dy : dx / mAspectRatio),
                        rect.right,
                        rect.bottom);
                break;

            case TOP_RIGHT:
                // Moving right grows the width by dx, so top moves up by dx / ratio to grow the
                // height in the same proportion.
                rect_new.set(rect.left,
                        rect.top + (freeResize ? dy : (-1) * dx / mAspectRatio),
                        rect.right + dx,
                        rect.bottom);
                break;

            case BOTTOM_RIGHT:
                rect_new.set(rect.left,
                        rect.top,
                        rect.right + dx,
                        rect.bottom + (freeResize ? dy : dx / mAspectRatio));
                break;

            case BOTTOM_LEFT:
                rect_new.set(rect.left + dx,
                        rect.top,
                        rect.right,
                        rect.bottom + (freeResize ? dy : (-1) * dx / mAspectRatio));
                break;

            case TOP:
                if (freeResize)
                    rect_new.set(rect.left, rect.top + dy, rect.right, rect.bottom);
                break;

            // Edge cases move a single side; hitTestHandle returns them only when freeResize is
            // on.
            case RIGHT:
                rect_new.set(rect.left, rect.top, rect.right + dx, rect.bottom);
                break;

            case BOTTOM:
                rect_new.set(rect.left, rect.top, rect.right, rect.bottom + dy);
                break;

            case LEFT:
                rect_new.set(rect.left + dx, rect.top, rect.right, rect.bottom);
                break;

            case TRANSLATE:
                rect_new.set(rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy);
                break;

            default:
                break;
        }

        // Every candidate goes through clampRect, which may hand back the unchanged old rectangle.
        rect_new = clampRect(rect_new, rect, handle);
        return rect_new;
    }


    /**
     * Corners are tested first, so a corner wins wherever its square overlaps an edge band or the
     * interior. Edge tests compare only one coordinate, so a touch within handleSize of the top
     * line counts as TOP even beyond the rectangle's left or right side.
     */
    private int hitTestHandle(float x, float y, RectF rect)
    {
        if (makeHandleRect(rect.left, rect.top).contains(x, y))
            return TOP_LEFT;

        if (makeHandleRect(rect.right, rect.top).contains(x, y))
            return TOP_RIGHT;

        if (makeHandleRect(rect.right, rect.bottom).contains(x, y))
            return BOTTOM_RIGHT;

        if (makeHandleRect(rect.left, rect.bottom).contains(x, y))
            return BOTTOM_LEFT;

        if (Math.abs(rect.top - y) < handleSize && freeResize)
            return TOP;

        if (Math.abs(rect.right - x) < handleSize && freeResize)
            return RIGHT;

        if (Math.abs(rect.bottom - y) < handleSize && freeResize)
            return BOTTOM;

        if (Math.abs(rect.left - x) < handleSize && freeResize)
            return LEFT;

        if (rect.contains(x, y))
            return TRANSLATE;

        return INVALID;
    }


    /**
     * Builds a square hit area with sides of 2 * handleSize, centred on the given point.
     */
    private RectF makeHandleRect(float x, float y)
    {
        return new RectF(x - handleSize,
                y - handleSize,
                x + handleSize,
                y + handleSize);
    }

    private RectF clampRect(RectF rect_new, RectF rect, int handle)
    {
        // A candidate narrower or shorter than handleInsetY plus four handle lengths is refused,
        // and the old rectangle is returned.
        if (((handleInsetY + handleLength * 4) > rect_new.width())
                || ((handleInsetY + handleLength * 4) > rect_new.height())) {
            Log.d("Translate", "false");
            return rect;
        }

        RectF boundRect = new RectF(0,
                0,
                mImagePixelWidth,
                mImagePixelHeight);

        if (boundRect.contains(rect_new)) {
            return rect_new;
        }
        else
        {
            Log.d("Translate", "false");

            // A move that would leave the image is split by axis: each axis takes the new position
            // only if both the old and the new rectangle lie strictly inside the image on that
            // axis. On a 1000 x 800 image, moving (10, 100, 510, 300) by (-20, 30) keeps left 10
            // and right 510 but takes top 130 and bottom 330.
            if (handle == TRANSLATE) {
                float newLeft = rect.left;
                float newTop = rect.top;
                float newRight = rect.right;
                float newBottom = rect.bottom;

                if (rect.left > 0 && rect.right< mImagePixelWidth) {
                    if (rect_new.left > 0 && rect_new.right < mImagePixelWidth) {
                        newLeft = rect_new.left;
                        newRight = rect_new.right;
                    }
                }

                if (rect.top > 0 && rect.bottom < mImagePixelHeight) {
                    if (rect_new.top > 0 && rect_new.bottom < mImagePixelHeight) {
                        newTop = rect_new.top;
                        newBottom = rect_new.bottom;
                    }
                }

                return new RectF(newLeft, newTop, newRight, newBottom);
            }
            else {
                // Resizes that would leave the image are rejected whole.
                return rect;
            }
        }
    }

    private void drawShade(Canvas canvas)
    {
        // Full-width strips cover the areas above and below the crop, and the side strips span
        // only the crop's height, so no area is shaded twice.
        canvas.drawRect(0, 0, mImagePixelWidth, mCropRect.top, mShadePaint);

        canvas.drawRect(0, mCropRect.bottom, mImagePixelWidth, mImagePixelHeight, mShadePaint);

        canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mShadePaint);

        canvas.drawRect(mCropRect.right, mCropRect.top, mImagePixelWidth, mCropRect.bottom, mShadePaint);
    }

    private void drawGrid(Canvas canvas)
    {
        // Lines at one and two thirds of each side form a 3 x 3 grid.
        float x_inc = mCropRect.width() / 3.0f;

        canvas.drawLine(mCropRect.left + x_inc, mCropRect.top, mCropRect.left + x_inc, mCropRect.bottom, mGridPaint);
        canvas.drawLine(mCropRect.right - x_inc, mCropRect.top, mCropRect.right - x_inc, mCropRect.bottom, mGridPaint);

        float y_inc = mCropRect.height() / 3.0f;

        canvas.drawLine(mCropRect.left, mCropRect.top + y_inc, mCropRect.right, mCropRect.top + y_inc, mGridPaint);
        canvas.drawLine(mCropRect.left, mCropRect.bottom - y_inc, mCropRect.right, mCropRect.bottom - y_inc, mGridPaint);
    }

    private void drawHandles(Canvas canvas)
    {
        // Each corner gets an L-shaped mark offset outward by the insets. Bars at the middle of
        // each side are added only in free-resize mode, matching the edge handles that
        // hitTestHandle accepts.
        float left = mCropRect.left;
        float right = mCropRect.right;
        float top = mCropRect.top;
        float bottom = mCropRect.bottom;

        canvas.drawLine(left-handleInsetX, top-handleInsetY, left-handleInsetX, top + handleLength, mHandlePaint);
        canvas.drawLine(left, top - handleInsetX, left + handleLength, top - handleInsetX, mHandlePaint);
        if (freeResize) {
            canvas.drawLine((left + right) / 2.0f - handleLength, top - handleInsetX,
                    (left + right) / 2.0f + handleLength, top - handleInsetX, mHandlePaint);
        }

        canvas.drawLine(right + handleInsetX, top-handleInsetY, right + handleInsetX, top + handleLength, mHandlePaint);
        canvas.drawLine(right, top - handleInsetX, right - handleLength, top - handleInsetX, mHandlePaint);
        if (freeResize) {
            canvas.drawLine(right + handleInsetX, (top + bottom) / 2.0f - handleLength,
                    right + handleInsetX, (top + bottom) / 2.0f + handleLength, mHandlePaint);
        }

        canvas.drawLine(left-handleInsetX, bottom+handleInsetY, left-handleInsetX, bottom - handleLength, mHandlePaint);
        canvas.drawLine(left, bottom + handleInsetX, left + handleLength, bottom + handleInsetX, mHandlePaint);
        if (freeResize) {
            canvas.drawLine((left + right) / 2.0f - handleLength, bottom + handleInsetX,
                    (left + right) / 2.0f + handleLength, bottom + handleInsetX, mHandlePaint);
        }

        canvas.drawLine(right + handleInsetX, bottom+handleInsetY, right + handleInsetX, bottom - handleLength, mHandlePaint);
        canvas.drawLine(right, bottom + handleInsetX, right - handleLength, bottom + handleInsetX, mHandlePaint);
        if (freeResize) {
            canvas.drawLine(left - handleInsetX, (top + bottom) / 2.0f - handleLength,
                    left - handleInsetX, (top + bottom) / 2.0f + handleLength, mHandlePaint);
        }
    }

    /**
     * True when a full-width crop at the current ratio fits the image height, e.g. 1000 / 2 = 500
     * < 800.
     */
    private boolean isWidthLimited()
    {
        float w = mImagePixelWidth * scale;
        float h = w / mAspectRatio;

        return h < mImagePixelHeight;
    }

    private void notifySizeChanged() {
        if (sizeListener != null) {
            if (mCropRect != null) {
                // Scales the crop from overlay pixels to bitmap pixels and truncates, e.g. a 500
                // px crop on a 1000 px overlay over a 2000 px bitmap reports 1000.
                int croppedWidth = (int)(mBitmap.getWidth() * mCropRect.width() / mImagePixelWidth);
                int croppedHeight = (int)(mBitmap.getHeight() * mCropRect.height() / mImagePixelHeight);
                sizeListener.onSizeChanged(croppedWidth, croppedHeight);
            }
        }
    }

    //---------------------------------------//

    private final float handleInsetX;
    /**
     * Corner marks are drawn this far outside the crop, and handleInsetY also feeds the minimum
     * crop size in clampRect.
     */
    private final float handleInsetY;
    private final float handleLength;

    private SizeListener sizeListener;

    /**
     * Static, so each constructor call resets the touch radius for all instances.
     */
    private static float handleSize = 40;

    private RectF mCropRect;

    private Paint mShadePaint;
    private Paint mGridPaint;
    private Paint mHandlePaint;
    private Paint mBorderPaint;

    private Bitmap mBitmap;

    /**
     * Overlay size in pixels, -1 until the constructor or setCropConfig supplies it.
     */
    private int mImagePixelWidth = -1;
    private int mImagePixelHeight = -1;

    private static final float baseWidth = ResourceHelper.getBaseWidth();
    private static final float baseHeight = ResourceHelper.getBaseHeight();

    /**
     * Example: base sizes 10 and 4 give a leftBound of 3 and a rightBound of 8.
     */
    private static final float leftBound = baseWidth / 2f - baseHeight / 2f;

    private static final float rightBound = baseWidth / 2f + leftBound;

    private boolean freeResize;
    /**
     * A value of 0 means no crop has been configured yet; draw and onTouchEvent both check it.
     */
    private float mAspectRatio = 0;
    /**
     * The fraction of the limiting image side that a new crop covers; 1 makes the crop fill that
     * side.
     */
    private float scale = 1;

    private boolean enabled = true;

    /**
     * Handle codes produced by hitTestHandle and consumed by resizeRect and clampRect.
     */
    private static final int INVALID = -1;
    private static final int TOP_LEFT = 1;
    private static final int TOP_RIGHT = 2;
    private static final int BOTTOM_RIGHT = 3;
    private static final int BOTTOM_LEFT = 4;
    private static final int TOP = 5;
    private static final int RIGHT = 6;
    private static final int BOTTOM = 7;
    private static final int LEFT = 8;
    private static final int TRANSLATE = 9;

    private float zoomLevel = 1;

    // touch variables
    float touchX = -1;
    /**
     * A touchX of -1 marks that no previous move position is known.
     */
    float touchY = -1;
    int activeHandle = -1;


    /**
     * Receives the crop size in bitmap pixels whenever the crop is set or dragged.
     */
    public interface SizeListener {
        void onSizeChanged(int imageWidth, int imageHeight);
    }

}
