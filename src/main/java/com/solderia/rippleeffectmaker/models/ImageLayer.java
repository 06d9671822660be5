package com.solderia.rippleeffectmaker.models;

import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;

/**
 * A photo layer (also the editors' base layer): a still picture, never a video.
 */
public class ImageLayer extends FilterLayer {
    private MultiTextureFilter renderer;

    /** Takes size and thumbnail from the current picture. */
    public void updateFromSource() {
        if (source != null) {
            width = source.getWidth();
            height = source.getHeight();
            if (thumbnail == null) thumbnail = source;
        }
    }

    /** The compositor that draws this layer. */
    public void setRenderer(MultiTextureFilter renderer) {
        this.renderer = renderer;
    }

    public MultiTextureFilter getRenderer() {
        return renderer;
    }
}
