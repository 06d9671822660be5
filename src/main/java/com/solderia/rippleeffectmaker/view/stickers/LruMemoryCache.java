package com.solderia.rippleeffectmaker.view.stickers;

import com.android.volley.Cache;
import com.android.volley.VolleyLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache keyed by string that counts entries and evicts in access order.
 */
public class LruMemoryCache implements Cache {
    /** The maximum number of items to keep in the cache. */
    private final int maxSize;

    /**
     * The current number of items in the cache.
     */
    private long currentSize = 0;

    /** Cache data in sorted-by-last-access order. */
    private final Map<String, Cache.Entry> entries =
            new LinkedHashMap<String, Cache.Entry>(16, .75f, true);

    public LruMemoryCache() {
        this.maxSize = 30;
    }

    /**
     * @return the specific cache entry for the given key.
     */
    @Override
    public synchronized Cache.Entry get(String key) {
        // A lookup counts as access and moves the key to the most recent end.
        Cache.Entry entry = entries.get(key);
        return entry;
    }

    /**
     * Nothing to initialize for an in-memory cache.
     */
    @Override
    public synchronized void initialize() {

    }

    /**
     * Puts an entry into the cache, and fixes the in-memory cache accounting.
     */
    @Override
    public synchronized void put(String key, Cache.Entry entry) {
        // Pruning runs before insertion, so this call never evicts the new entry.
        pruneOldEntries();
        // Replacing an existing key leaves the count unchanged.
        if (entries.put(key, entry) == null) {
            currentSize += 1;
        }
    }

    /**
     * Clears the cache.
     */
    @Override
    public synchronized void clear() {
        entries.clear();
        currentSize = 0;
    }

    @Override
    public synchronized void invalidate(String key, boolean fullExpire) {
        Cache.Entry entry = entries.get(key);
        if (entry != null) {
            entry.softTtl = 0;
            if (fullExpire) {
                entry.ttl = 0;
            }
        }
    }

    /**
     * Invalidates an entry in the cache.
     */
    @Override
    public synchronized void remove(String key) {
        removeEntry(key);
    }

    /**
     * Prunes the least recently used entries once the cache is full.
     */
    private void pruneOldEntries() {
        // Start by checking if we actually need to prune; Avoid looping
        // through all the cache entries without any work if we are well
        // within our budget.
        if ((currentSize + 1) < maxSize) {
            // With maxSize 30, pruning starts once 29 entries are stored.
            return;
        }

        if (VolleyLog.DEBUG)
            VolleyLog.v("Pruning old cache entries.");

        int prunedFiles = 0;
        Iterator<Map.Entry<String, Cache.Entry>> iterator = entries
                .entrySet().iterator();
        // The iterator yields the least recently accessed entries first; one pass removes up to 11
        // of them.
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
            currentSize -= 1;

            prunedFiles++;

            if (prunedFiles > 10) {
                break;
            }

        }

    }

    /**
     * Removes the entry identified by 'key' from the cache.
     */
    private void removeEntry(String key) {
        Cache.Entry entry = entries.get(key);
        // The count drops only when the key was present.
        if (entry != null) {
            currentSize -= 1;
            entries.remove(key);
        }
    }
}
