package com.solderia.rippleeffectmaker.opengl.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.GlHelper;
import com.solderia.rippleeffectmaker.opengl.photofilters.TwoInputFilter;

/**
 * Shows a picture (second input, setBitmap) through a mask (third input): where the mask is set
 * the picture shows, elsewhere the filter's input (the tinted preview) does.
 */
public class MaskFilter extends TwoInputFilter {
    private static final int MASK_UNIT = 4;
    private Bitmap mask;
    private int maskTexture = -1;
    private int maskLocation;
    private boolean dirty;

    public MaskFilter() {
        super(AESCryptor.getShader(ShaderIndex.MASK));
    }

    public void setMaskBitmap(Bitmap mask) {
        this.mask = mask;
        dirty = true;
    }

    /** Forgets the mask; the texture is dropped at the next draw. */
    public void reset() {
        mask = null;
        dirty = true;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        maskLocation = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        dirty = mask != null;
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        if (dirty) {
            dirty = false;
            maskTexture = GlHelper.uploadTexture(mask, maskTexture, MASK_UNIT);
        }
        GlHelper.bindTexture(maskTexture, MASK_UNIT, maskLocation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (maskTexture != -1) GLES20.glDeleteTextures(1, new int[]{maskTexture}, 0);
        maskTexture = -1;
    }
}
