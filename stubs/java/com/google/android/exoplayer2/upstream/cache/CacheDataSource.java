package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer's caching source (ExoPlayer is not served here): a cached copy is
 * played from disk; otherwise the upstream Uri is played and a network file is copied into the
 * cache for the next time. FLAG_BLOCK_ON_CACHE has no effect: a file still being filled is
 * simply not used yet.
 */
public class CacheDataSource implements DataSource {
    public static final int FLAG_BLOCK_ON_CACHE = 1;
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private final SimpleCache cache;
    private final DataSource upstream;
    private final DataSource cacheRead;
    private final CacheDataSink cacheWrite;
    private final int flags;
    private DataSource current;

    public CacheDataSource(SimpleCache cache, DataSource upstream, DataSource cacheReadDataSource,
                           CacheDataSink cacheWriteDataSink, int flags, Object eventListener) {
        this.cache = cache;
        this.upstream = upstream;
        this.cacheRead = cacheReadDataSource;
        this.cacheWrite = cacheWriteDataSink;
        this.flags = flags;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        File cached = cache.fileFor(dataSpec.uri.toString());
        if (cached.length() > 0) {
            try {
                cached.setLastModified(System.currentTimeMillis());
                current = cacheRead;
                return cacheRead.open(new DataSpec(Uri.fromFile(cached)));
            } catch (IOException e) {
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e;
                }
            }
        }
        current = upstream;
        long length = upstream.open(dataSpec);
        String scheme = dataSpec.uri.getScheme();
        String path = String.valueOf(dataSpec.uri.getPath());
        // HLS playlists name their segments relative to the server, so they are not cached
        if (cacheWrite != null && ("http".equals(scheme) || "https".equals(scheme)) && !path.endsWith(".m3u8")) {
            cacheWrite.fillAsync(dataSpec.uri);
        }
        return length;
    }

    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }
}
