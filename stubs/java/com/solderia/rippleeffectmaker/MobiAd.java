/* Stand-in for the MobiAd interstitial ads facade (an ads SDK, not rebuilt here): loadIt preloads nothing and showIt shows no ad, so the screens go on at once. */
package com.solderia.rippleeffectmaker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class MobiAd {
    private static final String TAG = "MobiAd";

    private MobiAd() {
    }

    public static void initialize(Context context) {
        Log.d(TAG, "initialize: ads are not served");
    }

    /** Would preload the interstitial of the named placement ("it_start", "it_home", "it_export"). */
    public static void loadIt(Activity activity, String placement) {
        Log.d(TAG, "loadIt " + placement + ": no ad");
    }

    /** Would show the preloaded interstitial of the named placement; there is none. */
    public static void showIt(Activity activity, String placement) {
        Log.d(TAG, "showIt " + placement + ": no ad");
    }
}
