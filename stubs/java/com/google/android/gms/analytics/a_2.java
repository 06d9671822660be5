/* Stand-in for Google Analytics' GoogleAnalytics (Play services analytics, not served; the app calls it under the renamed package gms with the obfuscated names kept). Sends nothing. */
package com.google.android.gms.analytics;

import android.content.Context;

/** GoogleAnalytics */
public class a_2 {
    private static a_2 instance;
    private final e logger = new e();
    private boolean appOptOut;

    /** getInstance */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    /** getLogger */
    public e f() {
        return logger;
    }

    /** setAppOptOut */
    public void b(boolean optOut) {
        appOptOut = optOut;
    }

    boolean isAppOptOut() {
        return appOptOut;
    }

    /** newTracker */
    public d a(String trackingId) {
        return new d(this, trackingId);
    }
}
