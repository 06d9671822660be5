package com.solderia.rippleeffectmaker.opengl;

import android.graphics.Bitmap;

import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;
import com.solderia.rippleeffectmaker.opengl.filter.UniformFilter;

/**
 * Preview of the brush mask editor: the picture with its tone curve, or (mask mode) the mask
 * itself. The texel size comes from the picture the mask was made for.
 */
public class ToneCurveFilter extends UniformFilter {
    public ToneCurveFilter() {
        super(ShaderIndex.MASK_PREVIEW);
        setMask(false);
    }

    public void setMask(boolean mask) {
        setUniform("maskMode", mask ? 1f : 0f);
    }

    public void setTextureSize(Bitmap bitmap) {
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            setUniform("texelSize", 1f / bitmap.getWidth(), 1f / bitmap.getHeight());
        }
    }
}
