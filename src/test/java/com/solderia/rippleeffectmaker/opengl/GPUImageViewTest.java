package com.solderia.rippleeffectmaker.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.EditorRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPUImageViewTest {
    /** Records what the view hands to its renderer. */
    static class RecordingView extends GPUImageView {
        float scale = 1, x, y;

        RecordingView(Context context) {
            super(context, null);
        }

        @Override
        public void updateZoom(float scale, float offsetX, float offsetY) {
            super.updateZoom(scale, offsetX, offsetY);
            this.scale = scale;
            x = offsetX;
            y = offsetY;
        }
    }

    final RecordingView view = new RecordingView(RuntimeEnvironment.getApplication());
    final long down = SystemClock.uptimeMillis();

    void touch(int action, float... xy) {
        MotionEvent event = EditorRun.pointers(down, SystemClock.uptimeMillis(), action, xy);
        view.onTouch(view, event);
        event.recycle();
    }

    /** Two fingers on a horizontal line, spread from one span to another in steps. */
    void pinch(float fromSpan, float toSpan) {
        touch(MotionEvent.ACTION_DOWN, 500 - fromSpan / 2, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500 - fromSpan / 2, 400, 500 + fromSpan / 2, 400);
        for (int step = 1; step <= 10; step++) {
            float span = fromSpan + (toSpan - fromSpan) * step / 10;
            touch(MotionEvent.ACTION_MOVE, 500 - span / 2, 400, 500 + span / 2, 400);
            assertInBounds();
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 500 - toSpan / 2, 400, 500 + toSpan / 2, 400);
        touch(MotionEvent.ACTION_UP, 500 - toSpan / 2, 400);
        assertInBounds();
    }

    /** A 2000x1000 image fits a 1000x800 view as 1000x500: zoomed by s it may move (s*1000-1000)/2 px sideways. */
    void assertInBounds() {
        if (view.scale < 1) return; // below its fitted size the image snaps back when the pinch ends
        float maxX = (view.scale * 1000 - 1000) / 2, maxY = Math.max(0, (view.scale * 500 - 800) / 2);
        assertTrue("x " + view.x + " at " + view.scale, Math.abs(view.x * 500) <= maxX + 0.5f);
        assertTrue("y " + view.y + " at " + view.scale, Math.abs(view.y * 400) <= maxY + 0.5f);
    }

    @Test
    public void pinchZoomAndPanKeepTheImageInBounds() {
        view.setImage(Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 800);

        pinch(300, 600);
        assertTrue(view.scale > 1.5f);

        // a drag to the right edge of the zoomed image
        touch(MotionEvent.ACTION_DOWN, 400, 400);
        touch(MotionEvent.ACTION_MOVE, 400 + 500 * (view.scale - 1), 400);
        touch(MotionEvent.ACTION_UP, 400 + 500 * (view.scale - 1), 400);
        assertEquals(view.scale - 1, view.x, 0.01f);

        // zooming out pulls the image back with its edge on the view's edge, ending centred
        pinch(600, 300);
        assertEquals(1f, view.scale, 0f);
        assertEquals(0f, view.x, 0.05f);
        assertEquals(0f, view.y, 0.001f);
    }
}
