package com.belnetec.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EdgePreservingMaskFilterTest {
    static {
        // as AppBaseActivity's static block
        System.loadLibrary("opencv_java3");
        System.loadLibrary("opencv_wrapper");
    }

    @Test
    public void magicEraseStopsAtAColourEdgeAndAStrokeIsOneUndoStep() {
        // left half red, right half blue; set up as EffectEditorView.initMask does
        Mat image = new Mat(100, 200, CvType.CV_8UC3, new Scalar(200, 50, 50));
        Imgproc.rectangle(image, new Point(100, 0), new Point(199, 99), new Scalar(30, 30, 220), -1);
        EdgePreservingMaskFilter filter = new EdgePreservingMaskFilter();
        filter.setImage(image);
        filter.fillMask(255);
        filter.setEdgeAware(true);
        filter.setBrushRadius(10, 1f);
        filter.setEdgeStrength(10);
        Mat mask = new Mat(100, 200, CvType.CV_8UC1);

        filter.magicErase(95, 50);
        filter.magicErase(95, 60);
        filter.getMask(mask);
        assertTrue("left side erased", Core.countNonZero(mask.submat(0, 100, 0, 100)) < 100 * 100);
        assertEquals("right side kept", 100 * 100, Core.countNonZero(mask.submat(0, 100, 100, 200)));

        filter.manualErase(150, 50);
        filter.getMask(mask);
        assertTrue("a manual dab crosses the edge", Core.countNonZero(mask.submat(0, 100, 100, 200)) < 100 * 100);

        assertFalse(filter.canUndo());
        filter.endStroke();
        assertTrue(filter.canUndo());
        filter.undo();
        filter.getMask(mask);
        assertEquals(200 * 100, Core.countNonZero(mask));
        assertFalse(filter.canUndo());
        assertTrue(filter.canRedo());
        filter.redo();
        filter.getMask(mask);
        assertTrue(Core.countNonZero(mask.submat(0, 100, 100, 200)) < 100 * 100);
        filter.release();
    }
}
