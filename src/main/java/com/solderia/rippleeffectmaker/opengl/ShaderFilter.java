package com.solderia.rippleeffectmaker.opengl;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.photofilters.TwoInputFilter;

/**
 * Two-input filter whose fragment shader is hidden shader 41 (AESCryptor).
 */
public class ShaderFilter extends TwoInputFilter {
    public ShaderFilter() {
        super(AESCryptor.getShader(41));
    }
}
