package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's default buffering policy (ExoPlayer is not served here). */
public class DefaultLoadControl implements LoadControl {
}
