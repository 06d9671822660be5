/* Stand-in for Google Mobile Ads' NativeExpressAdView (see AdListener). */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void loadAd(AdRequest request) {
        requestAd();
    }
}
