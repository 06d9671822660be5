package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for ExoPlayer's disk cache (ExoPlayer is not served here): one file per media key in dir, kept under the evictor's limit. */
public class SimpleCache {
    private final File dir;
    private final LeastRecentlyUsedCacheEvictor evictor;
    private final Set<String> writing = new HashSet<>();

    public SimpleCache(File dir, LeastRecentlyUsedCacheEvictor evictor) {
        this.dir = dir;
        this.evictor = evictor;
        dir.mkdirs();
    }

    File fileFor(String key) {
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length() + ".media");
    }

    /** @return false while another writer fills the same key */
    synchronized boolean startWrite(String key) {
        return writing.add(key);
    }

    synchronized void endWrite(String key, File tmp, boolean ok) {
        writing.remove(key);
        if (ok && tmp.renameTo(fileFor(key))) {
            evictor.evict(dir);
        } else {
            tmp.delete();
        }
    }

    File tempFile(String key) {
        return new File(dir, fileFor(key).getName() + ".part");
    }
}
