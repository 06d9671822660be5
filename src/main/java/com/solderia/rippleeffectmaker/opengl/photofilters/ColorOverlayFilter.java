package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * Lays a colour picture (setBitmap) over the image.
 */
public class ColorOverlayFilter extends TwoInputFilter {
    public ColorOverlayFilter() {
        super(AESCryptor.getShader(ShaderIndex.COLOR_OVERLAY));
    }
}
