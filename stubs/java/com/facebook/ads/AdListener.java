/* Stand-in for Facebook Audience Network (audience-network-sdk 5.1.0 is served, but its classes fail bytecode verification under Robolectric): no ad is ever served, every load ends in onError(ad, AdError.NO_FILL). */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
