package com.solderia.rippleeffectmaker.colorpicker;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.filter.Callbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TwoWaySliderTest {

    @Test
    public void withoutAutoUpdateTheSignedValueIsReportedOnceOnRelease() {
        TwoWaySlider slider = new TwoWaySlider(RuntimeEnvironment.getApplication());
        final ArrayList<Integer> values = new ArrayList<>();
        slider.setAutoUpdate(false);
        slider.setOnProgressUpdateListener(new Callbacks.SliderCallback() {
            @Override
            public void onSliderChanged(Enums.SliderType type, int start, int total) {
                values.add(total);
            }
        });
        slider.layout(0, 0, 220, 40);
        long t = SystemClock.uptimeMillis();
        // radius 10: x 10 is -100, x 110 is 0, x 60 is -50
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 110, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 20, 0));
        assertEquals("[-50]", values.toString());
        assertEquals(-50, slider.getProgress());
    }
}
