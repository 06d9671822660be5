package com.solderia.rippleeffectmaker.util;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the same time, whatever the distance (slow, even page
 * changes of an auto-scrolling ViewPager).
 */
public class FixedDurationScroller extends Scroller {

    private static final int DURATION_MS = 800;

    public FixedDurationScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION_MS);
    }
}
