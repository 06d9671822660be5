package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in hard light blend mode.
 */
public class HardLightBlendFilter extends FilterPreset {
    public HardLightBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_HARDLIGHT));
    }
}
