package com.solderia.rippleeffectmaker.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.PostList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedLoaderTest {
    @Rule public ServerRule server = new ServerRule();

    private static FeedParams params(String url) {
        return new FeedParams(url, PostList.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private static Cache.Entry fresh() {
        Cache.Entry entry = new Cache.Entry();
        entry.data = "{\"body\":{}}".getBytes();
        entry.ttl = entry.softTtl = System.currentTimeMillis() + 3600000L;
        return entry;
    }

    @Test
    public void forceRefreshDropsTheCachedPageSoItIsFetchedAgain() {
        Cache cache = BaseApplication.getInstance().getRequestQueue().getCache();
        // the queue's cache thread makes the cache folder at its start; made here first, so the
        // puts below cannot run before it
        cache.initialize();
        String cachedUrl = "https://api.service.example/andorsocial-1.0/social/posts?fromTime=1";
        String refreshedUrl = "https://api.service.example/andorsocial-1.0/social/posts?fromTime=2";
        cache.put(cachedUrl, fresh());
        cache.put(refreshedUrl, fresh());

        FeedLoader.getInstance().load(params(cachedUrl));
        FeedParams refresh = params(refreshedUrl);
        refresh.setForceRefresh(true);
        FeedLoader.getInstance().load(refresh);

        assertNotNull(cache.get(cachedUrl));
        assertNull(cache.get(refreshedUrl));
    }

    @Test
    public void fileDownloadReportsPercentagesUpToAHundred() {
        final int[] last = {-1};
        final String[] path = {null};
        // a stock clip as the video search downloads it (2912 bytes, so under 3 kilobytes)
        FeedLoader.getInstance().loadFile("https://pixabay.com/stub-media/waves.mp4", "progress-waves.mp4", new Callbacks.ResultCallback() {
            @Override
            public void onSuccess(String filePath) {
                path[0] = filePath;
            }

            @Override
            public void onError(VolleyError error) {
                throw new AssertionError(error);
            }
        }, new Callbacks.ProgressListener() {
            @Override
            public void onPercent(int percent) {
                last[0] = percent;
            }
        });
        ServerRule.await(() -> path[0] != null);

        assertEquals(100, last[0]);
    }
}
