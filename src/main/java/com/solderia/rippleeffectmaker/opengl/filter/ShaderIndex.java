package com.solderia.rippleeffectmaker.opengl.filter;

/**
 * Positions in the hidden shader table (AESCryptor.getShader) of the editors' filters. The app's
 * code names no position for these filters; they are assigned here, one per filter, apart from
 * the positions the other GL classes use (3, 17, 22, 28, 40, 41, 55).
 */
public final class ShaderIndex {
    private ShaderIndex() {
    }

    public static final int BLEND_NORMAL = 1;
    public static final int VIDEO_PASS = 2;
    public static final int BLEND_MULTIPLY = 4;
    public static final int BLEND_SCREEN = 5;
    public static final int BLEND_OVERLAY = 6;
    public static final int BLEND_SOFTLIGHT = 7;
    public static final int BLEND_HARDLIGHT = 8;
    public static final int BLEND_DARKEN = 9;
    public static final int BLEND_LIGHTEN = 10;
    public static final int BLEND_DODGE = 11;
    public static final int BLEND_BURN = 12;
    public static final int BLEND_EXCLUSION = 13;
    public static final int BLEND_LUMINOSITY = 14;
    public static final int BLEND_COLOR = 15;
    public static final int BLEND_HUE = 16;
    public static final int BRIGHTNESS = 18;
    public static final int CONTRAST = 19;
    public static final int EXPOSURE = 20;
    public static final int TONE_CURVE = 21;
    public static final int LEVELS = 23;
    public static final int WHITE_BALANCE = 24;
    public static final int HUE_SATURATION = 25;
    public static final int MASK = 26;
    public static final int COLOR = 27;
    /** Whole-image animations ANIM_SHIFT1..ANIM_PIXELZE (positions 1..12): ANIMATION_BASE + position. */
    public static final int ANIMATION_BASE = 56;
    public static final int MESH_WARP = 42;
    public static final int GRAYSCALE = 43;
    public static final int EXPOSURE_LIGHTING = 44;
    public static final int VIGNETTE = 45;
    public static final int COLOR_OVERLAY = 46;
    public static final int MARS_STAGE = 47;
    public static final int COLOR_MATRIX = 48;
    public static final int OVERLAY_BLEND = 49;
}
