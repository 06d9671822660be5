/*
 * Mutable, serializable settings for one piece of styled text: content, colors, rotation, letter
 * spacing, alignment and font name. Background starts black and border blue, using Android Color
 * constants, while letterSpacing and alignment start at -1 until a setter runs.
 */
package com.solderia.rippleeffectmaker.models;

import android.graphics.Color;

import java.io.Serializable;

public class TextMetadata implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setText runs.
     */
    private String text;

    /**
     * Colors are stored as packed ARGB ints, the form Android Color constants use.
     */
    private int backgroundColor = Color.BLACK;

    private int borderColor = Color.BLUE;

    private float rotation;

    private float letterSpacing = -1F;

    private int alignment = -1;

    /**
     * Null until setFontName runs; no default font is chosen here.
     */
    private String fontName;

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getRotation() {
        return rotation;
    }


    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getText() {
        return text;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }


    public void setText(String text) {
        this.text = text;
    }

    public void setBackgroundColor(int textColor) {
        this.backgroundColor = textColor;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontName() {
        return fontName;
    }

    public float getLetterSpacing() {
        return letterSpacing;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}
