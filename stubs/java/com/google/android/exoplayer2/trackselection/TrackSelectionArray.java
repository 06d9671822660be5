package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's selected tracks (ExoPlayer is not served here): only a callback parameter type; never reported. */
public final class TrackSelectionArray {
    private TrackSelectionArray() {
    }
}
