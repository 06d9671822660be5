package com.solderia.rippleeffectmaker.opengl.blend;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.FilterPreset;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * The motion editor's video over the photo in overlay blend mode.
 */
public class OverlayBlendFilter extends FilterPreset {
    public OverlayBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.BLEND_OVERLAY));
    }
}
