package com.solderia.rippleeffectmaker.opengl.video;

import com.solderia.rippleeffectmaker.opengl.ImageFilter;

/**
 * The filter a compositor item gets by default: its texture drawn as it is.
 */
public class DefaultItemFilter extends ImageFilter {
}
