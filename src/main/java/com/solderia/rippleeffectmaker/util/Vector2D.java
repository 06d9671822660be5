/*
 * A PointF with in-place normalization and the signed angle between two directions.
 */
package com.solderia.rippleeffectmaker.util;

import android.graphics.PointF;

public class Vector2D extends PointF {
    /**
     * Normalizes both arguments in place, then subtracts their headings; (1,0) to (0,1) gives π/2,
     * and results lie in (-2π, 2π).
     */
    public static float angleBetween(Vector2D v1, Vector2D v2) {
        v1.normalize();
        v2.normalize();
        return (float) (Math.atan2(v2.y, v2.x) - Math.atan2(v1.y, v1.x));
    }

    /**
     * A zero-length vector divides 0 by 0, leaving both components NaN.
     */
    public void normalize() {
        float length = (float) Math.sqrt((x * x) + (y * y));
        x /= length;
        y /= length;
    }
}
