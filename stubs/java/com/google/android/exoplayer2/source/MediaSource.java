package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer's media source (ExoPlayer is not served here): what SimpleExoPlayer.prepare takes; see BaseMediaSource. */
public interface MediaSource {
}
