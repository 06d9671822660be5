package com.solderia.rippleeffectmaker;

import static com.solderia.rippleeffectmaker.view.EditorScreens.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test-side steps for the editor screens: open the editor as the picker does, touch, let time pass. */
public final class EditorRun {
    private EditorRun() {
    }

    /** The editor as SearchActivity opens it after the crop: both bitmaps handed over, FILTER_ID in the extras. */
    public static LightxActivity openEditor(int filterId, Bitmap cropped) {
        MainApplication.getInstance().setBitmap(cropped);
        MainApplication.getInstance().setSecondBitmap(cropped);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LightxActivity.class);
        intent.putExtras(RippleEditFragment.createArguments(null, filterId));
        LightxActivity activity = Robolectric.buildActivity(LightxActivity.class, intent).setup().get();
        idle(500);
        // the first-use tutorial the editor starts
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    /** Drags a finger across the view; coordinates are fractions of its size. */
    public static void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = i / 10f;
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action,
                    (x1 + (x2 - x1) * f) * view.getWidth(), (y1 + (y2 - y1) * f) * view.getHeight(), 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** A touch event with one pointer (ids 0, 1, ...) at each x, y pair. */
    public static MotionEvent pointers(long down, long time, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Dismisses the dialogs a test left open: some listen on the app's one EventBus while shown. */
    public static void closeDialogs() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        idle(0);
    }
}
