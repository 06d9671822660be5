package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's media format (ExoPlayer is not served here): only a callback parameter type; never reported. */
public final class Format {
    private Format() {
    }
}
