package com.solderia.rippleeffectmaker.managers;

import android.graphics.Bitmap;
import android.view.ViewParent;

import com.belnetec.jni.OpenCVMotionFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;

/**
 * The one ripple/motion playback of the app: startMotion stops the previous one and animates a
 * post's motion on a view through a RippleVideoRenderer. active is set by the renderer once its
 * first frames are ready; busy marks an export in progress, which stopIfIdle leaves running.
 */
public class RippleSessionManager {
    private static RippleSessionManager instance;

    private RippleVideoRenderer renderer;
    private VideoGPUImageView view;
    private int filterMode = -1;
    private boolean active;
    private boolean busy;

    public static synchronized RippleSessionManager getInstance() {
        if (instance == null)
            instance = new RippleSessionManager();
        return instance;
    }

    /** The animation mode (ripple type) for the next startMotion only; -1 keeps the post's own. */
    public void setFilterMode(int filterMode) {
        this.filterMode = filterMode;
    }

    /**
     * Plays the motion described by the filter's metadata (frameLength frames) over image, with
     * overlay as the display bitmap. Without metadata there is nothing to play.
     */
    public void startMotion(Bitmap image, Bitmap overlay, VideoGPUImageView target, OpenCVMotionFilter filter) {
        stop();
        if (filterMode >= 0)
            filter.setFrameNumber(filterMode);
        filterMode = -1;
        if (filter.getMetadata() == null)
            return;
        view = target;
        renderer = new RippleVideoRenderer();
        renderer.initPreview(image, overlay, target, filter, (int) Float.parseFloat(filter.getMetadata().getFrameLength()));
    }

    /** Stops the playback and hands back the container its view was playing in (null if none). */
    public ViewParent takeParentView() {
        ViewParent parent = view != null ? view.getParent() : null;
        stop();
        return parent;
    }

    /** Stops the playback unless an export is running. */
    public void stopIfIdle() {
        if (!busy)
            stop();
    }

    private void stop() {
        active = false;
        if (renderer != null)
            renderer.onStop();
        renderer = null;
        view = null;
    }

    public boolean getBusy() {
        return busy;
    }

    /** Set while an export renders (the ripple tool's video and GIF export). */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
