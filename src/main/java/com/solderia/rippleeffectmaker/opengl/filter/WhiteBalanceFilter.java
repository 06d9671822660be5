package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * White balance: temperature in kelvin (5000 leaves the image as it is) and tint (-200 to 200,
 * 0 leaves it).
 */
public class WhiteBalanceFilter extends UniformFilter {
    public WhiteBalanceFilter() {
        super(ShaderIndex.WHITE_BALANCE);
        setTemperature(5000f);
        setTint(0f);
    }

    /** The shader takes the temperature as an offset from 5000 K, scaled per side. */
    public void setTemperature(float kelvin) {
        setUniform("temperature", kelvin < 5000 ? 0.0004f * (kelvin - 5000f) : 0.00006f * (kelvin - 5000f));
    }

    public void setTint(float tint) {
        setUniform("tint", tint / 100f);
    }
}
