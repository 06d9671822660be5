package com.solderia.rippleeffectmaker.view.customviews;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LockedSeekBarTest {

    @Test
    public void aFreeUserCanDragPastTheLockAndTheCommitReportsTheSnappedValue() {
        // as the speed sheet: 1..10, free up to 0.67 of the track
        LockedSeekBar bar = new LockedSeekBar(RuntimeEnvironment.getApplication());
        final ArrayList<Number> committed = new ArrayList<>();
        bar.setIsProUser(false).setMinValue(1f).setMaxValue(10f).setSteps(1f).setCurrentValue(4f).setStartPosition(0.67f)
                .setOnSeekCommitListener(new LockedSeekBar.OnSeekCommitListener() {
                    @Override
                    public void onFinalValue(LockedSeekBar seekBar, Number value) {
                        committed.add(value);
                    }
                }).apply();
        bar.layout(0, 0, 220, 40);
        long t = SystemClock.uptimeMillis();
        // radius 10: the track runs from x 10 to 210; x 190 is 0.9 of it, value 9.1 snapped to 9
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 190, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 190, 20, 0));
        assertEquals(1, committed.size());
        assertEquals(9f, committed.get(0).floatValue(), 0f);
    }
}
