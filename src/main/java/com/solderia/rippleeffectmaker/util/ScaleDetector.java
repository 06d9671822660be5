package com.solderia.rippleeffectmaker.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Two-finger pinch detector that also reports the span vector between the first two pointers
 * (for rotation) and a single tap.
 */
public class ScaleDetector {

    public interface ScaleListener {
        boolean onScaleBegin(ScaleDetector detector);

        boolean onScale(ScaleDetector detector);

        void onScaleEnd(ScaleDetector detector);

        boolean onSingleTapUp(MotionEvent event);
    }

    /** Empty defaults: a listener overrides only what it needs. */
    public static class DefaultScaleListener implements ScaleListener {
        @Override
        public boolean onScaleBegin(ScaleDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleDetector detector) {
            return false;
        }

        @Override
        public void onScaleEnd(ScaleDetector detector) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }
    }

    private final ScaleListener listener;
    private final int touchSlop;
    private final int tapTimeout;
    private boolean inProgress;
    private boolean tapCandidate;
    private float downX, downY;
    private long downTime;
    private float focusX, focusY;
    private float vectorX, vectorY;
    private float prevSpan, currSpan;

    public ScaleDetector(Context context, ScaleListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        tapTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapCandidate = true;
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                if (!inProgress && event.getPointerCount() >= 2) {
                    readPointers(event);
                    prevSpan = currSpan;
                    inProgress = listener.onScaleBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tapCandidate && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    tapCandidate = false;
                }
                if (inProgress && event.getPointerCount() >= 2) {
                    readPointers(event);
                    if (listener.onScale(this)) {
                        prevSpan = currSpan;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (inProgress && event.getPointerCount() <= 2) {
                    inProgress = false;
                    listener.onScaleEnd(this);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    listener.onScaleEnd(this);
                } else if (tapCandidate && event.getEventTime() - downTime < tapTimeout) {
                    listener.onSingleTapUp(event);
                }
                tapCandidate = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                tapCandidate = false;
                if (inProgress) {
                    inProgress = false;
                    listener.onScaleEnd(this);
                }
                break;
        }
        return true;
    }

    private void readPointers(MotionEvent event) {
        float x0 = event.getX(0), y0 = event.getY(0), x1 = event.getX(1), y1 = event.getY(1);
        focusX = (x0 + x1) / 2f;
        focusY = (y0 + y1) / 2f;
        vectorX = x1 - x0;
        vectorY = y1 - y0;
        currSpan = (float) Math.hypot(vectorX, vectorY);
    }

    public boolean isInProgress() {
        return inProgress;
    }

    /** Span now divided by the span at the last accepted onScale (1 when unknown). */
    public float getScaleFactor() {
        return prevSpan > 0 ? currSpan / prevSpan : 1f;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getVectorX() {
        return vectorX;
    }

    public float getVectorY() {
        return vectorY;
    }
}
