package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;
import com.solderia.rippleeffectmaker.opengl.filter.UniformFilter;

/**
 * Grey image whose light is scaled by the intensity (1 unchanged).
 */
public class GrayscaleFilter extends UniformFilter {
    public GrayscaleFilter() {
        this(1f);
    }

    public GrayscaleFilter(float intensity) {
        super(ShaderIndex.GRAYSCALE);
        setIntensity(intensity);
    }

    public void setIntensity(float intensity) {
        setUniform("intensity", intensity);
    }
}
