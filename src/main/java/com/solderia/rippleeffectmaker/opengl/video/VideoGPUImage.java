package com.solderia.rippleeffectmaker.opengl.video;

import android.content.Context;
import android.opengl.EGL14;

import com.solderia.rippleeffectmaker.opengl.GPUImage;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;

/**
 * The renderer of a VideoGPUImageView: a GPUImage whose filter may hold video frames (latched each frame while
 * rendering is enabled) and whose frames can be handed to a recorder.
 */
public class VideoGPUImage extends GPUImage {
    private volatile boolean renderEnabled = true;
    private volatile boolean recording;
    private QuadVertices.GPUImageViewListener recorderListener;
    private QuadVertices.RecorderListener renderingListener;

    public VideoGPUImage(Context context) {
        super(context);
    }

    /* the compositor filters use ES 3 (float textures) */
    @Override
    protected int getGlVersion() {
        return 3;
    }

    /* false keeps the video frames shown until it is set again */
    public void setRenderEnabled(boolean renderEnabled) {
        this.renderEnabled = renderEnabled;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setRecorderListener(QuadVertices.GPUImageViewListener listener) {
        recorderListener = listener;
    }

    public void setRenderingListener(QuadVertices.RecorderListener listener) {
        renderingListener = listener;
    }

    @Override
    protected void onBeforeDraw(ImageFilter filter) {
        if (renderEnabled) {
            // the compositor filters latch their SurfaceTextures' latest frames here
            filter.onOutputSizeChanged();
        }
    }

    @Override
    protected void onAfterDraw(int textureId) {
        QuadVertices.GPUImageViewListener recorder = recorderListener;
        if (recording && recorder != null) {
            recorder.onRecordingStarted(EGL14.eglGetCurrentContext(), textureId);
        }
        QuadVertices.RecorderListener rendering = renderingListener;
        if (rendering != null) {
            rendering.onFrameRendered(System.nanoTime());
        }
    }
}
