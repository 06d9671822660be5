package com.solderia.rippleeffectmaker.opengl;

import org.opencv.core.Point;

import java.util.ArrayList;

/**
 * A layer's quad: four corners in normalised output coordinates (0..1 across and down), in the
 * order top-left, top-right, bottom-right, bottom-left, plus the layer's opacity.
 */
public class QuadShape {
    private final ArrayList<Point> points = new ArrayList<>();
    private float opacity = 1f;

    public QuadShape() {
        points.add(new Point(0, 0));
        points.add(new Point(1, 0));
        points.add(new Point(1, 1));
        points.add(new Point(0, 1));
    }

    public void setPoint0(Point p) { points.set(0, p); }

    public void setPoint1(Point p) { points.set(1, p); }

    public void setPoint2(Point p) { points.set(2, p); }

    public void setPoint3(Point p) { points.set(3, p); }

    public ArrayList<Point> getPoints() {
        return points;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = Math.max(0f, Math.min(1f, opacity));
    }

    /** Moves one corner by (dx, dy), or the whole quad when corner is -1. */
    public void translate(float dx, float dy, int corner) {
        for (int i = 0; i < points.size(); i++) {
            if (corner == -1 || corner == i) {
                Point p = points.get(i);
                p.x += dx;
                p.y += dy;
            }
        }
    }

    /**
     * Rotates the quad by angle (radians) and scales it by scale, both about its centre.
     * aspect is output height / width: y distances are turned into x units first so the rotation
     * keeps right angles on a non-square output.
     */
    public void rotatePoints(float angle, float scale, float aspect) {
        if (aspect == 0f) aspect = 1f;
        double cx = 0, cy = 0;
        for (Point p : points) {
            cx += p.x / 4;
            cy += p.y / 4;
        }
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (Point p : points) {
            double dx = p.x - cx, dy = (p.y - cy) * aspect;
            double rx = (dx * cos - dy * sin) * scale, ry = (dx * sin + dy * cos) * scale;
            p.x = cx + rx;
            p.y = cy + ry / aspect;
        }
    }

    /** Mirrors the quad left to right: the corners swap sides. */
    public void flipHorizontal() {
        swap(0, 1);
        swap(3, 2);
    }

    /** Mirrors the quad top to bottom. */
    public void flipVertical() {
        swap(0, 3);
        swap(1, 2);
    }

    private void swap(int a, int b) {
        Point p = points.get(a);
        points.set(a, points.get(b));
        points.set(b, p);
    }
}
