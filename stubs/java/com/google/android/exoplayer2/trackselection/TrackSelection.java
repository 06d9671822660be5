package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's track selection (ExoPlayer is not served here): MediaPlayer picks the tracks itself. */
public interface TrackSelection {
    interface Factory {
    }
}
