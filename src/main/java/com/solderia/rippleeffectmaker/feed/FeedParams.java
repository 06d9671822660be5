/*
 * Carries the settings for one feed request, which FeedLoader copies onto a FeedRequest or
 * JsonFeedRequest. The URL, response class and both listeners are fixed by the constructor.
 * Defaults are no retries, 60 cache minutes, caching on, normal priority and JSON parsing.
 */
package com.solderia.rippleeffectmaker.feed;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 *
 * Parameters for a feed request.
 */

public class FeedParams {
    /**
     * Public and without a setter; FeedLoader.load passes it as the request tag.
     */
    public String tag;
    private String url, cacheKey, referer, pageToken;
    private Class<?> responseClass;

    /**
     * Read directly by FeedLoader, which hands both listeners to the request or calls them from
     * loadFromCache.
     */
    public Response.ErrorListener errorListener;
    public Response.Listener<Object> successListener;

    /**
     * Passed as the first constructor argument of FeedRequest and JsonFeedRequest.
     */
    private int retryCount = 0;
    /**
     * Minutes a cached response stays fresh; FeedRequest.buildCacheEntry multiplies it by 60,000,
     * so 60 gives one hour.
     */
    private int cacheMinutes = 60;
    private boolean useCache = true;
    private boolean forceRefresh;
    /**
     * When true, FeedLoader answers from the cache under the URL instead of sending a request.
     * This class has no setter for it, so it starts false.
     */
    private boolean cancelled;

    /**
     * priority, parseType, silent and referer have no setter in this class; silent is passed to
     * FeedRequest.setCacheEnabled.
     */
    private com.android.volley.Request.Priority priority = Request.Priority.NORMAL;
    private FeedRequest.PARSE_TYPE parseType = FeedRequest.PARSE_TYPE.JSON;
    private boolean silent = false;

    public FeedParams(String url, Class<?> response, Response.Listener<Object> success, Response.ErrorListener error) {
        this.url = url;
        this.responseClass = response;
        this.successListener = success;
        this.errorListener = error;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }

    public String getUrl() {
        return url;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getTag() {
        return tag;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCacheMinutes(int value) {
        this.cacheMinutes = value;
    }

    public int getCacheMinutes() {
        return cacheMinutes;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean value) {
        this.useCache = value;
    }

    public void setForceRefresh(boolean value) {
        this.forceRefresh = value;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public Request.Priority getPriority() {
        return priority;
    }

    public FeedRequest.PARSE_TYPE getParseType() {
        return parseType;
    }

    public boolean isSilent() {
        return silent;
    }

    public String getReferer() {
        return referer;
    }

    public String getPageToken() {
        return pageToken;
    }

    public void setPageToken(String pageToken) {
        this.pageToken = pageToken;
    }
}
