package com.solderia.rippleeffectmaker.opengl.video;

import android.opengl.EGLContext;

/**
 * Listeners of a VideoGPUImageView's render loop.
 */
public class QuadVertices {

    public interface GPUImageViewListener {
        /* GL thread, after each frame drawn while recording: the view's EGL context (to share with an encoder) and the image texture */
        void onRecordingStarted(EGLContext context, int textureId);
    }

    public interface RecorderListener {
        /* GL thread, after each frame drawn; time in System.nanoTime() */
        void onFrameRendered(long time);
    }
}
