package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * Recolours the image through a colour picture (setBitmap) used as a lookup.
 */
public class ColorMatrixFilter extends TwoInputFilter {
    public ColorMatrixFilter() {
        super(AESCryptor.getShader(ShaderIndex.COLOR_MATRIX));
    }
}
