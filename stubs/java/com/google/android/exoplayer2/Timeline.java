package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's timeline (ExoPlayer is not served here): only a callback parameter type; never reported. */
public final class Timeline {
    private Timeline() {
    }
}
