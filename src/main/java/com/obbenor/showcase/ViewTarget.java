/*
 * Showcase target that follows a concrete view. prepare waits until the view is laid out, records
 * its on-screen rectangle as the bounds, snapshots the view into the icon when none was set, and
 * then runs the caller's continuation.
 */
package com.obbenor.showcase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.view.View;

class ViewTarget extends ShowcaseTarget {
    final View view;

    ViewTarget(View view, CharSequence text, @Nullable CharSequence subText) {
        super(text, subText);

        if (view == null) {
            throw new IllegalArgumentException("Given null view to target");
        }

        this.view = view;
    }

    @Override
    public void prepare(final Runnable runnable) {
        ViewUtils.runWhenLaidOut(view, new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // Bounds are in screen coordinates: a 50x30 view at (100, 200) gives Rect(100,
                // 200, 150, 230).
                bounds = new Rect(
                        location[0],
                        location[1],
                        location[0] + view.getWidth(),
                        location[1] + view.getHeight()
                );

                // Snapshot the view as the icon if none was set
                if (icon == null && view.getWidth() > 0 && view.getHeight() > 0) {
                    // Zero-size views skip the snapshot because createBitmap rejects a zero width
                    // or height.
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    view.draw(canvas);
                    icon = new BitmapDrawable(view.getContext().getResources(), bitmap);
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                }

                // Runs whether or not an icon was made, so callers always continue.
                runnable.run();
            }
        });
    }
}
