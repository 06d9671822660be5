/*
 * Hosts a GLSurfaceView inside a FrameLayout and forwards image loading, filter, rotation and
 * scale-type calls to a GPUImage bound to that surface, asking for a redraw where the render
 * depends on the change. Touches become pan and pinch-zoom. The shared ViewTransform in zoom holds
 * the current scale and committed translation, and onMeasure feeds it the view and image sizes it
 * works from. A drag runs ACTION_DOWN (start point and pointer), then ACTION_MOVE (live
 * translation sent to GPUImage through updateZoom), then ACTION_UP (translation committed to
 * zoom), while ScaleListener handles pinches. FirstLayoutListener lets another thread block on a
 * Semaphore until the first layout pass ends.
 */
package com.solderia.rippleeffectmaker.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;

import java.io.File;
import java.util.concurrent.Semaphore;

public class GPUImageView extends FrameLayout implements View.OnTouchListener {
    /**
     * When non-null, SizedGLSurfaceView measures the GL surface to exactly this width and height,
     * ignoring the specs its parent offers.
     */
    public SurfaceSize fixedSize = null;
    float startOffsetY;
    float startOffsetX;
    private GPUImage gpuImage;
    private GLSurfaceView glSurfaceView;
    private ImageFilter filter;
    /**
     * Width-to-height ratio used by onMeasure when matchViewSize is false; 0 means no ratio, which
     * also keeps onMeasure from dividing by it.
     */
    private float ratio = 0;
    private int viewWidth;
    private int viewHeight;
    private boolean touchEnabled = true;
    private boolean dragging = false;
    private boolean moved = false;
    private ScaleGestureDetector scaleDetector;
    /**
     * Shared zoom state: the touch and pinch handlers read and change it, and onMeasure sets its
     * dimensions once an image is loaded.
     */
    private ViewTransform zoom;
    /**
     * Pan translation from the latest ACTION_MOVE, in the units zoom.getTextureX/Y return; it is
     * stored into zoom only on ACTION_UP after a real move.
     */
    private float translateY;
    private float translateX;
    /**
     * Position of the pointer at ACTION_DOWN; each move measures its delta from here, not from the
     * previous move.
     */
    private PointF touchStart = new PointF(0, 0);
    /**
     * Id of the pointer that started the drag, so ACTION_MOVE can look it up by id even when
     * pointer indices shift.
     */
    private int pointerId = -1;
    /**
     * True keeps the view at the size its parent offers; false with a non-zero ratio shrinks one
     * side to fit the ratio.
     */
    private boolean matchViewSize = true;

