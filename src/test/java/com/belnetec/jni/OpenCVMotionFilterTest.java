package com.belnetec.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenCVMotionFilterTest {
    static {
        // as AppBaseActivity's static block
        System.loadLibrary("opencv_java3");
        System.loadLibrary("opencv_wrapper");
    }

    static final int W = 120, H = 90;

    static MatOfPoint2f points(double... xy) {
        Point[] p = new Point[xy.length / 2];
        for (int i = 0; i < p.length; i++) p[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        return new MatOfPoint2f(p);
    }

    /** Centroid of the white pixels of a frame. */
    static Point centroid(Mat frame) {
        Mat gray = new Mat();
        Imgproc.cvtColor(frame, gray, Imgproc.COLOR_RGB2GRAY);
        Moments m = Imgproc.moments(gray, false);
        return new Point(m.m10 / m.m00, m.m01 / m.m00);
    }

    @Test
    public void aDynamicPointCarriesItsRegionAlongTheMeshOverTheFrames() {
        // A white square on black; its centre is pulled 40 px to the right, four static points hold the rest.
        Mat image = new Mat(H, W, CvType.CV_8UC3, new Scalar(0, 0, 0));
        Imgproc.rectangle(image, new Point(20, 35), new Point(35, 50), new Scalar(255, 255, 255), -1);

        // set up as PostUploader.createMotionFilter does for a post's metadata
        OpenCVMotionFilter filter = new OpenCVMotionFilter();
        filter.setOriginalMat(image);
        filter.setInitialCoordinateArray(points(0, 0, W, 0, W, H, 0, H));
        filter.setFrameLength(10);
        filter.setImageSize(points(W, H));
        filter.addDynamicPointForPlay(points(27.5, 42.5), points(67.5, 42.5));
        filter.addStaticPointForPlay(points(27.5, 10));
        filter.addStaticPointForPlay(points(27.5, 80));
        filter.addStaticPointForPlay(points(5, 42.5));
        filter.addStaticPointForPlay(points(105, 42.5));
        filter.applyPlayDelaunay(0);
        int triangles = filter.getDynamicTriangleCount();
        assertTrue(triangles >= 8);

        // then played as RippleVideoRenderer does: source mesh once, each frame's mesh and warped image
        MatOfPoint2f source = new MatOfPoint2f();
        filter.getOriginalTriangles(source);
        assertEquals(triangles * 3, source.rows());

        double lastX = 0;
        for (int frame = 0; frame <= 10; frame += 5) {
            filter.applyDelaunayForFrame(frame);
            Mat out = new Mat();
            filter.getProcessedMaskMat(out, frame);
            MatOfPoint2f moved = new MatOfPoint2f();
            filter.getDynamicTriangles(moved);
            assertEquals(source.rows(), moved.rows());

            Point c = centroid(out);
            assertEquals("stays on its row", 42.5, c.y, 1.0);
            if (frame == 0) assertEquals(27.5, c.x, 0.5);
            else assertTrue("moves right at frame " + frame, c.x > lastX + 8);
            lastX = c.x;
            if (frame == 10) {
                boolean reached = false;
                for (Point p : moved.toArray()) reached |= Math.abs(p.x - 67.5) < 0.01 && Math.abs(p.y - 42.5) < 0.01;
                assertTrue("the dynamic point ends where it was sent", reached);
            }
        }
        filter.delete();
    }
}
