/* Stand-in for Google Mobile Ads (play-services-ads, not served here; the app calls it under the renamed package gms). No ad is ever served: every load ends in onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