    public GPUImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        glSurfaceView = new SizedGLSurfaceView(context, attrs);
        addView(glSurfaceView);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);

        setWillNotDraw(false);
        setOnTouchListener(this);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        zoom = new ViewTransform();
    }

    /**
     * Every call clears the pan and zoom, whether enabling or disabling; disabling also clears the
     * GPUImage transform and redraws, so the image returns to its unzoomed view at once.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        translateX = 0;
        translateY = 0;
        zoom.reset();

        if (!touchEnabled) {
            gpuImage.resetTransform();
            requestRender();
        }

        this.touchEnabled = touchEnabled;

    }

    public float getRatio() {
        return ratio;
    }

    /**
     * Records the final view size in viewWidth and viewHeight for the drag maths and passes it,
     * with the image size, to zoom.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (matchViewSize) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (ratio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            // Fits the largest box of the given ratio inside the offered space: with ratio 1.5 and
            // 900x800, 900 / 1.5 = 600 < 800 gives 900x600; with 900x500, 600 is not below 500, so
            // width becomes round(500 * 1.5) = 750, giving 750x500.
            if (width / ratio < height) {
                height = Math.round(width / ratio);
            } else {
                width = Math.round(height * ratio);
            }
            // EXACTLY specs make FrameLayout size itself and its children to the fitted box.
            int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            viewWidth = width;
            viewHeight = height;
            super.onMeasure(newWidthSpec, newHeightSpec);
        } else {
            // With no ratio set, viewWidth and viewHeight keep whatever values they last held.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // zoom needs the image size, so its dimensions are only set once GPUImage holds an image.
        if (gpuImage.getImage() != null) {
            zoom.setDimensions(viewWidth, viewHeight, gpuImage.getImageWidth(), gpuImage.getImageHeight());

        }
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /**
     * Relayout of the surface lets the new ratio take effect, and GPUImage is told as well so its
     * own ratio-dependent state follows.
     */
    public void setRatio(final float ratio) {
        this.ratio = ratio;
        glSurfaceView.requestLayout();
        gpuImage.updateRatio();
    }

    public void setScaleType(final GPUImage.ScaleType scaleType) {
        gpuImage.setScaleType(scaleType);
    }

    public void setRotation(final Rotation rotation) {
        gpuImage.setRotation(rotation);
        requestRender();
    }

    public void setFilter(final ImageFilter filter) {
        this.filter = filter;
        gpuImage.setFilter(filter);
        requestRender();
    }

    /**
     * Only pushes scale and offsets to GPUImage; callers follow it with requestRender to see the
     * change.
     */
    public void updateZoom(float scale, float offsetX, float offsetY) {
        gpuImage.setZoom(scale, offsetX, offsetY);

    }

    public ImageFilter getFilter() {
        return filter;
    }

    public void setImage(final Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    public void processImage(final Bitmap bitmap) {
        gpuImage.processImage(bitmap);
    }

    public void deleteImage() {
        gpuImage.deleteImage();
    }

    public void setImage(final Uri uri) {
        gpuImage.setImage(uri);
    }

    public void loadImageAsync(final Uri uri, GPUImage.ImageLoadListener resultCallback) {
        gpuImage.loadImageAsync(uri, resultCallback);
    }

    public void setImage(final File file) {
        gpuImage.setImage(file);
    }

    public void requestRender() {
        glSurfaceView.requestRender();
    }

    /**
     * Always returns true, even when touch is disabled, so the event is consumed and the view's
     * own onTouchEvent never runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!touchEnabled) return true;

        // The scale detector sees every event first, so pinches are tracked alongside the drag
        // logic below.
        scaleDetector.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // A second finger going down or up ends the drag, so lifting one finger of a pinch
            // does not turn into a pan.
            case MotionEvent.ACTION_POINTER_UP:
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                dragging = false;

                break;
            case MotionEvent.ACTION_DOWN: {
                dragging = true;
                moved = false;
                int index = event.getActionIndex();


                touchStart = new PointF(event.getX(index), event.getY(index));

                pointerId = event.getPointerId(index);
                // offsets of the zoomed image edges relative to the view at the start of a drag
                startOffsetX = ((viewWidth - viewWidth / zoom.getScale()) / 2) * zoom.getScale();
                // For scale 2 and a 1000-pixel-wide view, startOffsetX is (1000 - 500) / 2 * 2 =
                // 500; at scale 1 both offsets are 0.
                startOffsetY = ((viewHeight - viewHeight / zoom.getScale()) / 2) * zoom.getScale();


            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // Panning runs only with one finger, a drag in progress and the image zoomed past
                // 1, since an unzoomed image has nothing to pan.
                if (!dragging || event.getPointerCount() > 1) return true;

                if (zoom.getScale() <= 1) return true;
                int index = event.findPointerIndex(pointerId);

                if (event.getActionIndex() != index) return true;

                int x = (int) event.getX(index);
                int y = (int) event.getY(index);

                float dx = x - touchStart.x;
                // Screen y grows downward, so the start minus the current y makes an upward finger
                // move positive.
                float dy = touchStart.y - y;


                // zoom converts the delta to texture units; the translation is absolute from the
                // drag start, so repeated moves do not accumulate error.
                translateX = zoom.getTextureX(dx);
                translateY = zoom.getTextureY(dy);

                moved = true;
                updateZoom(zoom.getScale(), translateX, translateY);
                requestRender();
            }
            break;
            case MotionEvent.ACTION_UP: {
                // A tap without movement leaves the stored translation as it was.
                if (dragging && moved) {
                    zoom.setTranslation(translateX, translateY);
                }

                dragging = true;
            }
            break;

        }

        return true;
    }

    public static class SurfaceSize {
        int width;

        int height;
    }

    /**
     * Each pinch step asks zoom to apply the factor and redraws only when applyZoom reports a
     * change.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            if (zoom.applyZoom(detector.getScaleFactor())) {
                updateZoom(zoom.getScale(), zoom.computeOffsetX(), zoom.computeOffsetY());
                requestRender();
            }

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);


            // Any scale below 1 reached during the pinch is discarded when it ends, so the image
            // never rests smaller than the view.
            if (zoom.getScale() < 1) {
                zoom.reset();
            }

            updateZoom(zoom.getScale(), zoom.computeOffsetX(), zoom.computeOffsetY());
            requestRender();
        }
    }

    private class SizedGLSurfaceView extends GLSurfaceView {
        public SizedGLSurfaceView(final Context context, final AttributeSet attrs) {
            super(context, attrs);
        }

        protected void onMeasure(final int widthSpec, final int heightSpec) {
            if (fixedSize != null) {

                int wspec = MeasureSpec.makeMeasureSpec(fixedSize.width, MeasureSpec.EXACTLY);
                int hspec = MeasureSpec.makeMeasureSpec(fixedSize.height, MeasureSpec.EXACTLY);

                super.onMeasure(wspec, hspec);
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        }
    }

    /**
     * view and semaphore must be set before registering; on the first global layout it unregisters
     * itself, so it fires once, and releases one permit to a thread waiting on the semaphore.
     */
    static class FirstLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        GPUImageView view;
        Semaphore semaphore;

        public void onGlobalLayout() {

            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            semaphore.release();
        }

    }
}
