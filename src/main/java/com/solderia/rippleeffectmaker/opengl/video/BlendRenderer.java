package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.solderia.rippleeffectmaker.opengl.GlHelper;

/**
 * Export frames of the overlay editor: the photo with the overlay videos composited by the
 * editor's PlaybackFilter (blend modes, opacity, quads) through the eraser mask.
 */
public class BlendRenderer extends FrameRenderer {
    private Bitmap inputBitmap, maskBitmap;
    private PlaybackFilter filter;
    private int inputTexture = GlHelper.NO_TEXTURE;

    public void setInputBitmap(Bitmap bitmap) {
        inputBitmap = bitmap;
    }

    public void setMaskBitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
    }

    public void configure(PlaybackFilter filter, int width, int height) {
        this.filter = filter;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onSetup(int width, int height) {
        super.onSetup(width, height);
        inputTexture = upload(inputBitmap, inputTexture);
        if (filter != null) {
            if (maskBitmap != null) filter.setMaskTexture(maskBitmap);
            filter.setOutputSize(width, height);
        }
    }

    @Override
    public void onDraw(int[] textures, float[][] texMatrices, long timeUs) {
        if (filter == null) return;
        lendTextures(filter, textures, false);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        filter.draw(inputTexture, CUBE, TEXTURE);
    }

    @Override
    public void onRelease() {
        returnTextures();
        delete(inputTexture);
        inputTexture = GlHelper.NO_TEXTURE;
    }
}
