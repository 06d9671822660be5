package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in darken blend mode.
 */
public class DarkenBlendFilter extends FilterPreset {
    public DarkenBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_DARKEN));
    }
}
