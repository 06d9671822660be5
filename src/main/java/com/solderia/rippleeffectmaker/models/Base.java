/*
 * Common base for the Gson-parsed response models, carrying statusCode, description, message,
 * timestamp and responseHash, plus a cached flag that is changed only through setCached.
 * statusCode starts at 2000 and keeps that value when the JSON leaves it out. getItems and the
 * three URL getters return null here, and subclasses override the ones they supply.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Base implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("statusCode")
    private int statusCode = 2000;

    @SerializedName("description")
    private String description;

    @SerializedName("message")
    private String message;

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("responseHash")
    private String responseHash;

    private boolean cached = false;

    /**
     * Returns null by default, so callers must null-check unless the concrete subclass overrides
     * it.
     */
    public ArrayList<?> getItems() {
        return null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public String getResponseHash() {
        return responseHash;
    }

    public String getThumbnailUrl() {
        return null;
    }

    public String getPreviewUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
