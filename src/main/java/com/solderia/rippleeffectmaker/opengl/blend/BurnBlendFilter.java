package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in burn blend mode.
 */
public class BurnBlendFilter extends FilterPreset {
    public BurnBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_BURN));
    }
}
