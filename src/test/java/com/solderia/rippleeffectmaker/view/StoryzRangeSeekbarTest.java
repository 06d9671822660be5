package com.solderia.rippleeffectmaker.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.videos.trim.MediaTrimmer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The range bar of the trim screens: values are percentages, the line spans the view minus half
 * a thumb at each end.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryzRangeSeekbarTest {
    private StoryzRangeSeekbar bar;
    private int resets;
    private float lastThumb = -1, lastValue = -1;

    @Before
    public void setUp() {
        bar = new StoryzRangeSeekbar(RuntimeEnvironment.getApplication(), null);
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
        bar.addOnRangeSeekBarListener(new MediaTrimmer.RangeSeekListener() {
            @Override
            public void onReset() {
                resets++;
            }

            @Override
            public void onSeekStart(StoryzRangeSeekbar seekBar, int thumb, float value, float other) {
            }

            @Override
            public void onStartChanged(StoryzRangeSeekbar seekBar, int thumb, float value, float other) {
                lastThumb = thumb;
                lastValue = value;
            }

            @Override
            public void onEndChanged(StoryzRangeSeekbar seekBar, int thumb, float value, float other) {
            }

            @Override
            public void onSeekStop(StoryzRangeSeekbar seekBar, int thumb, float value, float other) {
            }
        });
        bar.setThumbValue(0, 20);
        bar.setThumbValue(1, 80);
        bar.initThumbs();
    }

    private float x(float percent) {
        return bar.getLineLeft() + (bar.getWidth() - bar.getLinePaddingRight() - bar.getLineLeft()) * percent / 100f;
    }

    private void drag(float fromPercent, float toPercent) {
        long t = SystemClock.uptimeMillis();
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(fromPercent), 50, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x(toPercent), 50, 0));
        bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x(toPercent), 50, 0));
    }

    @Test
    public void pullingAThumbBackReportsAReset() {
        drag(80, 95);
        assertEquals(1, lastThumb, 0);
        assertEquals(95, lastValue, 0.5);

        // the screen clamps the end back to the longest allowed range
        bar.setThumbValue(1, 80);
        bar.refreshThumbs();
        assertEquals(1, resets);

        // values where the thumbs already stand are no reset
        bar.refreshThumbs();
        assertEquals(1, resets);
    }

    @Test
    public void theStartThumbStopsAtTheEndThumb() {
        drag(20, 99);

        assertEquals(0, lastThumb, 0);
        assertEquals(80, lastValue, 0.5);
    }
}
