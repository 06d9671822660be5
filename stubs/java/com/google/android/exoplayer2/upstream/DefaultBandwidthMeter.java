package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's default bandwidth meter (ExoPlayer is not served here). */
public class DefaultBandwidthMeter implements BandwidthMeter {
}
