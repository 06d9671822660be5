/*
 * Makes a FrameLayout child movable, scalable and rotatable by touch, applying each change through
 * its own layout margins, size and rotation. A single touch listener tracks the gesture mode, the
 * one-finger drag offsets and the two-finger angle. It forwards every event to a
 * ScaleGestureDetector, whose onScale updates the accumulated scale, and then calls
 * applyTransform. resetState captures the base size and margins and must run before the first
 * transform. Short taps go to the listener stored by setOnClickListener.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Calendar;

public class ZoomLayout extends FrameLayout implements ScaleGestureDetector.OnScaleGestureListener {

    private long touchDownTime;
    private OnClickListener clickListener;

    private enum Mode {
        NONE,
        DRAG,
        ZOOM
    }

    private ZoomLayout.Mode mode = Mode.NONE;
    private float scale = 1;
    private float lastScaleFactor = 0f;

    // Where the finger first  touches the screen
    private float dragStartX = 0f;
    private float dragStartY = 0f;

    // How much to translate the view
    private float dX = 0f;
    private float dY = 0f;
    private float prevDx = 0;
    private float prevDy = 0;

    private float startAngle = 0f;
    private float angle = 0f;
    private float scaleFactor = 1f;


    private LayoutParams layoutParams;
    private int baseWidth;
    private int baseHeight;
    private int baseLeftMargin;
    private int baseTopMargin;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandling(context);
    }

    /**
     * Stores the listener instead of passing it to View, so taps are reported by the touch
     * listener's timing check rather than by the View's click handling.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    private void initTouchHandling(Context context) {

        final ScaleGestureDetector detector = new ScaleGestureDetector(context, this);

        final OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        mode = Mode.ZOOM;
                        startAngle = getAngle(event);
                        angle = startAngle;
                        if (layoutParams == null)
                            resetState();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = Calendar.getInstance().getTimeInMillis();
                        mode = Mode.DRAG;
                        // Subtracts the offset kept from the last drag, so dX continues from where
                        // the view was left: with prevDx 40 and a down at raw x 300, moving to 350
                        // yields dX 90.
                        dragStartX = event.getRawX() - prevDx;
                        dragStartY = event.getRawY() - prevDy;
                        angle = 0f;
                        // Base geometry is captured on the first touch if resetState has not run
                        // yet.
                        if (layoutParams == null)
                            resetState();

                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i("ZoomLayout", "UP");
                        mode = Mode.NONE;
                        prevDx = dX;
                        prevDy = dY;
                        angle = 0f;
                        startAngle = 0f;
                        // A release within 200ms of the down counts as a tap, however far the
                        // finger was dragged.
                        if (Calendar.getInstance().getTimeInMillis() - touchDownTime < 200 && clickListener != null) {
                            clickListener.onClick(view);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == Mode.DRAG) {
                            dX = event.getRawX() - dragStartX;
                            dY = event.getRawY() - dragStartY;
                        } else if (event.getPointerCount() == 2) {
                            angle = getAngle(event);
                        }
                        break;
                }

                detector.onTouchEvent(event);

                // apply drag or zoom
                if ((mode == Mode.DRAG && scale >= 0.5f) || mode == Mode.ZOOM) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    applyTransform();
                }
                return true;
            }
        };

        setOnTouchListener(listener);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleBegin");
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

        scaleFactor = detector.getScaleFactor();
        Log.i("ZoomLayout", "onScale" + scaleFactor);
        // Multiplies scale by each step while the step's sign matches the previous one, so 1.1
        // then 1.2 gives 1.32; a sign change resets lastScaleFactor and skips that step.
        if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor))) {
            scale *= scaleFactor;
            lastScaleFactor = scaleFactor;
        } else {
            lastScaleFactor = 0;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.i("ZoomLayout", "onScaleEnd");
    }


    private void applyTransform() {

        // Resizes around the view's center: a base of 400 at scale 1.5 becomes 600, so the left
        // margin moves 100 left to keep the center fixed, then shifts by the drag offset dX.
        int newWidth = (int) (baseWidth * scale);
        int newHeight = (int) (baseHeight * scale);

        layoutParams.leftMargin = baseLeftMargin - (newWidth - baseWidth) / 2 + (int) dX;
        layoutParams.topMargin = baseTopMargin - (newHeight - baseHeight) / 2 + (int) dY;
        layoutParams.width = newWidth;
        layoutParams.height = newHeight;

        setLayoutParams(layoutParams);

        float currentRotation = getRotation();
        // Rotation is applied incrementally: only the change since the last applied angle is
        // added, then startAngle catches up so the same change is not added twice.
        float newRotation = currentRotation + angle - startAngle;

        setRotation(newRotation);
        startAngle = angle;
    }

    /**
     * Returns the angle in degrees of the line from pointer 1 to pointer 0 through atan2; the
     * event must hold at least two pointers.
     */
    private float getAngle(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    public void resetState() {
        // Cast to FrameLayout.LayoutParams; any other parameter type throws ClassCastException.
        layoutParams = (LayoutParams) getLayoutParams();

        baseWidth = layoutParams.width;
        baseHeight = layoutParams.height;
        baseLeftMargin = layoutParams.leftMargin;
        baseTopMargin = layoutParams.topMargin;

        // Clears scale and all drag offsets so the captured geometry becomes the new starting
        // point; rotation is left as it is.
        scale = 1;
        lastScaleFactor = 0f;
        dX = 0f;
        dY = 0f;
        prevDx = 0f;
        prevDy = 0f;
    }
}
