/* Stand-in for Google Mobile Ads' RewardItem (see ads.AdListener). */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
