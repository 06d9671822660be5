package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * Hue rotation (degrees, 0 leaves the image) and saturation (0 grey, 1 unchanged, 2 doubled).
 */
public class HueSaturationFilter extends UniformFilter {
    public HueSaturationFilter() {
        super(ShaderIndex.HUE_SATURATION);
        setHue(0f);
        setSaturation(1f);
    }

    public void setHue(float degrees) {
        setUniform("hueAdjust", (float) Math.toRadians(degrees % 360f));
    }

    public void setSaturation(float saturation) {
        setUniform("saturation", saturation);
    }
}
