package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in multiply blend mode.
 */
public class MultiplyBlendFilter extends FilterPreset {
    public MultiplyBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_MULTIPLY));
    }
}
