package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * Adds brightness to every channel: -1 to 1, 0 leaves the image as it is.
 */
public class BrightnessFilter extends UniformFilter {
    public BrightnessFilter() {
        super(ShaderIndex.BRIGHTNESS);
        setBrightness(0f);
    }

    public void setBrightness(float brightness) {
        setUniform("brightness", brightness);
    }
}
