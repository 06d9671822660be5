package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's buffering policy (ExoPlayer is not served here): MediaPlayer buffers on its own. */
public interface LoadControl {
}
