package com.solderia.rippleeffectmaker.opengl.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurveFilterTest {

    @Test
    public void theChannelCurveGoesThroughItsPointsInAnyOrderAndStaysInRange() {
        // the motion editor's colour curve: ends first, the moved middle point last
        int[] curve = CurveFilter.lookup(new PointF[]{new PointF(0, 0), new PointF(1, 1), new PointF(0.4f, 0.6f)});
        assertEquals(0, curve[0]);
        assertEquals(255, curve[255]);
        assertEquals(Math.round(0.6f * 255), curve[102]);
        for (int i = 1; i < 256; i++) {
            assertTrue("level " + i, curve[i] >= curve[i - 1] && curve[i] <= 255);
        }
        int[] identity = CurveFilter.lookup(null);
        for (int i = 0; i < 256; i++) assertEquals(i, identity[i]);
    }
}
