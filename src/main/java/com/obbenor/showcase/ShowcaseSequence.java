/*
 * Shows a queue of showcase targets one at a time, each as a ShowcaseView over the activity, and
 * moves on when a step is finished. Steps are added in order and start() shows the first. Every
 * advance goes through showNext, which removes the head of the queue; an empty queue there means
 * the sequence is over, and onSequenceFinished is reported. The shared stepListener decides for
 * each step whether a click or dismissal advances, using the dismissAdvances and
 * finishAfterDismiss flags.
 */
package com.obbenor.showcase;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Collections;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class ShowcaseSequence {
    private final Queue<ShowcaseTarget> steps;
    @Nullable
    private final Activity activity;
    @Nullable
    private final Dialog dialog;
    private boolean started;
    @Nullable
    private ShowcaseView currentShowcase;
    boolean dismissAdvances;
    boolean finishAfterDismiss;
    SequenceListener listener;
    /**
     * A target click always reports the step as completed with true and then advances. A cancel
     * advances, reporting false, only when finishAfterDismiss is set; otherwise it reports
     * onStepDismissed and the queue stays where it is.
     */
    private final ShowcaseView.Listener stepListener = new ShowcaseView.Listener() {
        @Override public void onTargetClick(ShowcaseView showcaseView) {
            super.onTargetClick(showcaseView);
            if (listener != null) {
                listener.onStepCompleted(showcaseView.target, true);
            }

            showNext();
        }

        @Override
        public void onTargetLongClick(ShowcaseView showcaseView) {
            if (dismissAdvances) {
                onTargetCancel(showcaseView);
            }
        }

        @Override
        public void onTargetCancel(ShowcaseView showcaseView) {
            super.onTargetCancel(showcaseView);
            if (finishAfterDismiss) {
                if (listener != null) {
                    listener.onStepCompleted(showcaseView.target, false);
                }

                showNext();
            } else if (listener != null) {
                listener.onStepDismissed(showcaseView.target);
            }
        }
    };

    public ShowcaseSequence(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity is null");
        }

        this.activity = activity;
        this.dialog = null;
        this.steps = new LinkedList<>();
    }

    public ShowcaseSequence addSteps(ShowcaseTarget... step) {
        Collections.addAll(steps, step);

        return this;
    }

    public ShowcaseSequence setFinishAfterDismiss(boolean finishAfterDismiss) {
        this.finishAfterDismiss = finishAfterDismiss;

        return this;
    }

    @UiThread
    public void start() {
        // An empty queue returns without any callback, and the started flag makes repeated calls
        // do nothing.
        if (steps.isEmpty() || started) {
            return;
        }

        started = true;

        showNext();
    }

    void showNext() {
        try {
            // Example: with three steps, three clicks show each step in turn; the fourth call
            // finds the queue empty and remove() throws.
            ShowcaseTarget showcaseStep = steps.remove();
            if (activity != null) {
                currentShowcase = ShowcaseView.showFor(activity, showcaseStep, stepListener);
            } else {
                currentShowcase = ShowcaseView.showFor(dialog, showcaseStep, stepListener);
            }
        } catch (NoSuchElementException ignored) {
            // No steps left: the sequence is finished
            if (listener != null) {
                listener.onSequenceFinished();
            }
        }
    }

    public interface SequenceListener {
        void onSequenceFinished();

        void onStepDismissed(ShowcaseTarget step);

        void onStepCompleted(ShowcaseTarget step, boolean dismissedByTarget);
    }
}
