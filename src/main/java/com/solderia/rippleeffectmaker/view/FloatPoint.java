package com.solderia.rippleeffectmaker.view;

/**
 * A point in view pixels.
 */
public class FloatPoint {
    public float x;
    public float y;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
