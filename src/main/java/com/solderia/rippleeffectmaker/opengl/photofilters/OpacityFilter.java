/*
 * Adds an opacity uniform to the two-input filter. initProgram looks up the uniform's location,
 * onInit sends the stored value, and setOpacity updates both. The no-argument constructor uses the
 * shader from AESCryptor.getShader(3) with opacity 1.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.opengl.GLES20;

import com.belnetec.AESCryptor;

/**
 * Two-input filter with an adjustable "opacity" uniform.
 */
public class OpacityFilter extends TwoInputFilter {
    private int opacityHandle;
    private float opacity;

    public OpacityFilter() {
        this(AESCryptor.getShader(3), 1f);
    }

    public OpacityFilter(String fragmentShader, float opacity) {
        super(fragmentShader);
        this.opacity = opacity;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        opacityHandle = GLES20.glGetUniformLocation(getProgram(), "opacity");
    }

    @Override
    public void onInit() {
        super.onInit();
        setOpacity(opacity);
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
        setFloat(opacityHandle, this.opacity);
    }
}
