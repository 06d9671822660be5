package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer's track selector (ExoPlayer is not served here). */
public abstract class TrackSelector {
}
