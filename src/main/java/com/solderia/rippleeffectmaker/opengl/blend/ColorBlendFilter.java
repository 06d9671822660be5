package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in color blend mode.
 */
public class ColorBlendFilter extends FilterPreset {
    public ColorBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_COLOR));
    }
}
