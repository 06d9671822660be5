package com.obbenor.showcase;

import android.view.View;
import android.view.ViewTreeObserver;

class ViewUtils {
    private ViewUtils() {
    }

    /** Runs now when the view has been laid out with a size, else after its next layout pass. */
    static void runWhenLaidOut(final View view, final Runnable runnable) {
        if (view.isLaidOut() && view.getWidth() > 0 && view.getHeight() > 0) {
            runnable.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
    }
}
