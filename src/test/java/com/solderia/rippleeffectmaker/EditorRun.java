package com.solderia.rippleeffectmaker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

    /** The visible view showing this text, or null. */
    public static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Dismisses the dialogs a test left open: some listen on the app's one EventBus while shown. */
    public static void closeDialogs() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dialog.dismiss();
        }
        idle(0);
    }

    /** Signs in through LoginManager against the server stand-in. */
    public static void login(String name, String password) {
        final boolean[] done = {false};
        LoginManager.getInstance().loginWithCredentials(LoginManager.LoginBuilder.create(LoginManager.LoginMode.USERNAME)
                .withListener(new LoginManager.LoginListener() {
                    public void onUserLoggedIn(UserInfo u) {
                        done[0] = true;
                    }

                    public void onLoginFailed(String message) {
                    }

                    public void onUserLoggedInWithMode(UserInfo u, int mode) {
                    }

                    public void onLoadingChanged(boolean loading, String message) {
                    }
                }), name, password);
        ServerRule.await(() -> done[0]);
    }
}
