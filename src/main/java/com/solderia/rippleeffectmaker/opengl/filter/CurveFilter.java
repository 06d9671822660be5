package com.solderia.rippleeffectmaker.opengl.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tone curves: a composite curve for all channels and one per channel, each given by control
 * points in 0..1 joined by a natural cubic spline. The four curves become a 256x1 lookup texture.
 */
public class CurveFilter extends ImageFilter {
    private static final int CURVE_UNIT = 3;
    private static final PointF[] IDENTITY = {new PointF(0f, 0f), new PointF(0.5f, 0.5f), new PointF(1f, 1f)};
    private int[] rgb = lookup(IDENTITY), red = rgb, green = rgb, blue = rgb;
    private int curveTexture = -1;
    private int curveLocation;
    private boolean dirty = true;

    public CurveFilter() {
        super();
        this.fragmentShader = AESCryptor.getShader(ShaderIndex.TONE_CURVE);
    }

    public void setRgbCompositeControlPoints(PointF[] points) {
        rgb = lookup(points);
        dirty = true;
    }

    public void setRedControlPoints(PointF[] points) {
        red = lookup(points);
        dirty = true;
    }

    public void setGreenControlPoints(PointF[] points) {
        green = lookup(points);
        dirty = true;
    }

    public void setBlueControlPoints(PointF[] points) {
        blue = lookup(points);
        dirty = true;
    }

    @Override
    public void initProgram() {
        super.initProgram();
        curveLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture");
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + CURVE_UNIT);
        if (curveTexture == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            curveTexture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            dirty = true;
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, curveTexture);
        }
        if (dirty) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(table()));
            dirty = false;
        }
        GLES20.glUniform1i(curveLocation, CURVE_UNIT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (curveTexture != -1) GLES20.glDeleteTextures(1, new int[]{curveTexture}, 0);
        curveTexture = -1;
    }

    /** RGBA rows of the lookup texture: each channel through its own curve, then the composite. */
    byte[] table() {
        byte[] data = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            data[i * 4] = (byte) rgb[red[i]];
            data[i * 4 + 1] = (byte) rgb[green[i]];
            data[i * 4 + 2] = (byte) rgb[blue[i]];
            data[i * 4 + 3] = (byte) 255;
        }
        return data;
    }

    /** 256 output levels for input levels 0..255 along the spline through the points. */
    static int[] lookup(PointF[] points) {
        if (points == null || points.length == 0) points = IDENTITY;
        PointF[] sorted = points.clone();
        Arrays.sort(sorted, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
        int n = sorted.length;
        double[] x = new double[n], y = new double[n], second = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = sorted[i].x * 255;
            y[i] = sorted[i].y * 255;
        }
        if (n > 2) {
            // tridiagonal system of a natural spline: second derivative 0 at both ends
            double[] u = new double[n];
            for (int i = 1; i < n - 1; i++) {
                double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
                double p = sig * second[i - 1] + 2;
                second[i] = (sig - 1) / p;
                double slope = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
                u[i] = (6 * slope / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
            }
            second[n - 1] = 0;
            for (int k = n - 2; k >= 0; k--) second[k] = second[k] * second[k + 1] + u[k];
        }
        int[] out = new int[256];
        for (int level = 0; level < 256; level++) {
            double value;
            if (n == 1) {
                value = y[0];
            } else if (level <= x[0]) {
                value = y[0];
            } else if (level >= x[n - 1]) {
                value = y[n - 1];
            } else {
                int hi = 1;
                while (x[hi] < level) hi++;
                int lo = hi - 1;
                double h = x[hi] - x[lo];
                if (h == 0) {
                    value = y[hi];
                } else {
                    double a = (x[hi] - level) / h, b = (level - x[lo]) / h;
                    value = a * y[lo] + b * y[hi] + ((a * a * a - a) * second[lo] + (b * b * b - b) * second[hi]) * h * h / 6;
                }
            }
            out[level] = (int) Math.max(0, Math.min(255, Math.round(value)));
        }
        return out;
    }
}
