package com.solderia.rippleeffectmaker.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.filter.Callbacks;

/**
 * Horizontal slider centred on 0, from -max to +max. It reports
 * onSliderChanged(TWOWAY, max, progress): while dragging when auto update is on, otherwise when
 * the finger lifts.
 */
public class TwoWaySlider extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Callbacks.SliderCallback listener;
    private boolean autoUpdate = true;
    private int max = 100;
    private int progress;

    public TwoWaySlider(Context context) {
        this(context, null);
    }

    public TwoWaySlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.GRAY);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStrokeWidth(3 * density);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setOnProgressUpdateListener(Callbacks.SliderCallback listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    /** Moves the thumb without reporting. */
    public void setProgress(int progress) {
        this.progress = Math.max(-max, Math.min(max, progress));
        invalidate();
    }

    public void setProgress(double progress) {
        setProgress((int) Math.round(progress));
    }

    private float thumbRadius() {
        return getHeight() / 4f;
    }

    private float xFor(int value) {
        float r = thumbRadius(), width = getWidth() - 2 * r;
        return r + width * (value + max) / (2f * max);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(xFor(-max), y, xFor(max), y, trackPaint);
        canvas.drawLine(xFor(0), y, xFor(progress), y, progressPaint);
        canvas.drawCircle(xFor(progress), y, thumbRadius(), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float r = thumbRadius(), width = getWidth() - 2 * r;
        if (width <= 0) return false;
        int value = Math.round(((event.getX() - r) / width) * 2 * max - max);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                setProgress(value);
                if (autoUpdate) report();
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(value);
                report();
                return true;
            case MotionEvent.ACTION_CANCEL:
                report();
                return true;
        }
        return false;
    }

    private void report() {
        if (listener != null) {
            listener.onSliderChanged(Enums.SliderType.TWOWAY, max, progress);
        }
    }
}
