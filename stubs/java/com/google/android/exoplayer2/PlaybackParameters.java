package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's playback speed and pitch (ExoPlayer is not served here). */
public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
