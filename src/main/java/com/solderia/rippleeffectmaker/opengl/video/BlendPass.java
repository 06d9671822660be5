package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.SurfaceTexture;

/**
 * Listener of a filter that feeds a video into GL through an external texture.
 */
public class BlendPass {

    public interface FrameListener {
        /* main thread, once the filter has made the external texture and its SurfaceTexture */
        void onTextureReady(SurfaceTexture surfaceTexture);
    }
}
