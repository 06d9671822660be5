package com.solderia.rippleeffectmaker.view;

import static com.solderia.rippleeffectmaker.EditorRun.closeDialogs;
import static com.solderia.rippleeffectmaker.EditorRun.openEditor;
import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static com.solderia.rippleeffectmaker.view.EditorScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.Start;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.opengl.Pulse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The pulse panel of the effects editor (EffectEditorView), as a free user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PulseEditorViewTest {
    private LightxActivity activity;

    @After
    public void tearDown() {
        closeDialogs();
    }

    /** The effects editor on a photo, its GL view having drawn (the editor builds its tools then), with the pulse panel open. */
    private PulseEditorView openPulsePanel() throws Exception {
        activity = openEditor(R.id.drawer_fx, Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + 10000;
        while (text(activity.getWindow().getDecorView(), activity.getString(R.string.string_pulse)) == null && System.currentTimeMillis() < end) {
            Start.drawFrames(activity.getWindow().getDecorView(), 1);
            Thread.sleep(20);
            idle(50);
        }
        tap(activity.getString(R.string.string_pulse));
        EffectEditorView editor = (EffectEditorView) ((RippleEditFragment) activity.getCurrentFragment()).getActiveEditor();
        Field panel = EffectEditorView.class.getDeclaredField("pulsePanel");
        panel.setAccessible(true);
        return (PulseEditorView) panel.get(editor);
    }

    private void tap(String text) {
        View view = text(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle(0);
    }

    private int play() {
        return activity.findViewById(R.id.btnPlay).getVisibility();
    }

    private static void touch(View view, int action, float fraction) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, fraction * view.getWidth(), view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aPulseIsAddedUpdatedWhenTheSliderIsReleasedAndDeleted() throws Exception {
        PulseEditorView panel = openPulsePanel();
        assertEquals(View.GONE, play());

        tap(activity.getString(R.string.string_pinch));
        Pulse pulse = panel.getSelectedPulse();
        assertEquals(View.VISIBLE, play());

        float scale = pulse.getScale();
        View slider = activity.findViewById(R.id.rangeSeekBar);
        touch(slider, MotionEvent.ACTION_DOWN, 0.02f);
        touch(slider, MotionEvent.ACTION_MOVE, 0.8f);
        assertEquals("dragging changes nothing yet", scale, pulse.getScale(), 0f);
        touch(slider, MotionEvent.ACTION_UP, 0.8f);
        assertTrue("the release updates the pulse", pulse.getScale() > scale);

        activity.findViewById(R.id.imgDeletePulse).performClick();
        assertNull(panel.getSelectedPulse());
        assertEquals(View.GONE, play());
    }

    @Test
    public void aProPulseIsOnlyPreviewedAndGoesWhenTheProSheetCloses() throws Exception {
        PulseEditorView panel = openPulsePanel();
        tap(activity.getString(R.string.string_twirl));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ProPageBottomSheet && sheet.isShowing());
        assertEquals("previewed", View.VISIBLE, play());

        sheet.dismiss();
        idle(0);
        assertEquals("rolled back for a free user", View.GONE, play());
    }
}
