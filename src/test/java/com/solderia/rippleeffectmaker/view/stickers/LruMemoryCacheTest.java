package com.solderia.rippleeffectmaker.view.stickers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LruMemoryCacheTest {

    @Test
    public void aFullCacheDropsTheLeastRecentlyUsedStickers() {
        LruMemoryCache cache = new LruMemoryCache();
        for (int i = 0; i < 29; i++) {
            cache.put("sticker" + i, new CacheEntry());
        }
        // Reading sticker0 makes it the most recently used one
        assertNotNull(cache.get("sticker0"));

        cache.put("sticker29", new CacheEntry());

        assertNotNull(cache.get("sticker0"));
        for (int i = 1; i <= 11; i++) {
            assertNull("sticker" + i, cache.get("sticker" + i));
        }
        assertNotNull(cache.get("sticker12"));
        assertNotNull(cache.get("sticker29"));
    }
}
