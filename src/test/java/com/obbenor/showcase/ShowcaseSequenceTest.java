package com.obbenor.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseSequenceTest {

    private static ShowcaseView shownStep(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ShowcaseView shown = null;
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof ShowcaseView) {
                shown = (ShowcaseView) child;
            }
        }
        return shown;
    }

    @Test
    public void aCancelledStepMovesOnWhenTheSequenceFinishesAfterDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button create = new Button(activity);
        Button events = new Button(activity);
        layout.addView(create);
        layout.addView(events);
        activity.setContentView(layout);

        new ShowcaseSequence(activity).setFinishAfterDismiss(true)
                .addSteps(ShowcaseTarget.forView(create, "Create", "Make a story"), ShowcaseTarget.forView(events, "Events", null))
                .start();
        ShowcaseView first = shownStep(activity);
        assertEquals("Create", first.target.title);

        first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShowcaseView second = shownStep(activity);
        assertEquals("Events", second.target.title);

        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(shownStep(activity));
    }
}
