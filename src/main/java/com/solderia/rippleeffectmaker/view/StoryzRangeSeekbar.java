package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.resources.attrs.ThemeAttrs;
import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;

import java.util.ArrayList;
import java.util.List;

/**
 * A slider with one thumb (single mode) or two (range mode) over a line from min to max, drawn
 * by two RangeSeekBarThumbs. Editor panels listen through RangeChangeListener; the trim screens
 * through MediaTrimmer.RangeSeekListener, with thumb index 0 (start) or 1 (end), the moved
 * thumb's value and the other thumb's value. Values set in code are not reported back, except
 * that refreshThumbs() reports onReset when it pulls a thumb at least one pixel away from where
 * it stood, sliding it back.
 */
public class StoryzRangeSeekbar extends View {

    public interface RangeChangeListener {
        void onRangeChanged(StoryzRangeSeekbar seekbar, float leftValue, float rightValue, boolean fromUser);

        void onStartTrackingTouch(StoryzRangeSeekbar seekbar, boolean isLeft);

        void onStopTrackingTouch(StoryzRangeSeekbar seekbar, boolean isLeft);
    }

    private final RangeSeekBarThumb leftThumb;
    private final RangeSeekBarThumb rightThumb;
    private final RangeSeekBarState[] states = {new RangeSeekBarState(), new RangeSeekBarState()};
    private final float minValue;
    private final float maxValue;
    private final float minInterval;
    private final float step;
    private final boolean rangeMode;
    private int progressColor;
    private final int progressDefaultColor;
    private final int progressHeight;
    private final float progressRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int lineLeft;
    private int lineRight;
    private int lineTop;
    private RangeSeekBarThumb touched;
    private final float[] pendingValues = new float[2];
    private RangeChangeListener rangeListener;
    private final List<MediaTrimmer.RangeSeekListener> seekListeners = new ArrayList<>();

    public StoryzRangeSeekbar(Context context) {
        this(context, null);
    }

