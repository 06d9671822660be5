package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in hue blend mode.
 */
public class HueBlendFilter extends FilterPreset {
    public HueBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_HUE));
    }
}
