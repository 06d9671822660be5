package com.solderia.rippleeffectmaker.opengl.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.support.v4.content.ContextCompat;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.geometry.TextureCoordinates;

import java.nio.FloatBuffer;

/**
 * Export renderer that burns the free-user watermark into a video: each frame is copied as it is,
 * then R.drawable.watermark is blended over the bottom-right corner at 18% of the width with a
 * 600:240 aspect (the size SaveShareActivity previews it at).
 */
public class VideoFrameProcessor extends ExportBuilder.PassThrough {
    static final float WIDTH_FRACTION = 0.18f;
    private static final float MARGIN = 0.04f;
    private static final FloatBuffer BITMAP_TEXTURE = GlHelper.floats(TextureCoordinates.NORMAL);
    private ImageFilter watermarkPass;
    private int watermarkTexture = GlHelper.NO_TEXTURE;
    private FloatBuffer watermarkQuad;

    /** The output size, used until the exporter reports its own. */
    public void setSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    @Override
    public void onSetup(int width, int height) {
        super.onSetup(width, height);
        Bitmap mark = createWatermark(width);
        watermarkTexture = GlHelper.loadTexture(mark, GlHelper.NO_TEXTURE, true);
        watermarkQuad = GlHelper.floats(watermarkQuad(width, height, Math.max(1, (int) (width * WIDTH_FRACTION))));
        watermarkPass = new ImageFilter();
        watermarkPass.init();
        watermarkPass.onInit();
    }

    /** Corner positions (x,y pairs in GL space, bottom-left first) of the watermark. */
    static float[] watermarkQuad(int width, int height, int markWidth) {
        float w = 2f * markWidth / width;
        float h = 2f * (markWidth * 240f / 600f) / height;
        float right = 1f - MARGIN;
        float bottom = -1f + MARGIN;
        return new float[]{right - w, bottom, right, bottom, right - w, bottom + h, right, bottom + h};
    }

    private static Bitmap createWatermark(int videoWidth) {
        int w = Math.max(1, (int) (videoWidth * WIDTH_FRACTION));
        int h = Math.max(1, (int) (w * 240f / 600f));
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Drawable drawable = ContextCompat.getDrawable(GLApplication.getInstance(), R.drawable.watermark);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void onDraw(int[] textures, float[][] texMatrices, long timeUs) {
        super.onDraw(textures, texMatrices, timeUs);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        watermarkPass.draw(watermarkTexture, watermarkQuad, BITMAP_TEXTURE);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onRelease() {
        super.onRelease();
        if (watermarkPass != null) watermarkPass.destroy();
        if (watermarkTexture != GlHelper.NO_TEXTURE) GLES20.glDeleteTextures(1, new int[]{watermarkTexture}, 0);
        watermarkTexture = GlHelper.NO_TEXTURE;
    }
}
