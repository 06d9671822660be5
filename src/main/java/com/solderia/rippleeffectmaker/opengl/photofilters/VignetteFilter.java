package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.filter.ShaderIndex;
import com.solderia.rippleeffectmaker.opengl.filter.UniformFilter;

/**
 * Darkens the edges: from the start distance around the centre (unit coordinates) to full dark at
 * the end distance.
 */
public class VignetteFilter extends UniformFilter {
    public VignetteFilter() {
        super(ShaderIndex.VIGNETTE);
        setVignetteCenter(new PointF(0.5f, 0.5f));
        setVignetteStart(0.3f);
        setVignetteEnd(0.75f);
    }

    public void setVignetteCenter(PointF center) {
        setUniform("vignetteCenter", center.x, center.y);
    }

    public void setVignetteStart(float start) {
        setUniform("vignetteStart", start);
    }

    public void setVignetteEnd(float end) {
        setUniform("vignetteEnd", end);
    }
}
