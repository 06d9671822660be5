/*
 * Volley request that maps the response body with Gson into a given class, or delivers it as text,
 * and is cached under its URL. Headers come from setHeaders, which adds an auth header only when a
 * token was stored first. With shouldCache on, buildCacheEntry sets the cache lifetime from
 * cacheMinutes instead of the response's cache headers. Parsed results reach the success listener
 * through deliverResponse.
 */
package com.solderia.rippleeffectmaker.feed;

import android.text.TextUtils;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.feed.adapter.ListTypeAdapterFactory;
import com.solderia.rippleeffectmaker.network.DefaultFeedRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Modifier;

/**
 * Special class for sending requests in the app.
 */

public class FeedRequest extends Request<Object> {

    static String pageKey = "__Page";
    public enum PARSE_TYPE {
        JSON,
        JSOUP,
        STRING,
        RSS
    }

    private Response.Listener<Object> listener;
    private PARSE_TYPE parseType = PARSE_TYPE.JSON;
    private Map<String, String> headers = new HashMap<>();
    /**
     * url also serves as the cache key through getCacheKey.
     */
    private String tag, url, authToken;
    private Class<?> responseClass;
    private com.android.volley.Request.Priority priority = Priority.NORMAL;
    private boolean cacheEnabled = false;
    // Per-request cache lifetime (buildCacheEntry) and force refresh (FeedLoader drops the cached entry)
    private int cacheMinutes;
    private boolean forceRefresh;

    /**
     * method is handed to Volley's Request as the HTTP method; url is kept so getCacheKey can
     * return it.
     */
    public FeedRequest(int method, String url, Class<?> type,
                       Response.Listener<Object> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.url = url;
        this.responseClass = type;
        this.listener = listener;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setCacheMinutes(int minutes) {
        cacheMinutes = minutes;
    }

    public int getCacheMinutes() {
        return cacheMinutes;
    }

    public void setForceRefresh(boolean value) {
        forceRefresh = value;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }



    /**
     * Replaces the whole header map, then adds auth derived from the stored token, so setAuthToken
     * must run first or no auth header is added. The map passed in is the one modified here and
     * returned by getHeaders.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
        if (!TextUtils.isEmpty(authToken)) {
            this.headers.put("auth", BaseApplication.getInstance().getAuth(authToken));
        }

    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return new DefaultFeedRetryPolicy();
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // Wrap responses that are not a JSON object
            if (!TextUtils.isEmpty(json)) {
                json = json.trim();
                if (!json.startsWith("{")) {
                    json = "{data:" + json + "}";
                }
            }

            if (responseClass != null && responseClass != String.class) {
                Object object = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED).registerTypeAdapterFactory(new ListTypeAdapterFactory()).create()
                        .fromJson(json, responseClass);
                return Response.success(object, buildCacheEntry(response));
            } else {
                return Response.success(json, buildCacheEntry(response));
            }

        } catch (UnsupportedEncodingException e1) {
            return Response.error(new ParseError(e1));
        } catch (JsonSyntaxException e2) {
            e2.printStackTrace();
            return Response.error(new ParseError(e2));
        }
    }

    /**
     * Without shouldCache, the usual HTTP cache headers decide expiry. Otherwise the entry keeps
     * the body, ETag, Date and headers, and both ttl and softTtl are now plus cacheMinutes, so 60
     * expires an hour after receipt and 0 expires at once.
     */
    public Cache.Entry buildCacheEntry(NetworkResponse response) {
        if (!shouldCache()) {
            return HttpHeaderParser.parseCacheHeaders(response);
        }

        long now = System.currentTimeMillis();

        Map<String, String> headers = response.headers;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(headerValue);
        }

        serverEtag = headers.get("ETag");

        // getCacheMinutes() is scaled from minutes to milliseconds. For example, 60 gives 60*60*1000 = 3,600,000
        // ms.
        long cacheHitButRefreshed = getCacheMinutes() * 60 * 1000;
        // The product is computed in int before widening, so it stays exact only up to 35,791
        // minutes.
        long cacheExpired = getCacheMinutes() * 60 * 1000;
        long softExpire = now + cacheHitButRefreshed;
        long ttl = now + cacheExpired;

        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.etag = serverEtag;
        entry.softTtl = ttl;
        entry.ttl = softExpire;
        entry.serverDate = serverDate;
        entry.responseHeaders = headers;
        entry.lastModified = System.currentTimeMillis();

        return entry;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setParseType(PARSE_TYPE type) {
        parseType = type;
    }

    /**
     * A null listener drops the result without any call.
     */
    @Override
    protected void deliverResponse(Object response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setRequestTag(String path) {
        tag = path;
    }

    /**
     * Returns the URL, so requests to the same URL share one cache entry; FeedLoader removes and
     * reads entries by this key.
     */
    @Override
    public String getCacheKey() {
        return url;
    }

    /**
     * Adds to the current header map, so a value set before setHeaders is lost when the map is
     * replaced.
     */
    public void setResponseHash(String value) {
        headers.put("responseHash", value);
    }

    public void setAuthToken(String pageToken) {
        this.authToken = pageToken;
    }
}
