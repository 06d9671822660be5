package com.solderia.rippleeffectmaker.opengl;

/**
 * Rotation of an image on its quad, in quarter turns clockwise.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
