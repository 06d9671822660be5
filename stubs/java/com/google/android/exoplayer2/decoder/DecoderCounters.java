package com.google.android.exoplayer2.decoder;

/** Stand-in for ExoPlayer's decoder statistics (ExoPlayer is not served here): only a callback parameter type; never reported. */
public final class DecoderCounters {
    private DecoderCounters() {
    }
}
