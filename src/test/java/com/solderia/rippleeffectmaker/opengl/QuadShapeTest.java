package com.solderia.rippleeffectmaker.opengl;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuadShapeTest {

    private static QuadShape square() {
        // 20 x 20 px on a 100 x 200 px output: 0.2 wide, 0.1 high in unit space
        QuadShape quad = new QuadShape();
        quad.setPoint0(new Point(0.4, 0.45));
        quad.setPoint1(new Point(0.6, 0.45));
        quad.setPoint2(new Point(0.6, 0.55));
        quad.setPoint3(new Point(0.4, 0.55));
        return quad;
    }

    @Test
    public void pinchTurnsAndScalesTheLayerAboutItsCentreKeepingItSquareOnScreen() {
        QuadShape quad = square();
        quad.rotatePoints((float) (Math.PI / 2), 2f, 2f);
        // a quarter turn at twice the size: the top-left corner goes to the top-right, 40 px out
        Point p0 = quad.getPoints().get(0);
        assertEquals(0.7, p0.x, 1e-6);
        assertEquals(0.4, p0.y, 1e-6);
        Point p2 = quad.getPoints().get(2);
        assertEquals(0.3, p2.x, 1e-6);
        assertEquals(0.6, p2.y, 1e-6);
    }

    @Test
    public void dragMovesTheQuadOrOneCornerAndFlipSwapsCorners() {
        QuadShape quad = square();
        quad.translate(0.1f, -0.05f, -1);
        assertEquals(0.5, quad.getPoints().get(0).x, 1e-6);
        assertEquals(0.5, quad.getPoints().get(3).y, 1e-6);
        quad.translate(0.1f, 0f, 2);
        assertEquals(0.8, quad.getPoints().get(2).x, 1e-6);
        assertEquals(0.7, quad.getPoints().get(1).x, 1e-6);

        Point topLeft = quad.getPoints().get(0);
        quad.flipHorizontal();
        assertEquals(topLeft, quad.getPoints().get(1));
    }
}
