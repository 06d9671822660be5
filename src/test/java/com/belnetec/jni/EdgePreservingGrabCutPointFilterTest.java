package com.belnetec.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdgePreservingGrabCutPointFilterTest {
    static {
        // as AppBaseActivity's static block
        System.loadLibrary("opencv_java3");
        System.loadLibrary("opencv_wrapper");
    }

    static final int W = 160, H = 120, CX = 80, CY = 60, R = 30;

    /** A red disc on a green-to-blue background, as CutoutView.setBitmap turns it into its RGB Mat. */
    static Mat drawnImage() {
        int[] px = new int[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean disc = (x - CX) * (x - CX) + (y - CY) * (y - CY) <= R * R;
                px[y * W + x] = disc ? Color.rgb(220, 30 + (x + y) % 20, 40) : Color.rgb(20, 120 + y, 200 - x / 2);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(px, 0, W, 0, 0, W, H);
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat rgb = new Mat();
        Imgproc.cvtColor(rgba, rgb, Imgproc.COLOR_RGBA2RGB);
        rgba.release();
        return rgb;
    }

    static int inDisc(Mat mask, boolean inside) {
        int n = 0, total = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int d = (x - CX) * (x - CX) + (y - CY) * (y - CY);
                if (inside ? d <= (R - 2) * (R - 2) : d > (R + 2) * (R + 2)) {
                    total++;
                    if (mask.get(y, x)[0] > 0) n++;
                }
            }
        }
        return n * 100 / total;
    }

    @Test
    public void foregroundStrokeCutsOutTheDiscAndUndoRedoRestore() {
        EdgePreservingGrabCutPointFilter filter = new EdgePreservingGrabCutPointFilter();
        filter.setOriginalMat(drawnImage());
        filter.setBrushRadius(2, 1f);
        filter.setEraseRadius(2, 1f);
        filter.setEdgeStrength(10);
        assertFalse(filter.isUndoModeAvailable());

        filter.setForegroundPoints(new MatOfPoint(new Point(70, 55), new Point(80, 60), new Point(90, 65)));
        Mat mask = new Mat(H, W, CvType.CV_8UC1);
        filter.getProcessedMaskMat(mask);
        assertTrue("disc selected", inDisc(mask, true) > 95);
        assertTrue("background left out", inDisc(mask, false) < 5);
        Mat cut = mask.clone();

        assertTrue(filter.isUndoModeAvailable());
        filter.undoFilter();
        filter.getProcessedMaskMat(mask);
        assertEquals(0, Core.countNonZero(mask));
        assertFalse(filter.isUndoModeAvailable());
        assertTrue(filter.isRedoModeAvailable());

        filter.applyRedoMode();
        filter.getProcessedMaskMat(mask);
        Mat diff = new Mat();
        Core.absdiff(mask, cut, diff);
        assertEquals(0, Core.countNonZero(diff));
        assertFalse(filter.isRedoModeAvailable());
        filter.delete();
    }
}
