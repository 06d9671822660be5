package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's bandwidth meter (ExoPlayer is not served here): MediaPlayer measures nothing for the app. */
public interface BandwidthMeter {
}
