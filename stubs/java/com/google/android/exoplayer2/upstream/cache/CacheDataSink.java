package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Stand-in for ExoPlayer's cache writer (ExoPlayer is not served here): copies a network file into the cache unless it exceeds maxFileSize. */
public class CacheDataSink {
    private final SimpleCache cache;
    private final long maxFileSize;

    public CacheDataSink(SimpleCache cache, long maxFileSize) {
        this.cache = cache;
        this.maxFileSize = maxFileSize;
    }

    /** Fills the cache entry for uri on a worker thread. */
    void fillAsync(final Uri uri) {
        final String key = uri.toString();
        if (!cache.startWrite(key)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try (InputStream in = new URL(key).openStream();
                     OutputStream out = new FileOutputStream(cache.tempFile(key))) {
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0 && (total += n) <= maxFileSize) {
                        out.write(buffer, 0, n);
                    }
                    ok = total <= maxFileSize;
                } catch (Exception ignored) {
                }
                cache.endWrite(key, cache.tempFile(key), ok);
            }
        }).start();
    }
}
