package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's playback error (ExoPlayer is not served here): wraps the MediaPlayer failure. */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
