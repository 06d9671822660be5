package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer's media source base (ExoPlayer is not served here): a media Uri, the
 * factory whose DataSource resolves it to something MediaPlayer opens, and a play count
 * (0 = loop forever).
 */
public abstract class BaseMediaSource implements MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    public final int playCount;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory, int playCount) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.playCount = playCount;
    }
}
