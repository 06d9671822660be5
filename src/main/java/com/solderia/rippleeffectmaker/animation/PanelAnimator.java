package com.solderia.rippleeffectmaker.animation;

import android.view.View;

import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;

/**
 * Slides editor panels in from the bottom and out again: the fragment's bottom toolbar, its alt
 * toolbar, or any view. Callers fill the panel before showing it.
 */
public class PanelAnimator {
    private static final long DURATION = 200;

    private PanelAnimator() {
    }

    /** The fragment's bottom toolbar (layer tools, pulse listing). */
    public static void showPanel(ToolbarFragment fragment) {
        if (fragment != null) showView(fragment.getBottomToolbar());
    }

    public static void hidePanel(ToolbarFragment fragment) {
        if (fragment != null) hideView(fragment.getBottomToolbar());
    }

    /** The fragment's alt toolbar (slider panels). */
    public static void showToolbarPanel(ToolbarFragment fragment) {
        if (fragment != null) showView(fragment.getAltToolbar());
    }

    public static void hideToolbarPanel(ToolbarFragment fragment) {
        if (fragment != null) hideView(fragment.getAltToolbar());
    }

    public static void showView(View view) {
        if (view == null) return;
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(view.getHeight() > 0 ? view.getHeight() : 0);
        view.animate().translationY(0).setDuration(DURATION).start();
    }

    public static void hideView(final View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        view.animate().cancel();
        view.animate().translationY(view.getHeight()).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setTranslationY(0);
            }
        }).start();
    }
}
