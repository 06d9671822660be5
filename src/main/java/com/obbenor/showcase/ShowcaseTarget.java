package com.obbenor.showcase;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * One coachmark step: a title and description pointing at a spot on screen, and how it looks.
 * Colours are colour resource ids, sizes are sp (text) and dp (target radius). Setters chain.
 */
public class ShowcaseTarget {
    final CharSequence title;
    @Nullable
    final CharSequence description;
    /** The target's spot in screen coordinates; set by prepare before the step is shown. */
    Rect bounds;
    Drawable icon;

    int outerCircleColorRes = android.R.color.holo_blue_dark;
    float outerCircleAlpha = 0.96f;
    int targetCircleColorRes = android.R.color.white;
    int dimColorRes = -1;
    int titleTextColorRes = android.R.color.white;
    int descriptionTextColorRes = android.R.color.white;
    int titleTextSize = 20;
    int descriptionTextSize = 18;
    Typeface typeface = Typeface.DEFAULT;
    int targetRadius = 44;
    boolean drawShadow;
    boolean cancelable = true;
    boolean tintTarget = true;
    boolean transparentTarget;

    protected ShowcaseTarget(CharSequence title, @Nullable CharSequence description) {
        if (title == null) {
            throw new IllegalArgumentException("Cannot pass null title");
        }
        this.title = title;
        this.description = description;
    }

    /** A step pointing at a view; its place is read once the view is laid out. */
    public static ShowcaseTarget forView(View view, CharSequence title, @Nullable CharSequence description) {
        return new ViewTarget(view, title, description);
    }

    /** Finds the bounds (and anything else the step needs), then runs the runnable. */
    public void prepare(Runnable runnable) {
        runnable.run();
    }

    public ShowcaseTarget icon(Drawable icon) {
        this.icon = icon;
        if (icon != null && icon.getBounds().isEmpty()) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
        return this;
    }

    public ShowcaseTarget outerCircleColor(int colorRes) {
        outerCircleColorRes = colorRes;
        return this;
    }

    public ShowcaseTarget outerCircleAlpha(float alpha) {
        if (alpha < 0f || alpha > 1f) {
            throw new IllegalArgumentException("Given an invalid alpha value: " + alpha);
        }
        outerCircleAlpha = alpha;
        return this;
    }

    public ShowcaseTarget targetCircleColor(int colorRes) {
        targetCircleColorRes = colorRes;
        return this;
    }

    public ShowcaseTarget titleTextSize(int sp) {
        titleTextSize = sp;
        return this;
    }

    public ShowcaseTarget descriptionTextSize(int sp) {
        descriptionTextSize = sp;
        return this;
    }

    public ShowcaseTarget titleTextColor(int colorRes) {
        titleTextColorRes = colorRes;
        return this;
    }

    public ShowcaseTarget descriptionTextColor(int colorRes) {
        descriptionTextColorRes = colorRes;
        return this;
    }

    public ShowcaseTarget textTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /** Colour laid over the rest of the screen while the step shows. */
    public ShowcaseTarget dimColor(int colorRes) {
        dimColorRes = colorRes;
        return this;
    }

    public ShowcaseTarget drawShadow(boolean drawShadow) {
        this.drawShadow = drawShadow;
        return this;
    }

    /** Whether a tap outside the circles (or Back) dismisses the step. */
    public ShowcaseTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /** Tints the icon with the outer circle's colour. */
    public ShowcaseTarget tintTarget(boolean tint) {
        tintTarget = tint;
        return this;
    }

    /** Leaves the target circle clear, so the view underneath shows through. */
    public ShowcaseTarget transparentTarget(boolean transparent) {
        transparentTarget = transparent;
        return this;
    }

    public ShowcaseTarget targetRadius(int dp) {
        targetRadius = dp;
        return this;
    }
}
