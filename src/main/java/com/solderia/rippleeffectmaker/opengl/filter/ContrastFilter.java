package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * Contrast around mid grey: 0 to 4, 1 leaves the image as it is.
 */
public class ContrastFilter extends UniformFilter {
    public ContrastFilter() {
        this(1f);
    }

    public ContrastFilter(float contrast) {
        super(ShaderIndex.CONTRAST);
        setContrast(contrast);
    }

    public void setContrast(float contrast) {
        setUniform("contrast", contrast);
    }
}
