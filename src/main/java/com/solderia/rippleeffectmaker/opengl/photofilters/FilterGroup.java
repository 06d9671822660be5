package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.opengl.GLES20;

import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.Rotation;
import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Runs its filters one after the other: each one draws into an output-sized framebuffer that the next one
 * reads; the last one draws to the screen with the group's quad, zoom and pan.
 */
public class FilterGroup extends ImageFilter {
    private static final float[] FULL_QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private final ArrayList<ImageFilter> filters = new ArrayList<>();
    private final FloatBuffer fullQuad = GlHelper.floats(FULL_QUAD);
    // framebuffer rows run bottom-up, so the later passes read them flipped
    private final FloatBuffer flipped = GlHelper.floats(TextureCoordinates.getCoordinates(Rotation.NORMAL, false, true));
    private int[] frameBuffers = new int[0];
    private int[] frameTextures = new int[0];
    private int bufferWidth, bufferHeight;

    public void addFilter(ImageFilter filter) {
        if (filter != null) filters.add(filter);
    }

    public void clearFilters() {
        filters.clear();
    }

    @Override
    public void initProgram() {
        for (ImageFilter filter : filters) {
            filter.init();
            filter.onInit();
        }
        initialized = true;
    }

    @Override
    public void onDestroy() {
        deleteFrameBuffers();
        for (ImageFilter filter : filters) filter.destroy();
    }

    @Override
    public void setOutputSize(int width, int height) {
        super.setOutputSize(width, height);
        for (ImageFilter filter : filters) filter.setOutputSize(width, height);
    }

    @Override
    public void onOutputSizeChanged() {
        for (ImageFilter filter : filters) filter.onOutputSizeChanged();
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        int last = prepare(textureId, textureBuffer);
        if (last != -1) filters.get(filters.size() - 1).draw(last, cubeBuffer, filters.size() == 1 ? textureBuffer : flipped);
    }

    @Override
    public void drawScaled(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, float intensity, float z,
                           float dx, float dy, float scalex, float scaley, Boolean scale) {
        int last = prepare(textureId, textureBuffer);
        if (last != -1) filters.get(filters.size() - 1).drawScaled(last, cubeBuffer,
                filters.size() == 1 ? textureBuffer : flipped, intensity, z, dx, dy, scalex, scaley, scale);
    }

    /** Draws all filters but the last into the framebuffers; returns the texture the last one reads, -1 for none. */
    private int prepare(int textureId, FloatBuffer textureBuffer) {
        runPendingTasks();
        if (!initialized || filters.isEmpty()) return -1;
        int count = filters.size() - 1;
        if (frameBuffers.length != count || bufferWidth != outputWidth || bufferHeight != outputHeight) {
            createFrameBuffers(count);
        }
        int input = textureId;
        for (int i = 0; i < count; i++) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            filters.get(i).draw(input, fullQuad, i == 0 ? textureBuffer : flipped);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            input = frameTextures[i];
        }
        return input;
    }

    private void createFrameBuffers(int count) {
        deleteFrameBuffers();
        frameBuffers = new int[count];
        frameTextures = new int[count];
        bufferWidth = outputWidth;
        bufferHeight = outputHeight;
        if (count == 0) return;
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, frameTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, outputWidth, outputHeight, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                    frameTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void deleteFrameBuffers() {
        if (frameTextures.length > 0) GLES20.glDeleteTextures(frameTextures.length, frameTextures, 0);
        if (frameBuffers.length > 0) GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
        frameTextures = new int[0];
        frameBuffers = new int[0];
    }
}
