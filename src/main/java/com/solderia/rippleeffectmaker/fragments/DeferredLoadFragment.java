/*
 * Runs onDeferredShow 500 ms after becoming visible and onDeferredHide at once when hidden;
 * subclasses override these empty hooks.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Handler;

public abstract class DeferredLoadFragment extends BaseFeedFragment {

    protected boolean visible = false;

    public void setDeferredVisibility(final boolean visible) {
        if (visible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The field is read when the delay ends, so a hide during those 500 ms cancels
                    // the show.
                    if (DeferredLoadFragment.this.visible)
                        onDeferredShow();
                }
            }, 500);
        }
        else {
            onDeferredHide();
        }
        this.visible = visible;
    }

    protected void onDeferredShow() {

    }

    protected void onDeferredHide() {
    }
}
