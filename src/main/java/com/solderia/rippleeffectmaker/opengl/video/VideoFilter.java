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
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;

import java.nio.FloatBuffer;

/**
 * Export frames of the motion editor: the decoded video under the photo through the blend filter
 * the user chose, with the mask at output size. With the watermark flag the app's watermark is
 * drawn in the bottom right corner, 18% of the frame wide.
 */
public class VideoFilter extends FrameRenderer {
    private Bitmap imageBitmap, maskBitmap;
    private FilterPreset preview;
    private FilterPreset preset;
    private boolean watermark;
    private int imageTexture = GlHelper.NO_TEXTURE, watermarkTexture = GlHelper.NO_TEXTURE;
    private ImageFilter watermarkPass;
    private FloatBuffer watermarkQuad;

    public void setImageBitmap(Bitmap bitmap) {
        imageBitmap = bitmap;
    }

    /** The mask at the output size. */
    public void setImage3Bitmap(Bitmap bitmap) {
        maskBitmap = bitmap;
    }

    public void configure(int width, int height, FilterPreset preview, boolean watermark) {
        this.width = width;
        this.height = height;
        this.preview = preview;
        this.watermark = watermark;
    }

    @Override
    public void onSetup(int width, int height) {
        super.onSetup(width, height);
        try {
            preset = preview.getClass().newInstance();
        } catch (Exception e) {
            preset = new FilterPreset();
        }
        preset.copySettingsFrom(preview);
        preset.setMaskBitmap(maskBitmap);
        preset.init();
        preset.onInit();
        preset.setOutputSize(width, height);
        imageTexture = upload(imageBitmap, imageTexture);
        if (watermark) {
            Bitmap mark = watermarkBitmap((int) (width * 0.18f));
            watermarkTexture = upload(mark, watermarkTexture);
            float w = 2f * mark.getWidth() / width, h = 2f * mark.getHeight() / height, margin = 0.04f;
            float right = 1f - margin, bottom = -1f + margin;
            watermarkQuad = GlHelper.floats(new float[]{right - w, bottom, right, bottom, right - w, bottom + h, right, bottom + h});
            mark.recycle();
            watermarkPass = new ImageFilter();
            watermarkPass.init();
            watermarkPass.onInit();
        }
    }

    private static Bitmap watermarkBitmap(int width) {
        Drawable drawable = ContextCompat.getDrawable(GLApplication.getInstance(), R.drawable.watermark);
        int w = Math.max(1, width);
        int h = drawable.getIntrinsicWidth() > 0 ? Math.max(1, w * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth()) : w / 4;
        Bitmap bitmap = Bitmap.createBitmap(w, Math.max(1, h), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void onDraw(int[] textures, float[][] texMatrices, long timeUs) {
        if (preset == null) return;
        if (textures != null && textures.length > 0) preset.setTextureId(textures[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        preset.draw(imageTexture, CUBE, TEXTURE);
        if (watermarkPass != null) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            watermarkPass.draw(watermarkTexture, watermarkQuad, TEXTURE);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void onRelease() {
        if (preset != null) preset.destroy();
        if (watermarkPass != null) watermarkPass.destroy();
        delete(imageTexture);
        delete(watermarkTexture);
        imageTexture = watermarkTexture = GlHelper.NO_TEXTURE;
    }
}
