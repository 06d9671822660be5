package com.solderia.rippleeffectmaker.opengl;

import com.solderia.rippleeffectmaker.ShaderStrings;

/**
 * Two-input filter whose fragment shader is ShaderStrings entry 41.
 */
public class ShaderFilter extends Texture2InputFilter {
    public ShaderFilter() {
        super(ShaderStrings.get(41));
    }
}
