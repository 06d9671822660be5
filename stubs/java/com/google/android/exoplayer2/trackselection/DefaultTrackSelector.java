package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's default track selector (ExoPlayer is not served here). */
public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory factory) {
    }
}
