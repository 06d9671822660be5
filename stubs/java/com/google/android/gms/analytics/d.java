/* Stand-in for Google Analytics' Tracker (see a_2): a hit is merged with the tracker's fields and only written to the log (tag "GAv4"), as the SDK's dry run does. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Tracker */
public class d {
    private final a_2 analytics;
    private final Map<String, String> fields = new HashMap<String, String>();

    d(a_2 analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    /** setAppName */
    public void b(String appName) {
        a("&an", appName);
    }

    /** setAppVersion */
    public void c(String appVersion) {
        a("&av", appVersion);
    }

    /** enableExceptionReporting */
    public void a(boolean enabled) {
    }

    /** set */
    public void a(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** setScreenName */
    public void a(String screenName) {
        a("&cd", screenName);
    }

    /** send */
    public void a(Map<String, String> hit) {
        if (analytics.isAppOptOut()) {
            return;
        }
        Map<String, String> merged = new HashMap<String, String>(fields);
        merged.putAll(hit);
        Log.d("GAv4", "hit " + merged);
    }
}
