package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.Rotation;
import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Shared part of the editors' export renderers: the output size, a full-frame quad, bitmap
 * uploads, and the hand-over of the exporter's decoded frames to the video layers of a
 * compositor (and back afterwards).
 */
abstract class FrameRenderer implements ExportBuilder.Renderer {
    protected static final FloatBuffer CUBE = GlHelper.floats(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    protected static final FloatBuffer TEXTURE = GlHelper.floats(TextureCoordinates.getCoordinates(Rotation.NORMAL, false, false));
    protected int width, height;
    private final ArrayList<MultiTextureFilter.TextureItem> lent = new ArrayList<>();
    private final ArrayList<Integer> previewTextures = new ArrayList<>();

    protected static int upload(Bitmap bitmap, int texture) {
        if (bitmap == null || bitmap.isRecycled()) return texture;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        return GlHelper.loadTexture(bitmap, texture, false);
    }

    protected static void delete(int texture) {
        if (texture != GlHelper.NO_TEXTURE) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * Gives the compositor's video layers the exporter's frames in layer order: from the first
     * source, or (fromEnd) from the last ones, so leading sources without a layer only drive the
     * timing.
     */
    protected void lendTextures(MultiTextureFilter layers, int[] textures, boolean fromEnd) {
        if (layers == null || textures == null) return;
        ArrayList<MultiTextureFilter.TextureItem> videos = new ArrayList<>();
        for (MultiTextureFilter.TextureItem item : layers.getItems()) {
            if (item.isVideo()) videos.add(item);
        }
        int offset = fromEnd ? textures.length - videos.size() : 0;
        for (int i = 0; i < videos.size(); i++) {
            if (offset + i < 0 || offset + i >= textures.length) continue;
            MultiTextureFilter.TextureItem item = videos.get(i);
            if (!lent.contains(item)) {
                lent.add(item);
                previewTextures.add(item.textureId);
            }
            item.textureId = textures[offset + i];
        }
    }

    /** Puts the preview's textures back on the video layers. */
    protected void returnTextures() {
        for (int i = 0; i < lent.size(); i++) {
            lent.get(i).textureId = previewTextures.get(i);
        }
        lent.clear();
        previewTextures.clear();
    }

    @Override
    public void onSetup(int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }
}
