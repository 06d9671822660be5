package com.solderia.rippleeffectmaker.opengl.filter;

import android.graphics.Color;

/**
 * Lays a colour (with its alpha) over the image.
 */
public class ColorFilter extends UniformFilter {
    public ColorFilter(int argb) {
        super(ShaderIndex.COLOR);
        setColor(argb);
    }

    public void setColor(int argb) {
        setUniform("color", Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f,
                Color.alpha(argb) / 255f);
    }
}
