package com.solderia.rippleeffectmaker.opengl.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.solderia.rippleeffectmaker.opengl.GPUImage;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.geometry.ViewTransform;

/**
 * The editors' GL view: a GLSurfaceView drawing a VideoGPUImage. The editors drive zoom and pan (setTransform),
 * the video frame latch (setRenderEnabled) and recording; onTouch gives pinch-zoom and pan to hosts that forward
 * their touches. With fit-to-bounds the view takes the largest box of the image's ratio.
 */
public class VideoGPUImageView extends FrameLayout implements View.OnTouchListener {
    private final GLSurfaceView surfaceView;
    private final VideoGPUImage gpuImage;
    private final ViewTransform transform = new ViewTransform();
    private ScaleGestureDetector scaleDetector;
    private float ratio = 0;
    private boolean fitToBounds = false;
    private float touchStartX, touchStartY, panX, panY;

    public VideoGPUImageView(Context context) {
        this(context, null);
    }

    public VideoGPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new GLSurfaceView(context, attrs);
        addView(surfaceView);
        gpuImage = new VideoGPUImage(context);
        gpuImage.setGLSurfaceView(surfaceView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fitToBounds && ratio != 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
            if (width / ratio < height) {
                height = Math.round(width / ratio);
            } else {
                width = Math.round(height * ratio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        transform.setDimensions(getMeasuredWidth(), getMeasuredHeight(), gpuImage.getImageWidth(), gpuImage.getImageHeight());
    }

    public VideoGPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFitToBounds(boolean fitToBounds) {
        this.fitToBounds = fitToBounds;
        requestLayout();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
        gpuImage.updateRatio();
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        gpuImage.setScaleType(scaleType);
    }

    public void setFilter(ImageFilter filter) {
        gpuImage.setFilter(filter);
        requestRender();
    }

    /* a new image, shown unzoomed */
    public void setImage(Bitmap bitmap) {
        transform.reset();
        gpuImage.setImage(bitmap);
        requestLayout();
    }

    /* replaces the image under the current zoom and pan */
    public void setBaseImage(Bitmap bitmap) {
        gpuImage.processImage(bitmap);
    }

    public void loadImage(Uri uri, GPUImage.ImageLoadListener listener) {
        gpuImage.loadImageAsync(uri, listener);
    }

    public void setTransform(float scale, float offsetX, float offsetY) {
        gpuImage.setZoom(scale, offsetX, offsetY);
    }

    public void requestRender() {
        surfaceView.requestRender();
    }

    public void setRenderEnabled(boolean renderEnabled) {
        gpuImage.setRenderEnabled(renderEnabled);
    }

    /* true draws continuously (animated filters), false only on requestRender */
    public void setAnimationEnabled(boolean animationEnabled) {
        surfaceView.setRenderMode(animationEnabled ? GLSurfaceView.RENDERMODE_CONTINUOUSLY : GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void stopPlayback() {
        setAnimationEnabled(false);
        gpuImage.setRenderEnabled(false);
    }

    public void setRecording(boolean recording) {
        gpuImage.setRecording(recording);
    }

    public void setRecorderListener(QuadVertices.GPUImageViewListener listener) {
        gpuImage.setRecorderListener(listener);
    }

    public void setRenderingListener(QuadVertices.RecorderListener listener) {
        gpuImage.setRenderingListener(listener);
    }

    public int getSurfaceWidth() {
        return surfaceView.getWidth();
    }

    public int getSurfaceHeight() {
        return surfaceView.getHeight();
    }

    /* pinch zooms (up to 4x, back to 1 when released below), one finger pans the zoomed image */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (transform.applyZoom(detector.getScaleFactor())) {
                        show(transform.computeOffsetX(), transform.computeOffsetY());
                    }
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    if (transform.getScale() < 1) transform.reset();
                    show(transform.computeOffsetX(), transform.computeOffsetY());
                }
            });
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                panX = transform.getOffsetX();
                panY = transform.getOffsetY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && transform.getScale() > 1) {
                    panX = transform.getTextureX(event.getX() - touchStartX);
                    panY = transform.getTextureY(touchStartY - event.getY());
                    show(panX, panY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (transform.getScale() > 1) transform.setTranslation(panX, panY);
                break;
        }
        return true;
    }

    private void show(float offsetX, float offsetY) {
        setTransform(transform.getScale(), offsetX, offsetY);
        requestRender();
    }
}
