package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.solderia.rippleeffectmaker.opengl.filter.HueSaturationFilter;

/**
 * Saturation only: 0 grey, 1 unchanged, 2 doubled.
 */
public class SaturationFilter extends HueSaturationFilter {
    public SaturationFilter() {
    }

    public SaturationFilter(float saturation) {
        setSaturation(saturation);
    }
}
