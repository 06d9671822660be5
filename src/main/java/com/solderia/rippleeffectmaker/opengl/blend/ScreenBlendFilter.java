package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in screen blend mode.
 */
public class ScreenBlendFilter extends FilterPreset {
    public ScreenBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_SCREEN));
    }
}
