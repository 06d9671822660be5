package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer's looping source (ExoPlayer is not served here): plays the wrapped source loopCount times, or forever. */
public class LoopingMediaSource extends BaseMediaSource {
    public LoopingMediaSource(MediaSource source) {
        this(source, 0);
    }

    public LoopingMediaSource(MediaSource source, int loopCount) {
        super(((BaseMediaSource) source).uri, ((BaseMediaSource) source).dataSourceFactory, loopCount);
    }
}
