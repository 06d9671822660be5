/* Stand-in for Google Mobile Ads' MobileAds entry point (see AdListener). */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static RewardedVideoAd rewardedVideoAd;

    public static void initialize(Context context, String applicationCode) {
    }

    public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        if (rewardedVideoAd == null) {
            rewardedVideoAd = new RewardedVideoAd() {
                private RewardedVideoAdListener listener;

                @Override
                public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                    this.listener = listener;
                }

                @Override
                public void loadAd(String adUnitId, AdRequest request) {
                    final RewardedVideoAdListener target = listener;
                    if (target != null) {
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                target.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                            }
                        });
                    }
                }

                @Override
                public boolean isLoaded() {
                    return false;
                }

                @Override
                public void show() {
                }
            };
        }
        return rewardedVideoAd;
    }
}
