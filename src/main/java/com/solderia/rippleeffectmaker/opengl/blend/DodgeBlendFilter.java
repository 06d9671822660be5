package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in dodge blend mode.
 */
public class DodgeBlendFilter extends FilterPreset {
    public DodgeBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_DODGE));
    }
}
