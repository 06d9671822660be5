/*
 * Draws a draggable, pinch-resizable circle over an image that is fitted inside the view, and
 * keeps the circle's position and size in image-relative terms so they can be read back after
 * editing. A Pulse, or the single setters, supplies the centre as fractions of the fitted image,
 * the radius as a fraction of the shorter view side, a rotation and a type. For some types, two
 * short lines stick out from opposite sides of the circle and turn with the rotation. onDraw turns
 * these values into pixels, single-finger moves in onTouch shift the pixel centre and write the
 * fractions back, and the nested ScaleHandler resizes the circle and turns the lines. Call
 * setImageSize before the first draw after a centre change, and set the ShapeTouchListener before
 * any touch arrives, since it is called without a null check.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.opengl.Pulse;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.ScaleDetector;
import com.solderia.rippleeffectmaker.util.Vector2D;

public class RippleEffectView extends View implements View.OnTouchListener{
    private int pulseType;

    private PointF centre;                      // center point of the shape defined in terms of width/height

    /**
     * Multiplied by the shorter view side to give pixelRadius; a pinch rewrites it as baseRadius
     * times pinchScale.
     */
    private float radiusRatio;                  // radius of the shape defined in terms of width/height

    /**
     * Rotation of the side lines in radians, as it goes straight into Math.cos and Math.sin;
     * two-finger rotation adds to it.
     */
    private float waveAngle;


    private float  aspectRatio;
    private float  strokeWidth;         // border width
    private int viewHeight;
    private int viewWidth;

    /**
     * Product of all pinch scale factors since the last setRadius; starts at 1.
     */
    private float pinchScale;
    private float baseRadius;

    private Paint paint;                    // paint for drawing the shape
    private int imageWidth = 0;
    private int imageHeight = 0;

    private int offsetX = 0;                // image X offset in pixels relative to view edge
    private int offsetY = 0;                // image Y offset in pixels relative to view edge

    private boolean layoutDone = false;     // if layout done

    private float widthRatio = 1; // image size divided by view width
    private float heightRatio = 1; // image height divided by view height

    private int scaledWidth = 0; // image width after scaling (relative to view size)
    private int scaledHeight = 0; // image height after scaling (relative to view size)

    private boolean touching = false; // flag to track whether shape is tapped or not

    private boolean gestureActive=true;

    private PointF pixelCentre;              // center point of shape in pixels

    private int pixelRadius;                                // shape radius in pixels

    private int activePointerId = -1;   // id for multi-touch

    private boolean dragging = false;   // flag to track whether actually dragging or just touching

    private PointF lastTouch;           // the last touch point

    private float angleDelta = 0f;              // for 2-finger rotation
    private float lastAngle = 0;
    private float currentAngle = 0;
    // callback for touch event
    private ShapeTouchListener shapeTouchListener;

    private ScaleDetector gestureDetector;

    private BaseActivity hostActivity;

    public RippleEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be a BaseActivity; initPaint needs it to convert the stroke width from
        // dp to pixels.
        this.hostActivity = (BaseActivity)context;

        this.setWillNotDraw(false);

        this.setOnTouchListener(this);

        radiusRatio = 0.1f;//default
        pinchScale = 1;//default
        baseRadius = radiusRatio;

        gestureDetector = new ScaleDetector(context, new ScaleHandler());

        // init paint
        initPaint();
    }

    public void setShapeTouchListener(ShapeTouchListener shapeTouchListener) {
        this.shapeTouchListener = shapeTouchListener;
    }

    public void setRadius(float radiusRatio) {
        // A zero ratio is ignored. Otherwise the pinch state restarts from the new value, so a
        // later pinch scales this radius rather than the old one.
        if(radiusRatio!=0){
            this.radiusRatio = radiusRatio;
            baseRadius = this.radiusRatio;
            pinchScale = 1;
        }
    }

    public void setAngle(float waveAngle) {
        this.waveAngle = waveAngle;
    }

    public void setCentre(PointF centre){
        // A null centre, or one with either coordinate at 0, is ignored. Clearing layoutDone makes
        // the next onDraw recompute the fitted image rectangle and place the pixel centre from
        // these fractions.
        if(centre!=null && centre.x!=0 && centre.y!=0){
            layoutDone = false;
            this.centre = centre;
        }
    }

    public void setPulse(Pulse pulse){
        // The type is truncated to an int and is read only by hasSideLines.
        this.pulseType = (int)pulse.getType();
        this.setCentre(pulse.getCenter());
        this.setAngle(pulse.getRotation());
        this.setRadius(pulse.getWaveWidth());
    }

    private void initPaint() {

        strokeWidth = AppUtils.dpToPx(hostActivity, 4);//4 is default stroke width

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(255, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        //initially shape will be on centre
        centre = new PointF(0.5f, 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view size is read from the canvas on every draw, so the radius follows size changes
        // even when layout is not redone.
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        aspectRatio = (float)viewHeight / (float)viewWidth;
        // check if we need to do layout
        if(!layoutDone) {
            // Layout has to run first, because the mapping below needs the scaled size and offsets
            // that it sets.
            computeLayout();

            // The view-centre value is overwritten right away. For example, centre (0.5, 0.5) in a
            // 500x250 image area offset by (0, 125) lands at (250, 250).
            pixelCentre = new PointF(viewWidth/2f, viewHeight/2f);
            pixelCentre.x = (centre.x * scaledWidth + offsetX);
            pixelCentre.y = (centre.y * scaledHeight + offsetY);
        }


        // calculate radius
        if(viewWidth<viewHeight) {
            // The radius scales with the shorter side: a 1080x1920 view with radiusRatio 0.1 gives
            // 108 px.
            pixelRadius = (int)(viewWidth * radiusRatio);
        } else {
            pixelRadius = (int)(viewHeight * radiusRatio);
        }

        // Each line runs 20 px outward from the circle's edge, from the rotated start point to the
        // rotated end point.
        if(hasSideLines()) {
            Path path = new Path();
            path.moveTo(getFirstStartPoint().x, getFirstStartPoint().y);
            path.lineTo(getFirstEndPoint().x, getFirstEndPoint().y);
            canvas.drawPath(path, paint);
            path.moveTo(getSecondStartPoint().x, getSecondStartPoint().y);
            path.lineTo(getSecondEndPoint().x, getSecondEndPoint().y);
            canvas.drawPath(path, paint);
        }
        canvas.drawCircle(pixelCentre.x, pixelCentre.y, pixelRadius, paint);
    }
    /**
     * Fits the image inside the view and keeps its aspect ratio: the larger of the two size ratios
     * divides both sides. For a 1000x500 image in a 500x500 view the ratios are 2 and 1, so both
     * become 2. The image area is then 500x250, centred with offsets (0, 125). With no image size
     * set, both sizes are 0, the ratio is NaN and the scaled sizes cast to 0.
     */
    private void computeLayout() {
        layoutDone = true;

        widthRatio = (float)imageWidth / (float)viewWidth;
        heightRatio = (float)imageHeight / (float)viewHeight;

        widthRatio = Math.max(widthRatio, heightRatio);
        heightRatio = widthRatio;

        scaledWidth = (int)(imageWidth / widthRatio);
        scaledHeight = (int)(imageHeight / heightRatio);

        offsetX = (viewWidth - scaledWidth) / 2;
        offsetY = (viewHeight - scaledHeight) / 2;
    }

    /**
     * Rotates an offset along the x axis about the centre. The y term is always zero, so the
     * result is the centre plus r times (cos a, sin a); with r = 50 and angle 0 this gives (cx +
     * 50, cy).
     */
    private FloatPoint getFirstStartPoint(){
        // rotate the right edge point of the circle by waveAngle about the centre
        PointF P1P2Dash = new PointF(
                (float) (pixelCentre.x + (((pixelCentre.x+pixelRadius-pixelCentre.x) * Math.cos((waveAngle))) - ((pixelCentre.y - pixelCentre.y) * Math.sin((waveAngle))))),
                (float) (pixelCentre.y + (((pixelCentre.x+pixelRadius-pixelCentre.x) * Math.sin((waveAngle))) + ((pixelCentre.y - pixelCentre.y) * Math.cos((waveAngle)))))
        );
        return new FloatPoint(P1P2Dash.x, P1P2Dash.y);
    }

    /**
     * Same rotation with the offset lengthened by 20 px, so angle 0 gives (cx + 70, cy) for r =
     * 50.
     */
    private FloatPoint getFirstEndPoint(){
        // rotate the point 20px outside the right edge by waveAngle about the centre
        PointF P1P2Dash = new PointF(
                (float) (pixelCentre.x + (((pixelCentre.x+pixelRadius-pixelCentre.x + 20) * Math.cos((waveAngle))) - ((pixelCentre.y - pixelCentre.y) * Math.sin((waveAngle))))),
                (float) (pixelCentre.y + (((pixelCentre.x+pixelRadius-pixelCentre.x + 20) * Math.sin((waveAngle))) + ((pixelCentre.y - pixelCentre.y) * Math.cos((waveAngle)))))
        );
        return new FloatPoint(P1P2Dash.x, P1P2Dash.y);
    }

    /**
     * Mirror of the first start point: the offset is minus r, so angle 0 gives (cx - 50, cy) for r
     * = 50.
     */
    private FloatPoint getSecondStartPoint(){
        // rotate the left edge point of the circle by waveAngle about the centre
        PointF P1P2Dash = new PointF(
                (float) (pixelCentre.x + (((pixelCentre.x-pixelRadius-pixelCentre.x) * Math.cos((waveAngle))) - ((pixelCentre.y - pixelCentre.y) * Math.sin((waveAngle))))),
                (float) (pixelCentre.y + (((pixelCentre.x-pixelRadius-pixelCentre.x) *
                        Math.sin((waveAngle))) + ((pixelCentre.y - pixelCentre.y) * Math.cos((waveAngle)))))
        );
        return new FloatPoint(P1P2Dash.x, P1P2Dash.y);
    }

    /**
     * The offset is minus r minus 20, so this line runs outward on the opposite side of the
     * circle.
     */
    private FloatPoint getSecondEndPoint(){
        // rotate the point 20px outside the left edge by waveAngle about the centre
        PointF P1P2Dash = new PointF(
                (float) (pixelCentre.x + (((pixelCentre.x-pixelRadius-pixelCentre.x - 20) * Math.cos((waveAngle))) - ((pixelCentre.y - pixelCentre.y) * Math.sin((waveAngle))))),
                (float) (pixelCentre.y + (((pixelCentre.x-pixelRadius-pixelCentre.x - 20) *
                        Math.sin((waveAngle))) + ((pixelCentre.y - pixelCentre.y) * Math.cos((waveAngle)))))
        );
        return new FloatPoint(P1P2Dash.x, P1P2Dash.y);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The scale detector sees every event first, so pinch callbacks can fire alongside the
        // drag handling below.
        gestureDetector.onTouchEvent(motionEvent);
        motionEvent.getX();
        motionEvent.getY();

        // Masking drops the pointer-index bits, so multi-touch actions compare equal to the plain
        // constants.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN: {
                    touching = true;
                    gestureActive = true;

                    int pointerIndex = motionEvent.getActionIndex();
                    lastTouch = new PointF(
                            motionEvent.getX(pointerIndex),
                            motionEvent.getY(pointerIndex)
                    );
                    // The first finger's id is kept so that later moves can find its index even
                    // when pointer indices shift.
                    activePointerId = motionEvent.getPointerId(pointerIndex);
                    shapeTouchListener.onShapeTouchStart();
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger turns off dragging while the scale detector handles the
                    // pinch. ACTION_POINTER_UP also leaves dragging off, so it resumes only at the
                    // next ACTION_DOWN.
                    touching = false;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                    dragging = true;
                    if(!touching) return true;

                    // use index of the tracked pointer
                    int pointerIndex = motionEvent.findPointerIndex(activePointerId);

                    // ignore move for other pointers
                    if(motionEvent.getActionIndex()!=pointerIndex) return true;

                    // get current coordinates
                    int x = (int)motionEvent.getX(pointerIndex);
                    int y = (int)motionEvent.getY(pointerIndex);

                    // calculate last move delta
                    float dx = x - lastTouch.x;
                    float dy = y - lastTouch.y;

                    // update shape center
                    pixelCentre.x = pixelCentre.x+ dx;
                    pixelCentre.y = pixelCentre.y+ dy;

                    // The moved pixel centre is mapped back into fractions of the fitted image, so
                    // getCenterPoint reports image-relative values. With offsetX 0 and scaledWidth
                    // 500, x = 250 gives 0.5.
                    float yOffset = pixelCentre.y-offsetY;
                    float normalisedY = yOffset/scaledHeight;

                    float xOffset = pixelCentre.x-offsetX;
                    float normalisedX = xOffset/scaledWidth;
                    centre = new PointF(normalisedX, normalisedY);

                    // update last touch coordinates
                    lastTouch = new PointF(x, y);
                }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                    dragging = false;
                    touching = false;
            }
            break;

            case MotionEvent.ACTION_UP: {
                    touching = true;
                    dragging = false;
                    shapeTouchListener.onShapeTouchEnd();
            }
            break;
        }
        // Every event triggers a redraw, and returning true keeps the rest of the gesture coming
        // to this listener.
        invalidate();
        return true;
    }

    public PointF getCenterPoint(){
        // Returns a new point, so callers cannot move the shape through it.
        return new PointF(centre.x, centre.y);
    }

    public float getRadius() {
        // A fraction of the shorter view side, including any pinch scaling.
        return radiusRatio;
    }

    public float getAngle() {
        return waveAngle;
    }

    public float getWaveRotation() {
        return this.waveAngle;
    }

    /**
     * Handles two-finger gestures. Each scale step multiplies the radius and, for types with side
     * lines, turns the lines by the change in the angle between the gesture's starting focus
     * vector and the current one.
     */
    private class ScaleHandler extends ScaleDetector.DefaultScaleListener implements ScaleDetector.ScaleListener{

        private Vector2D startFocus = new Vector2D();
        private Vector2D currentFocus = new Vector2D();

        @Override
        public boolean onScaleBegin(ScaleDetector detector) {
            // The starting vector stays fixed for the whole gesture, and the angles below are
            // measured against it.
            startFocus.set(detector.getVectorX(), detector.getVectorY());
            shapeTouchListener.onShapeTouchStart();
            return true;
        }

        @Override
        public boolean onScale(ScaleDetector detector) {
            currentFocus.set(detector.getVectorX(), detector.getVectorY());
            if(hasSideLines()) {
                currentAngle = Vector2D.angleBetween(startFocus, currentFocus);
                // Only the change since the previous step is added, so waveAngle keeps the value
                // it had before the gesture. For example, steps at 0.1 and 0.25 add 0.1 and then
                // 0.15.
                angleDelta = currentAngle - lastAngle;
                lastAngle = currentAngle;
                waveAngle = waveAngle + angleDelta;
            }
            // Scale factors compound: from baseRadius 0.1, factors 1.2 then 1.5 give pinchScale
            // 1.8 and radiusRatio 0.18.
            pinchScale= pinchScale *detector.getScaleFactor();
            radiusRatio = baseRadius*pinchScale;
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleDetector detector) {
            // Zeroing both angles makes the next gesture's first step add its full angle, measured
            // from that gesture's own start vector.
            currentAngle=0;
            lastAngle=0;
            shapeTouchListener.onShapeTouchEnd();
            super.onScaleEnd(detector);
        }
    }

    public interface ShapeTouchListener {
        void onShapeTouchStart();
        void onShapeTouchEnd();
    }

    /**
     * Must be called before the next layout; until then computeLayout sees zero sizes.
     */
    public void setImageSize(int imageWidth, int imageHeight) {
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
    }

    // pulse types 5 and 9 are drawn with rotatable side lines
    private boolean hasSideLines() {
        return pulseType == 5 || pulseType == 9;
    }
}
