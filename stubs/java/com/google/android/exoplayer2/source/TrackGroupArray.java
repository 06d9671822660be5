package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer's track groups (ExoPlayer is not served here): only a callback parameter type; never reported. */
public final class TrackGroupArray {
    private TrackGroupArray() {
    }
}
