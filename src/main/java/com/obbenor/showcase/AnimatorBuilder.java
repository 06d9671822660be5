/*
 * Builds a ValueAnimator that runs a float from 0 to 1, or from 1 to 0 when inverted, with
 * chainable setters that apply straight to the wrapped animator. Update callbacks receive the
 * current float on each frame. The end callback is stored and attached only when build() is
 * called, so setEndListener must come before build.
 */
package com.obbenor.showcase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

class AnimatorBuilder {
    final ValueAnimator animator;
    OnEndListener endListener;

    protected AnimatorBuilder() {
        this(false);
    }

    protected AnimatorBuilder(boolean invert) {
        if (invert) {
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        } else {
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        }
    }

    public AnimatorBuilder setStartDelay(long delay) {
        animator.setStartDelay(delay);
        return this;
    }

    public AnimatorBuilder setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public AnimatorBuilder setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public AnimatorBuilder setRepeatCount(int count) {
        animator.setRepeatCount(count);
        return this;
    }

    /**
     * Each call adds another listener. The animated value is unboxed from Float and is already
     * shaped by any interpolator.
     */
    public AnimatorBuilder addUpdateListener(final OnUpdateListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onUpdate((Float) animation.getAnimatedValue());
            }
        });

        return this;
    }

    public AnimatorBuilder setEndListener(OnEndListener listener) {
        this.endListener = listener;

        return this;
    }

    /**
     * Every build call made while an end listener is set attaches one more end hook, so building
     * twice makes onEnd run twice for each end.
     */
    public ValueAnimator build() {
        if (endListener != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endListener.onEnd();
                }
            });
        }

        return animator;
    }

    interface OnUpdateListener {

        void onUpdate(float step);
    }

    interface OnEndListener {

        void onEnd();
    }
}
