package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.opengl.GLES20;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;

/**
 * Lighting from a second picture (setBitmap): its blurred light, scaled by the exposure scale,
 * brightens the image.
 */
public class ExposureFilter extends TwoInputFilter {
    private int blurRadius = 20;
    private float exposureScale = 1f;
    private int radiusLocation, scaleLocation;

    public ExposureFilter() {
        super(AESCryptor.getShader(ShaderIndex.EXPOSURE_LIGHTING));
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    public void setExposureScale(float exposureScale) {
        this.exposureScale = exposureScale;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "blurRadius");
        scaleLocation = GLES20.glGetUniformLocation(getProgram(), "exposureScale");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glUniform1f(radiusLocation, blurRadius);
        GLES20.glUniform1f(scaleLocation, exposureScale);
    }
}
