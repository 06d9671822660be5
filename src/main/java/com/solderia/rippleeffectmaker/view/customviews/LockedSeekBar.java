package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A value slider set up in a chain (setMinValue(..).setMaxValue(..)...apply()). For users without
 * pro, the track past the start position is drawn as locked: the thumb can still go there, and the
 * caller decides in onFinalValue whether to keep the value.
 */
public class LockedSeekBar extends View {

    public interface OnSeekChangeListener {
        void onValueChanged(LockedSeekBar seekBar, Number value);

        void onStartTrackingTouch(LockedSeekBar seekBar);

        void onStopTrackingTouch(LockedSeekBar seekBar);
    }

    public interface OnSeekCommitListener {
        void onFinalValue(LockedSeekBar seekBar, Number value);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lockedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float minValue = 0f, maxValue = 100f, steps = 0f, value = 0f, lockPosition = 1f;
    private boolean proUser;
    private OnSeekChangeListener changeListener;
    private OnSeekCommitListener commitListener;

    public LockedSeekBar(Context context) {
        this(context, null);
    }

    public LockedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(3 * density);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStrokeWidth(3 * density);
        lockedPaint.setColor(Color.DKGRAY);
        lockedPaint.setStrokeWidth(3 * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public LockedSeekBar setIsProUser(boolean proUser) {
        this.proUser = proUser;
        invalidate();
        return this;
    }

    public LockedSeekBar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public LockedSeekBar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    /** Values snap to multiples of steps above the minimum; 0 for none. */
    public LockedSeekBar setSteps(float steps) {
        this.steps = steps;
        return this;
    }

    public LockedSeekBar setCurrentValue(float value) {
        this.value = value;
        return this;
    }

    /** Where the free part of the track ends, as a fraction of the track (0..1). */
    public LockedSeekBar setStartPosition(float fraction) {
        this.lockPosition = Math.max(0f, Math.min(1f, fraction));
        return this;
    }

    public LockedSeekBar setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.changeListener = listener;
        return this;
    }

    public LockedSeekBar setOnSeekCommitListener(OnSeekCommitListener listener) {
        this.commitListener = listener;
        return this;
    }

    /** Clamps and snaps the value set so far and redraws. */
    public void apply() {
        value = snap(value);
        invalidate();
    }

    public float getCurrentValue() {
        return value;
    }

    private float snap(float v) {
        if (maxValue <= minValue) return minValue;
        v = Math.max(minValue, Math.min(maxValue, v));
        if (steps > 0) v = minValue + Math.round((v - minValue) / steps) * steps;
        return Math.max(minValue, Math.min(maxValue, v));
    }

    private float fraction() {
        return maxValue > minValue ? (value - minValue) / (maxValue - minValue) : 0f;
    }

    private float radius() {
        return getHeight() / 4f;
    }

    private float xAt(float fraction) {
        float r = radius();
        return r + (getWidth() - 2 * r) * fraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float lockX = proUser ? xAt(1f) : xAt(lockPosition);
        canvas.drawLine(xAt(0f), y, lockX, y, trackPaint);
        if (!proUser) canvas.drawLine(lockX, y, xAt(1f), y, lockedPaint);
        canvas.drawLine(xAt(0f), y, xAt(fraction()), y, progressPaint);
        canvas.drawCircle(xAt(fraction()), y, radius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float r = radius(), track = getWidth() - 2 * r;
        if (track <= 0) return false;
        float fraction = Math.max(0f, Math.min(1f, (event.getX() - r) / track));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (changeListener != null) changeListener.onStartTrackingTouch(this);
                update(fraction);
                return true;
            case MotionEvent.ACTION_MOVE:
                update(fraction);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                update(fraction);
                if (changeListener != null) changeListener.onStopTrackingTouch(this);
                if (commitListener != null) commitListener.onFinalValue(this, value);
                return true;
        }
        return false;
    }

    private void update(float fraction) {
        float v = snap(minValue + fraction * (maxValue - minValue));
        if (v != value) {
            value = v;
            invalidate();
            if (changeListener != null) changeListener.onValueChanged(this, value);
        }
    }
}
