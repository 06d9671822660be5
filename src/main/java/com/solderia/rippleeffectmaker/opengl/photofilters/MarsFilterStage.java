package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * One stage of the Mars black-and-white look
 */
public class MarsFilterStage extends TwoInputFilter {
    public MarsFilterStage() {
        super(AESCryptor.getShader(ShaderIndex.MARS_STAGE));
    }
}
