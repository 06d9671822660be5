package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * Blends a picture (setBitmap) over the image in overlay mode.
 */
public class OverlayBlendFilter extends TwoInputFilter {
    public OverlayBlendFilter() {
        super(AESCryptor.getShader(ShaderIndex.OVERLAY_BLEND));
    }
}
