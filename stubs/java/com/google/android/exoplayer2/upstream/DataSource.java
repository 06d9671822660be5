package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer's data source (ExoPlayer is not served here). MediaPlayer reads the
 * bytes itself, so a source only checks and resolves: open() fails when the media can't be
 * read, and getUri() then names what the player opens.
 */
public interface DataSource {
    /** @return the length in bytes, or -1 when unknown */
    long open(DataSpec dataSpec) throws IOException;

    Uri getUri();

    interface Factory {
        DataSource createDataSource();
    }
}
