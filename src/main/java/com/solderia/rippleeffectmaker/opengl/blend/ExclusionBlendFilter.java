package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in exclusion blend mode.
 */
public class ExclusionBlendFilter extends FilterPreset {
    public ExclusionBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_EXCLUSION));
    }
}
