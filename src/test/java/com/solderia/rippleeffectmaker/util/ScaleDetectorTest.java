package com.solderia.rippleeffectmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.solderia.rippleeffectmaker.EditorRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScaleDetectorTest {
    private final ArrayList<String> calls = new ArrayList<>();
    private float factor, vectorX;

    private final ScaleDetector detector = new ScaleDetector(RuntimeEnvironment.getApplication(),
            new ScaleDetector.DefaultScaleListener() {
                @Override
                public boolean onScaleBegin(ScaleDetector d) {
                    calls.add("begin");
                    return true;
                }

                @Override
                public boolean onScale(ScaleDetector d) {
                    calls.add("scale");
                    factor = d.getScaleFactor();
                    vectorX = d.getVectorX();
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleDetector d) {
                    calls.add("end");
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    calls.add("tap");
                    return true;
                }
            });

    private static MotionEvent event(int action, float... xy) {
        return EditorRun.pointers(0, 10, action, xy);
    }

    @Test
    public void twoFingersSpreadingToTwiceTheSpanScaleByTwo() {
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
        detector.onTouchEvent(event(MotionEvent.ACTION_UP, 100, 100));

        assertEquals("[begin, scale, end]", calls.toString());
        assertEquals(2f, factor, 1e-4);
        assertEquals(200f, vectorX, 1e-4);
    }

    @Test
    public void aTapIsReportedButNotADrag() {
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        detector.onTouchEvent(event(MotionEvent.ACTION_UP, 51, 50));
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 250, 50));
        detector.onTouchEvent(event(MotionEvent.ACTION_UP, 250, 50));
        assertEquals("[tap]", calls.toString());
        assertTrue(!detector.isInProgress());
    }
}
