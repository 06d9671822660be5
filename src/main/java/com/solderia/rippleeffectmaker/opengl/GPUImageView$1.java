package com.solderia.rippleeffectmaker.opengl;

import android.os.Build;
import android.view.ViewTreeObserver;

import java.util.concurrent.Semaphore;

/**
 * One-shot layout listener: removes itself on the first global layout, then releases the semaphore
 * so a waiting thread can go on.
 */
class GPUImageView$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    GPUImageView view;
    Semaphore semaphore;

    public void onGlobalLayout() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        semaphore.release();
    }

}
