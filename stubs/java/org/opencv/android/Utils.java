package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Stand-in for OpenCV's Android Utils (OpenCV's Android part is not served here): Bitmap <-> Mat through the
 * bitmap's pixels. bitmapToMat gives CV_8UC4 RGBA; matToBitmap takes CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4
 * (RGBA). As in OpenCV, RGBA data is premultiplied unless the flag says otherwise.
 */
public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        bitmapToMat(bmp, mat, false);
    }

    public static void bitmapToMat(Bitmap bmp, Mat mat, boolean unPremultiplyAlpha) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i], a = Color.alpha(c);
            int m = unPremultiplyAlpha ? 255 : a;
            data[4 * i] = (byte) (Color.red(c) * m / 255);
            data[4 * i + 1] = (byte) (Color.green(c) * m / 255);
            data[4 * i + 2] = (byte) (Color.blue(c) * m / 255);
            data[4 * i + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        matToBitmap(mat, bmp, false);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int w = bmp.getWidth(), h = bmp.getHeight(), ch = mat.channels();
        if (mat.rows() != h || mat.cols() != w || mat.depth() != CvType.CV_8U || (ch != 1 && ch != 3 && ch != 4)) {
            throw new CvException("matToBitmap: needs a CV_8UC1/3/4 Mat of the bitmap's size, got " + mat);
        }
        byte[] data = new byte[w * h * ch];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = data[ch * i] & 0xff;
            if (ch == 1) {
                pixels[i] = Color.argb(255, r, r, r);
                continue;
            }
            int g = data[ch * i + 1] & 0xff, b = data[ch * i + 2] & 0xff;
            int a = ch == 4 ? data[ch * i + 3] & 0xff : 255;
            if (!premultiplyAlpha && a > 0 && a < 255) {
                // the data is taken as premultiplied; Bitmap.setPixels wants straight colours
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            pixels[i] = Color.argb(a, r, g, b);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
