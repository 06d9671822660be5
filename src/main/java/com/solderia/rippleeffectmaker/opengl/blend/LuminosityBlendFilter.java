package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in luminosity blend mode.
 */
public class LuminosityBlendFilter extends FilterPreset {
    public LuminosityBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_LUMINOSITY));
    }
}
