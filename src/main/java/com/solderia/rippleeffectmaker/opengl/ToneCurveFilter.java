package com.solderia.rippleeffectmaker.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;
import com.solderia.rippleeffectmaker.opengl.filter.UniformFilter;

import java.nio.FloatBuffer;

/**
 * Warps the picture by a triangle mesh. Each of two animation frames gives one affine row pair
 * per triangle (the "tone curves", rows of 4 floats: 3 matrix values and 255) and a frame picture;
 * the two warped frames are blended by their weights, over the still picture where the mask is 0,
 * with the watermark while recording for users who must carry it. The mask editor uses it as a
 * plain preview (setMask, setTextureSize(Bitmap)).
 */
public class ToneCurveFilter extends UniformFilter {
    private static final int FIRST_UNIT = 4, SECOND_UNIT = 5, MASK_UNIT = 6, WATERMARK_UNIT = 7, CURVES_A_UNIT = 8, CURVES_B_UNIT = 9;
    private final int[] textures = {-1, -1, -1, -1, -1, -1};
    private final int[] locations = new int[6];
    private final Bitmap[] bitmaps = new Bitmap[4];
    private final boolean[] dirty = new boolean[6];
    private float[] curvesA, curvesB;
    private int rows;

    public ToneCurveFilter() {
        super(ShaderIndex.MESH_WARP);
        setMask(false);
        setRecording(false);
    }

    public void setMask(boolean mask) {
        setUniform("maskMode", mask ? 1f : 0f);
    }

    public void setTextureSize(Bitmap bitmap) {
        if (bitmap != null) setSize(bitmap.getWidth(), bitmap.getHeight());
    }

    /** The output size in pixels. */
    public void setSize(int width, int height) {
        if (width > 0 && height > 0) setUniform("texelSize", 1f / width, 1f / height);
    }

    /** Sets the number of affine rows per frame (2 per triangle); returns it as the row count each frame's array holds (4 floats a row). */
    public int setTextureSize(int rows) {
        this.rows = rows;
        setUniform("rowCount", rows);
        return rows;
    }

    /** Whether the watermark is drawn. */
    public void setRecording(boolean watermark) {
        setUniform("watermarkMode", watermark ? 1f : 0f);
    }

    public void setFirstFrameBitmap(Bitmap bitmap) {
        setBitmap(0, bitmap);
    }

    public void setSecondFrameBitmap(Bitmap bitmap) {
        setBitmap(1, bitmap);
    }

    public void setMaskBitmap(Bitmap bitmap) {
        setBitmap(2, bitmap);
    }

    public void setWatermarkBitmap(Bitmap bitmap) {
        setBitmap(3, bitmap);
    }

    public void setToneCurves(float[] framesA, float[] framesB, float weightA, float weightB) {
        curvesA = framesA;
        curvesB = framesB;
        dirty[4] = dirty[5] = true;
        setUniform("weightA", weightA);
        setUniform("weightB", weightB);
    }

    /** Uploads every picture and row set again at the next draw (after a new GL context). */
    public void setNeedsRefresh(boolean refresh) {
        if (refresh) {
            for (int i = 0; i < dirty.length; i++) dirty[i] = true;
        }
    }

    private void setBitmap(int slot, Bitmap bitmap) {
        bitmaps[slot] = bitmap;
        dirty[slot] = true;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        String[] names = {"firstFrameTexture", "secondFrameTexture", "maskTexture", "watermarkTexture", "curvesTextureA", "curvesTextureB"};
        for (int i = 0; i < names.length; i++) locations[i] = GLES20.glGetUniformLocation(getProgram(), names[i]);
        setNeedsRefresh(true);
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        int[] units = {FIRST_UNIT, SECOND_UNIT, MASK_UNIT, WATERMARK_UNIT, CURVES_A_UNIT, CURVES_B_UNIT};
        for (int i = 0; i < units.length; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + units[i]);
            if (dirty[i]) {
                dirty[i] = false;
                if (i < 4) {
                    Bitmap bitmap = bitmaps[i];
                    if (bitmap != null && !bitmap.isRecycled()) {
                        textures[i] = GlHelper.loadTexture(bitmap, textures[i], false);
                    } else if (textures[i] != -1) {
                        GLES20.glDeleteTextures(1, new int[]{textures[i]}, 0);
                        textures[i] = -1;
                    }
                } else {
                    uploadRows(i, i == 4 ? curvesA : curvesB);
                }
            }
            if (textures[i] != -1) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(locations[i], units[i]);
            }
        }
    }

    /** A rows x 1 RGBA float texture, read texel by texel (nearest, clamped). */
    private void uploadRows(int slot, float[] values) {
        if (values == null || rows == 0) return;
        if (textures[slot] == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textures[slot] = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[slot]);
        }
        // GL_RGBA32F, as the layer compositor's perspective texture
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F, Math.min(rows, values.length / 4), 1, 0,
                GLES20.GL_RGBA, GLES20.GL_FLOAT, FloatBuffer.wrap(values));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != -1) GLES20.glDeleteTextures(1, new int[]{textures[i]}, 0);
            textures[i] = -1;
        }
    }
}
