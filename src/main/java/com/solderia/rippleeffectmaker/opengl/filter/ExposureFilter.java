package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * Exposure in stops: -10 to 10, 0 leaves the image as it is.
 */
public class ExposureFilter extends UniformFilter {
    public ExposureFilter() {
        super(ShaderIndex.EXPOSURE);
        setExposure(0f);
    }

    public void setExposure(float exposure) {
        setUniform("exposure", exposure);
    }
}
