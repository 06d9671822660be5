package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in soft light blend mode.
 */
public class SoftLightBlendFilter extends FilterPreset {
    public SoftLightBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_SOFTLIGHT));
    }
}
