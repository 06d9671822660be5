/* Stand-in for Google Mobile Ads' RewardedVideoAd (see ads.AdListener); MobileAds hands out the one instance, which never loads. */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();
}
