package com.solderia.rippleeffectmaker.feed;

import android.text.TextUtils;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.a.e;
import com.android.volley.h;
import com.android.volley.j;
import com.android.volley.l;
import com.google.gson.JsonSyntaxException;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.feed.adapter.ListTypeAdapterFactory;
import com.solderia.rippleeffectmaker.network.DefaultFeedRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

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

    private j.b<Object> listener;
    private PARSE_TYPE parseType = PARSE_TYPE.JSON;
    private Map<String, String> headers = new HashMap<>();
    private String tag, url, authToken;
    private Class<?> responseClass;
    private com.android.volley.Request.Priority priority = Priority.NORMAL;
    private boolean cacheEnabled = false;

    public FeedRequest(int method, String url, Class<?> type,
                       j.b<Object> listener,
                       j.a errorListener) {
        super(method, url, errorListener);
        this.url = url;
        this.responseClass = type;
        this.listener = listener;
    }

    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }



    /**
     * Replaces the whole header map, so earlier entries are lost. The auth header is added only if
     * setAuthToken already stored a non-empty token.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
        if (!TextUtils.isEmpty(authToken)) {
            this.headers.put("auth", BaseApplication.isOreoOrLater().getAuthHeader(authToken));
        }

    }

    @Override
    public l z() {
        // A new DefaultFeedRetryPolicy instance is returned on every call.
        return new DefaultFeedRetryPolicy();
    }

    @Override
    protected j<Object> a(h response) {
        try {
            String json = new String(response.b, e.a(response.c));

            // Wrap responses that are not a JSON object
            if (!TextUtils.isEmpty(json)) {
                json = json.trim();
                // A top-level array or bare value is wrapped so it can be read from a data field.
                // For example, [1,2] becomes {data:[1,2]}. An empty body is left unchanged.
                if (!json.startsWith("{")) {
                    json = "{data:" + json + "}";
                }
            }

            // When the response class is null or String, the wrapped text itself is delivered
            // instead of a parsed object.
            if (responseClass != null && responseClass != String.class) {
                Object object = new com.google.gson.e().a(8, 4).a(new ListTypeAdapterFactory()).a()
                        .a(json, responseClass);
                return j.a(object, buildCacheEntry(response));
            } else {
                return j.a(json, buildCacheEntry(response));
            }

        } catch (UnsupportedEncodingException e1) {
            // Only encoding and JSON syntax errors become ParseError. Any other exception is not
            // caught here.
            return j.a(new ParseError(e1));
        } catch (JsonSyntaxException e2) {
            e2.printStackTrace();
            return j.a(new ParseError(e2));
        }
    }

    public com.android.volley.a_2.a buildCacheEntry(h response) {
        // On this branch the entry ignores the server's expiry headers and expires a fixed number
        // of minutes after now.
        if (!w()) {
            return e.a(response);
        }

        long now = System.currentTimeMillis();

        Map<String, String> headers = response.c;
        long serverDate = 0;
        String serverEtag = null;
        String headerValue;

        headerValue = headers.get("Date");
        if (headerValue != null) {
            serverDate = e.a(headerValue);
        }

        serverEtag = headers.get("ETag");

        // b() is scaled from minutes to milliseconds. For example, 60 gives 60*60*1000 = 3,600,000
        // ms.
        long cacheHitButRefreshed = b() * 60 * 1000;
        long cacheExpired = b() * 60 * 1000;
        // Both offsets are equal, so softExpire and ttl fall on the same instant.
        long softExpire = now + cacheHitButRefreshed;
        long ttl = now + cacheExpired;

        com.android.volley.a_2.a entry = new com.android.volley.a_2.a();
        entry.a = response.b;
        entry.b = serverEtag;
        entry.f = ttl;
        entry.e = softExpire;
        entry.c = serverDate;
        entry.g = headers;
        entry.d = System.currentTimeMillis();

        return entry;
    }

    @Override
    public Map<String, String> n() {
        return headers;
    }

    public void setParseType(PARSE_TYPE type) {
        parseType = type;
    }

    @Override
    protected void b(Object response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    public Priority x() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setRequestTag(String path) {
        tag = path;
    }

    @Override
    public String j() {
        return url;
    }

    @Override
    public void a(String value) {
        super.a(value);
        // The value is also sent as a responseHash header, in whichever map setHeaders installed
        // last.
        headers.put("responseHash", value);
    }

    public void setAuthToken(String pageToken) {
        this.authToken = pageToken;
    }
}