    public StoryzRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.RangeSeekBarStyleable.RangeSeekBar);
        minValue = a.getFloat(R.styleable.StoryzRangeSeekbar_rsbar_min, 0f);
        maxValue = a.getFloat(R.styleable.StoryzRangeSeekbar_rsbar_max, 100f);
        minInterval = a.getFloat(R.styleable.StoryzRangeSeekbar_rsbar_min_interval, 0f);
        step = a.getFloat(R.styleable.StoryzRangeSeekbar_rsbar_step, 0f);
        rangeMode = a.getInt(R.styleable.StoryzRangeSeekbar_rsbar_mode, 2) == 2;
        progressColor = a.getColor(R.styleable.StoryzRangeSeekbar_rsbar_progress_color, Color.WHITE);
        progressDefaultColor = a.getColor(R.styleable.StoryzRangeSeekbar_rsbar_progress_default_color, Color.GRAY);
        progressHeight = a.getDimensionPixelSize(R.styleable.StoryzRangeSeekbar_rsbar_progress_height,
                (int) (2 * getResources().getDisplayMetrics().density));
        progressRadius = a.getDimension(R.styleable.StoryzRangeSeekbar_rsbar_progress_radius, 0f);
        String pattern = a.getString(R.styleable.StoryzRangeSeekbar_rsbar_value_pattern);
        a.recycle();

        leftThumb = new RangeSeekBarThumb(this, attrs, true);
        rightThumb = new RangeSeekBarThumb(this, attrs, false);
        if (pattern != null) {
            leftThumb.setDecimalFormat(pattern);
            rightThumb.setDecimalFormat(pattern);
        }
        pendingValues[0] = minValue;
        pendingValues[1] = maxValue;
        rightThumb.setProgress(1f);
        updateStates();
    }

    // ---- geometry read by RangeSeekBarThumb

    int getLineLeft() {
        return lineLeft;
    }

    int getLinePaddingRight() {
        return getWidth() - lineRight;
    }

    int getLineTop() {
        return lineTop;
    }

    int getProgressHeight() {
        return progressHeight;
    }

    RangeSeekBarState[] getRangeSeekBarState() {
        return states;
    }

    private int thumbSize() {
        return Math.max(leftThumb.getThumbSize(), rightThumb.getThumbSize());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.max(thumbSize(), progressHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutLine();
    }

    private void layoutLine() {
        int half = thumbSize() / 2;
        lineLeft = getPaddingLeft() + half;
        lineRight = Math.max(lineLeft, getWidth() - getPaddingRight() - half);
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        lineTop = centerY - progressHeight / 2;
        leftThumb.updateBounds(lineLeft, centerY, lineRight - lineLeft);
        rightThumb.updateBounds(lineLeft, centerY, lineRight - lineLeft);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = lineRight - lineLeft;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressDefaultColor);
        rect.set(lineLeft, lineTop, lineRight, lineTop + progressHeight);
        canvas.drawRoundRect(rect, progressRadius, progressRadius, paint);
        paint.setColor(progressColor);
        float from = rangeMode ? leftThumb.progress : 0f;
        float to = rangeMode ? rightThumb.progress : leftThumb.progress;
        rect.set(lineLeft + width * from, lineTop, lineLeft + width * to, lineTop + progressHeight);
        canvas.drawRoundRect(rect, progressRadius, progressRadius, paint);
        drawThumb(canvas, leftThumb);
        if (rangeMode) {
            drawThumb(canvas, rightThumb);
        }
    }

    private void drawThumb(Canvas canvas, RangeSeekBarThumb thumb) {
        canvas.save();
        canvas.translate(thumb.animOffset, 0f);
        thumb.draw(canvas);
        canvas.restore();
    }

    // ---- values

    private float toValue(float progress) {
        return minValue + progress * (maxValue - minValue);
    }

    private float toProgress(float value) {
        float range = maxValue - minValue;
        return range == 0 ? 0 : (value - minValue) / range;
    }

    private void updateStates() {
        for (int i = 0; i < 2; i++) {
            RangeSeekBarState state = states[i];
            RangeSeekBarThumb thumb = i == 0 ? leftThumb : rightThumb;
            state.value = toValue(thumb.progress);
            state.isMin = thumb.progress <= 0f;
            state.isMax = thumb.progress >= 1f;
            state.text = state.value == (int) state.value ? String.valueOf((int) state.value)
                    : String.format("%.1f", state.value);
        }
    }

    /** Moves the left (or only) thumb. */
    public void setValue(float value) {
        leftThumb.setProgress(toProgress(value));
        updateStates();
        invalidate();
    }

    /** Moves both thumbs. */
    public void setRange(float leftValue, float rightValue) {
        leftThumb.setProgress(toProgress(leftValue));
        rightThumb.setProgress(toProgress(rightValue));
        updateStates();
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public RangeSeekBarThumb getLeftSeekBar() {
        return leftThumb;
    }

    public RangeSeekBarThumb getRightSeekBar() {
        return rightThumb;
    }

    public void setOnRangeChangedListener(RangeChangeListener listener) {
        rangeListener = listener;
    }

    public void addOnRangeSeekBarListener(MediaTrimmer.RangeSeekListener listener) {
        seekListeners.add(listener);
    }

    /** Sets where thumb 0 or 1 goes on the next initThumbs() or refreshThumbs(). */
    public void setThumbValue(int thumb, float value) {
        pendingValues[thumb] = value;
    }

    /** Puts the thumbs at the values set, without animation or onReset. */
    public void initThumbs() {
        setRange(pendingValues[0], pendingValues[1]);
    }

    /** Puts the thumbs at the values set; a thumb moved by a pixel or more slides there and onReset is reported. */
    public void refreshThumbs() {
        boolean reset = false;
        int width = lineRight - lineLeft;
        for (int i = 0; i < 2; i++) {
            RangeSeekBarThumb thumb = i == 0 ? leftThumb : rightThumb;
            float old = thumb.progress;
            thumb.setProgress(toProgress(pendingValues[i]));
            float moved = (old - thumb.progress) * width;
            if (Math.abs(moved) >= 1f) {
                thumb.animOffset = moved;
                thumb.animateReset();
                reset = true;
            }
        }
        updateStates();
        invalidate();
        if (reset) {
            for (MediaTrimmer.RangeSeekListener l : seekListeners) {
                l.onReset();
            }
        }
    }

    // ---- touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || lineRight <= lineLeft) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = pickThumb(x, event.getY());
                touched.setPressed(true);
                touched.setIndicatorVisible(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (rangeListener != null) {
                    rangeListener.onStartTrackingTouch(this, touched == leftThumb);
                }
                for (MediaTrimmer.RangeSeekListener l : seekListeners) {
                    l.onSeekStart(this, index(touched), value(touched), value(other(touched)));
                }
                moveTouched(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touched != null) {
                    moveTouched(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched != null) {
                    RangeSeekBarThumb thumb = touched;
                    touched = null;
                    thumb.setPressed(false);
                    thumb.setIndicatorVisible(false);
                    invalidate();
                    if (rangeListener != null) {
                        rangeListener.onStopTrackingTouch(this, thumb == leftThumb);
                    }
                    for (MediaTrimmer.RangeSeekListener l : seekListeners) {
                        l.onSeekStop(this, index(thumb), value(thumb), value(other(thumb)));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** The thumb under the finger, else the nearer one; where they overlap the end thumb, unless both sit at the end. */
    private RangeSeekBarThumb pickThumb(float x, float y) {
        if (!rangeMode) {
            return leftThumb;
        }
        if (rightThumb.isTouchInside(x, y) && !(leftThumb.isTouchInside(x, y) && leftThumb.progress >= 1f)) {
            return rightThumb;
        }
        if (leftThumb.isTouchInside(x, y)) {
            return leftThumb;
        }
        float p = (x - lineLeft) / (lineRight - lineLeft);
        return Math.abs(p - leftThumb.progress) <= Math.abs(p - rightThumb.progress) ? leftThumb : rightThumb;
    }

    private void moveTouched(float x) {
        float p = Math.max(0f, Math.min(1f, (x - lineLeft) / (lineRight - lineLeft)));
        if (step > 0) {
            p = toProgress(minValue + Math.round((toValue(p) - minValue) / step) * step);
        }
        if (rangeMode) {
            float gap = toProgress(minValue + minInterval);
            p = touched == leftThumb ? Math.min(p, rightThumb.progress - gap) : Math.max(p, leftThumb.progress + gap);
        }
        touched.setProgress(p);
        updateStates();
        invalidate();
        if (rangeListener != null) {
            rangeListener.onRangeChanged(this, value(leftThumb), value(rightThumb), true);
        }
        for (MediaTrimmer.RangeSeekListener l : seekListeners) {
            l.onStartChanged(this, index(touched), value(touched), value(other(touched)));
        }
    }

    private int index(RangeSeekBarThumb thumb) {
        return thumb == leftThumb ? 0 : 1;
    }

    private RangeSeekBarThumb other(RangeSeekBarThumb thumb) {
        return thumb == leftThumb ? rightThumb : leftThumb;
    }

    private float value(RangeSeekBarThumb thumb) {
        return toValue(thumb.progress);
    }
}
