package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in lighten blend mode.
 */
public class LightenBlendFilter extends FilterPreset {
    public LightenBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_LIGHTEN));
    }
}
