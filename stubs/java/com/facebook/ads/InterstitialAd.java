/* Stand-in for Facebook Audience Network (audience-network-sdk 5.1.0 is served, but its classes fail bytecode verification under Robolectric): no ad is ever served, every load ends in onError(ad, AdError.NO_FILL). */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        AdError.reportNoFill(this, adListener);
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
