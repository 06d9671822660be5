package com.solderia.rippleeffectmaker.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Starts the app's use of Firebase once per process: analytics collection, on unless the user
 * opted out.
 */
public class FirebaseHelper {
    private static FirebaseHelper instance;
    private FirebaseAnalytics analytics;

    public static synchronized FirebaseHelper getInstance() {
        if (instance == null) {
            instance = new FirebaseHelper();
        }
        return instance;
    }

    public void init(Context context, boolean optedOut) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        }
        analytics.setAnalyticsCollectionEnabled(!optedOut);
    }
}
