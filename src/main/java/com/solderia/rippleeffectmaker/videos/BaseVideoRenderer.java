package com.solderia.rippleeffectmaker.videos;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * The frame loop of a rendered animation, on a thread of its own: startThread() runs onPrepare
 * there; startRendering() then calls onStart() once per frame at 30 fps and onRepeat() whenever a
 * loop of loopDurationMs has played (by default it starts the next loop); onStop() ends the loop
 * and the thread.
 */
public abstract class BaseVideoRenderer {
    private static final long FRAME_MS = 1000 / 30;
    protected long loopDurationMs = 4000;
    private HandlerThread thread;
    private Handler handler;
    private volatile boolean rendering;
    private long loopStartMs;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            Handler h = handler;
            if (!rendering || h == null) return;
            long frameStart = SystemClock.uptimeMillis();
            onStart();
            if (frameStart - loopStartMs >= loopDurationMs) onRepeat();
            if (rendering) h.postAtTime(this, frameStart + FRAME_MS);
        }
    };

    /** Prepares the animation (on the loop's thread). */
    public abstract void onPrepare();

    /** Draws the next frame. */
    public abstract void onStart();

    /** A loop has played. */
    public void onRepeat() {
        restartRendering();
    }

    protected void startThread() {
        onStop();
        thread = new HandlerThread("VideoRenderer");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPrepare();
            }
        });
    }

    /** Starts the frame loop (may be called from any thread once startThread has run). */
    protected void startRendering() {
        if (handler == null) return;
        rendering = true;
        loopStartMs = SystemClock.uptimeMillis();
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    /** Begins a new loop without stopping the frames. */
    protected void restartRendering() {
        loopStartMs = SystemClock.uptimeMillis();
    }

    public void onStop() {
        rendering = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        handler = null;
        thread = null;
    }

    protected long getThreadId() {
        HandlerThread current = thread;
        return current != null ? current.getId() : -1;
    }
}
