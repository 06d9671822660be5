package com.solderia.rippleeffectmaker.models;

import org.opencv.core.Point;

/**
 * A point the ripple tool placed on the photo, in bitmap pixels: a motion arrow that moves the
 * picture from its initial to its final point, or a static anchor that holds the picture still
 * there (only its final point counts).
 */
public class RippleSpot {
    private final Point initialPoint;
    private final Point finalPoint;
    private final boolean isStatic;

    public RippleSpot(Point initialPoint, Point finalPoint, boolean isStatic) {
        this.initialPoint = initialPoint;
        this.finalPoint = finalPoint;
        this.isStatic = isStatic;
    }

    public Point getInitialPoint() {
        return initialPoint;
    }

    public Point getFinalPoint() {
        return finalPoint;
    }

    public boolean isStatic() {
        return isStatic;
    }
}
