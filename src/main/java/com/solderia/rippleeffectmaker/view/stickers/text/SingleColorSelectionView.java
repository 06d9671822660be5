/*
 * Custom view that lets the user pick a hue and saturation on a color wheel and a brightness on a
 * vertical bar. onSizeChanged works out all geometry from the padded size: wheel center and
 * radius, bar origin, indicator position and the selection dot. onTouch decides on ACTION_DOWN
 * whether the gesture drives the wheel or the bar. Each ACTION_MOVE then updates selectedColor or
 * brightness and calls notifyColorChanged. That method joins the wheel's hue and saturation with
 * the bar's brightness into one ARGB color for the listener. onDraw paints the cached wheel
 * bitmap, the gradient bar, the bracket-shaped brightness handle and the selection dot.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.filter.Callbacks.IntCallback;
import com.solderia.rippleeffectmaker.util.AppUtils;

public class SingleColorSelectionView extends View implements View.OnTouchListener {
    /**
     * Only SELECTION_NONE, SELECTION_COLOR and SELECTION_BRIGHTNESS are ever assigned by the touch
     * handling here.
     */
    public enum SelectionMode {
        SELECTION_NONE, SELECTION_LINE, SELECTION_COLOR, SELECTION_BRIGHTNESS, SELECTION_ANGLE
    }

    //Dimensions of Color Panel
    private int contentWidth;
    private int contentHeight;
    private int cellSize;
    private int halfCell;
    private int gap;
    private int viewHeight;

    private final float tinyCircleRadius = 15.0F;
    private final int innerRadiusFactor = 2;
    private int innerRadius;
    /**
     * -1 is opaque white, which has saturation 0, so the dot starts at the wheel center.
     */
    private int selectedColor = -1;
    /**
     * Ranges from 0 to 1 and is kept separately from selectedColor, which is always stored at full
     * value.
     */
    private float brightness = 1.0F;

    private Paint ringPaint;
    private Paint linePaint;
    private Paint strokePaint;
    private Paint fillStrokePaint;
    private Paint dotPaint;

    private Context context;
    private IntCallback colorChangeListener;

    private int dirtyFlag;
    private Paint textPaint;
    private PointF leftPoint = new PointF(0.0F, 0.0F);
    private PointF originPoint = new PointF(0.0F, 0.0F);
    private PointF anchorPoint = new PointF(0.0F, 0.0F);
    private PointF basePoint = new PointF(0.0F, 0.0F);
    /**
     * Recomputed in onSizeChanged and shared by drawing, hit testing and the point-to-color
     * mapping.
     */
    private PointF wheelCenter = new PointF(0.0F, 0.0F);
    private PointF selectedPoint = new PointF(0.0F, 0.0F);
    private int wheelRadius = 0;

    /**
     * Top-left corner of the brightness bar, which is indicatorSize wide and wheelRadius * 2 tall.
     */
    private PointF brightnessOrigin = new PointF(0.0F, 0.0F);
    private PointF spareAnchor = new PointF(0.0F, 0.0F);
    /**
     * Only the y coordinate moves during a drag, and it stays clamped to the bar's vertical range.
     */
    private PointF brightnessIndicator = new PointF(0.0F, 0.0F);

    private int indicatorSize = 0;
    private PointF barCenter = new PointF(0.0F, 0.0F);
    private int brightnessBarWidth = 0;
    private float spareScale = 0.0F;
    private int spareInt = 0;
    private Paint brightnessPaint;
    /**
     * Built once at the first size seen and scaled into the wheel rectangle on later draws.
     */
    private Bitmap hueBitmap;
    private LinearGradient brightnessGradient;

    private SelectionMode selectionMode = SelectionMode.SELECTION_COLOR;
    /**
     * Position of the previous touch event, used to turn bar drags into relative moves.
     */
    private Point touchPoint;
    private int offsetX = 0;


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is made only on the first draw, so later size changes stretch it instead of
        // rebuilding it.
        ensureHueBitmap(wheelRadius);

        RectF wheelRect = new RectF(
                wheelCenter.x - wheelRadius, wheelCenter.y - wheelRadius,
                wheelCenter.x + wheelRadius, wheelCenter.y + wheelRadius);
        canvas.drawBitmap(hueBitmap, null, wheelRect, null);

        // onSizeChanged sets the gradient to null so it is rebuilt here with the new bar
        // coordinates: white at the top, black at the bottom.
        if (brightnessGradient == null) {
            brightnessGradient = new LinearGradient(
                    0.0F, brightnessOrigin.y, 0.0F, brightnessOrigin.y + wheelRadius * 2,
                    Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            brightnessPaint.setShader(brightnessGradient);
        }

        RectF brightnessRect = new RectF(
                brightnessOrigin.x, brightnessOrigin.y,
                brightnessOrigin.x + indicatorSize,
                brightnessOrigin.y + wheelRadius * 2);
        canvas.drawRect(brightnessRect, brightnessPaint);

        // The handle is drawn as a bracket: a short tick left of the bar, a horizontal line across
        // it, and a short tick on the right.
        canvas.drawLine(
                brightnessIndicator.x - indicatorSize / 4,
                brightnessIndicator.y - indicatorSize / 4,
                brightnessIndicator.x - indicatorSize / 4,
                brightnessIndicator.y + indicatorSize / 4,
                linePaint);
        canvas.drawLine(
                brightnessIndicator.x - indicatorSize / 4,
                brightnessIndicator.y,
                brightnessIndicator.x + indicatorSize + indicatorSize / 4,
                brightnessIndicator.y,
                linePaint);
        canvas.drawLine(
                brightnessIndicator.x + indicatorSize + indicatorSize / 4,
                brightnessIndicator.y - indicatorSize / 4,
                brightnessIndicator.x + indicatorSize + indicatorSize / 4,
                brightnessIndicator.y + indicatorSize / 4,
                linePaint);
        canvas.drawCircle(selectedPoint.x, selectedPoint.y, tinyCircleRadius, dotPaint);
    }

    /**
     * Fills a 2r by 2r pixel array row by row, and index = (x + r) + (y + r) * 2r turns centered
     * coordinates into array positions.
     */
    private void ensureHueBitmap(int radius) {
        if (hueBitmap == null) {
            // Hue/saturation wheel: hue follows the angle, saturation the distance from the center
            int width = radius * 2;
            int height = radius * 2;
            int[] pixels = new int[width * height];

            float hue = 0.0F;
            float saturation = 0.0F;
            float brightness = 1.0F;

            float[] hsv = new float[]{hue, saturation, brightness};

            // Populate pixels
            for (int y = -radius; y < radius; ++y) {
                for (int x = -radius; x < radius; ++x) {
                    int index = x + radius + (y + radius) * radius * 2;
                    float distance = (float) Math.sqrt(x * x + y * y);

                    // Pixels in the square's corners outside the circle stay transparent, so only
                    // the disc shows.
                    if (distance > radius) {
                        pixels[index] = Color.TRANSPARENT;
                    } else {
                        // Screen y grows downward, so hue rises clockwise from the right: a pixel
                        // straight below the center gets angle pi/2, which is hue 90.
                        double angle = Math.atan2(y, x);
                        if (angle < 0.0) {
                            angle += 2.0 * Math.PI;
                        }

                        hsv[0] = (float) (180.0 * angle / Math.PI);
                        // Saturation grows linearly from 0 at the center to 1 at the rim.
                        hsv[1] = distance / radius;
                        pixels[index] = Color.HSVToColor(hsv);
                    }
                }
            }

            // Create bitmap
            hueBitmap =
                    Bitmap.createBitmap(pixels, width, height,
                            Bitmap.Config.ARGB_8888);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float paddingX = getPaddingLeft() + getPaddingRight();
        float paddingY = getPaddingTop() + getPaddingBottom();

        contentWidth = (int) (w - paddingX);
        contentHeight = (int) (h - paddingY);

        viewHeight = contentHeight;
        cellSize = viewHeight / 5;
        halfCell = cellSize / 2;
        innerRadius = (halfCell * innerRadiusFactor) / 3;

        offsetX = 0;
        gap = contentWidth / 15;

        int listPaddingLeft = getPaddingLeft();

        // The wheel's diameter is limited to 2/5 of the width, and its radius to 2/5 of the
        // height.
        wheelRadius = (contentWidth * 2 / 5 / 2 <= contentHeight * 2 / 5) ?
                (contentWidth * 2 / 5 / 2) : (contentHeight * 2 / 5);
        brightnessBarWidth = (contentWidth / 2 >= contentHeight * 9 / 20) ?
                (contentHeight * 9 / 20) : (contentWidth / 2);

        float midH = getPaddingTop() + contentHeight / 2;
        leftPoint = new PointF(listPaddingLeft, midH);
        anchorPoint = new PointF(listPaddingLeft, midH);

        // offsetX was just set to 0, so these points match leftPoint and anchorPoint.
        originPoint = new PointF(listPaddingLeft + offsetX, midH);
        basePoint = new PointF(listPaddingLeft + offsetX, midH);

        wheelCenter = new PointF(basePoint.x + gap * 2 + wheelRadius, midH);
        barCenter = new PointF(contentWidth / 2, midH);
        brightnessOrigin = new PointF(wheelCenter.x + wheelRadius + gap * 2, wheelCenter.y - wheelRadius);

        indicatorSize = contentWidth / 20;
        // Puts the handle at the height matching the current brightness; the top of the bar means
        // full brightness. The brightness field itself is not reset here.
        brightnessIndicator = new PointF(brightnessOrigin.x,
                brightnessOrigin.y + (1.0F - brightness) * (wheelRadius * 2));
        brightnessGradient = null;

        // Keeps the dot on the current color after a resize, because hueToPoint uses the new
        // center and radius.
        selectedPoint = hueToPoint(selectedColor);
        dirtyFlag = 0;

        invalidate();
    }

    /**
     * Inverts the bitmap mapping: hue becomes the angle with y growing downward, and saturation
     * times wheelRadius becomes the distance, so the dot lands on the matching pixel. Brightness
     * is ignored.
     */
    private PointF hueToPoint(int selectedColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        float angle = hsv[0] * (float) Math.PI / 180.0F;
        float radius = hsv[1];

        PointF point = new PointF();
        point.x = (float) ((double) this.wheelCenter.x + (double) (radius * (float) wheelRadius) *
                Math.cos((double) angle));
        point.y = (float) ((double) this.wheelCenter.y + (double) (radius * (float) wheelRadius) *
                Math.sin((double) angle));
        return point;
    }

    /**
     * Moves the dot but leaves brightness unchanged and does not notify the listener.
     */
    public void setColor(int color) {
        this.selectedColor = color;
        selectedPoint = hueToPoint(color);
        invalidate();
    }

    public void setColorChangeListener(IntCallback listener) {
        colorChangeListener = listener;
    }


    /**
     * Converts the stored color to HSV and replaces its value with the bar brightness, so a hue
     * picked at value 1 and brightness 0.5 is reported at half value.
     */
    private void notifyColorChanged() {
        this.invalidate();
        if (colorChangeListener != null) {

            float[] hsv = new float[3];
            Color.RGBToHSV(Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor), hsv);
            hsv[2] = brightness;
            int color = Color.HSVToColor(hsv);

            colorChangeListener.onInt(color);
        }
    }

    private boolean isInsideCircle(int touchX, int touchY) {
        double distance = Math.sqrt(((float) touchX - wheelCenter.x)
                * ((float) touchX - wheelCenter.x) + ((float) touchY - wheelCenter.y)
                * ((float) touchY - wheelCenter.y));
        // The hit area reaches one gap past the rim, so drags that start just outside the wheel
        // still select a color.
        return distance < (wheelRadius + gap);
    }

    public SingleColorSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Needed so onDraw is called even if the view would otherwise skip drawing.
        setWillNotDraw(false);
        // The view listens to its own touches, and onTouch always returns true, so it keeps
        // getting the MOVE events of a gesture it has accepted.
        setOnTouchListener(this);
        initPaints();
    }

    private void initPaints() {
        float strokeWidth = AppUtils.dpToPx(context, 4);
        float lineWidth = AppUtils.dpToPx(context, 2);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.argb(255, 255, 255, 255));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(Color.argb(255, 255, 255, 255));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setStrokeWidth(strokeWidth);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.argb(255, 255, 255, 255));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth);

        fillStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillStrokePaint.setColor(Color.argb(255, 255, 255, 255));
        fillStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillStrokePaint.setStrokeWidth(lineWidth);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.argb(255, 255, 255, 255));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40.00f);
        textPaint.setStyle(Paint.Style.FILL);

        brightnessPaint = new Paint();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                selectionMode = SelectionMode.SELECTION_NONE;

                // A touch that is neither near the wheel nor right of it leaves the mode at NONE,
                // and later moves then only resend the current color.
                if (isInsideCircle(x, y)) selectionMode = SelectionMode.SELECTION_COLOR;
                else if (x > wheelCenter.x + wheelRadius + gap)
                    selectionMode = SelectionMode.SELECTION_BRIGHTNESS;

                touchPoint = new Point(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                switch (selectionMode) {

                    case SELECTION_COLOR:
                        // The color follows the finger even outside the wheel, but the dot moves
                        // only while the touch is strictly inside wheelRadius.
                        updateColorFromPoint(x, y);
                        int dx1 = (int) (x - wheelCenter.x);
                        int dy1 = (int) (y - wheelCenter.y);

                        if ((dx1 * dx1 + dy1 * dy1 < wheelRadius * wheelRadius)) {
                            selectedPoint.x = x;
                            selectedPoint.y = y;
                        }
                        break;
                    case SELECTION_BRIGHTNESS:
                        // Bar drags are relative: the handle moves by the change since the last
                        // event, not to the finger's y.
                        brightnessIndicator.y += y - touchPoint.y;

                        if (brightnessIndicator.y < brightnessOrigin.y)
                            brightnessIndicator.y = brightnessOrigin.y;
                        if (brightnessIndicator.y > brightnessOrigin.y + (wheelRadius * 2))
                            brightnessIndicator.y = brightnessOrigin.y + (wheelRadius * 2);
                        // Example: wheelRadius 200 and handle 200 px below the bar top give
                        // brightness 1 - 200/400 = 0.5.
                        brightness = 1.0F - (brightnessIndicator.y - brightnessOrigin.y) / (wheelRadius * 2);
                        break;
                }

                notifyColorChanged();
                // Saving the position after every move keeps the next brightness delta relative to
                // this event.
                touchPoint.x = x;
                touchPoint.y = y;
                break;
        }

        return true;
    }

    private void updateColorFromPoint(int x, int y) {
        int dx = x - (int) wheelCenter.x;
        // dy is flipped to point upward, so atan2 measures counterclockwise, and 360 - hue turns
        // it back into the clockwise hue used by the bitmap. A touch straight below the center
        // gives 270 here and 90 after the flip.
        int dy = (int) wheelCenter.y - y;
        double angle = Math.atan2(dy, dx);

        if (angle < 0.0) {
            angle = angle + 2.0 * Math.PI;
        }

        float hue = (float) angle * 180.0F / (float) Math.PI;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // Saturation is the touch distance over wheelRadius, and the value is fixed at 1 because
        // brightness is applied later in notifyColorChanged.
        selectedColor = Color.HSVToColor(new float[]{360.0F - hue, distance / (float) wheelRadius, 1.0F});
    }
}
