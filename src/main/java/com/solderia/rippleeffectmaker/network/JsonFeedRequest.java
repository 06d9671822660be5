package com.solderia.rippleeffectmaker.network;

import com.android.volley.Response;
import com.solderia.rippleeffectmaker.feed.FeedRequest;

/**
 * A feed request whose payload is a JSON string.
 */
public class JsonFeedRequest extends FeedRequest {

    private String body;

    public JsonFeedRequest(int method, String url, Class<?> dataClass, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        super(method, url, dataClass, listener, errorListener);
    }

    /**
     * Must be called before the request is sent. getBody() throws NullPointerException on a null body.
     */
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public byte[] getBody() {
        // Encodes the body with the platform default charset.
        return body.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
