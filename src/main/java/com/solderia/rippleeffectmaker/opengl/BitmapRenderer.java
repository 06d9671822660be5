package com.solderia.rippleeffectmaker.opengl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Draws a bitmap through a filter off screen (an EGL pbuffer of the bitmap's size) and reads the result back.
 * The caller's EGL context, if any, is current again afterwards.
 */
public class BitmapRenderer {
    private static BitmapRenderer instance;

    public static synchronized BitmapRenderer getInstance() {
        if (instance == null) instance = new BitmapRenderer();
        return instance;
    }

    public synchronized Bitmap processBitmap(ImageFilter filter, Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        EGLDisplay prevDisplay = EGL14.eglGetCurrentDisplay();
        EGLContext prevContext = EGL14.eglGetCurrentContext();
        EGLSurface prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        try {
            ImageFilter drawn = filter != null ? filter : new ImageFilter();
            drawn.init();
            drawn.onInit();
            GLES20.glViewport(0, 0, width, height);
            drawn.setOutputSize(width, height);
            drawn.onOutputSizeChanged();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            int texture = GlHelper.loadTexture(source, GlHelper.NO_TEXTURE, false);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // flipped texture rows, so that glReadPixels (bottom row first) returns the bitmap's rows in order
            drawn.draw(texture, GlHelper.floats(GPUImage.CUBE), GlHelper.floats(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f}));
            ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            drawn.destroy();
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels.position(0);
            result.copyPixelsFromBuffer(pixels);
            return result;
        } finally {
            if (prevContext != null && !prevContext.equals(EGL14.EGL_NO_CONTEXT)) {
                EGL14.eglMakeCurrent(prevDisplay, prevDraw, prevRead, prevContext);
            } else {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
        }
    }
}
