package com.solderia.rippleeffectmaker.models;

/**
 * A text layer: the rendered text as the layer's picture, and the text settings to edit it again.
 */
public class TextLayer extends FilterLayer {
    private TextMetadata metadata;

    public void setTextMetadata(TextMetadata metadata) {
        this.metadata = metadata;
    }

    public TextMetadata getText() {
        return metadata;
    }
}
