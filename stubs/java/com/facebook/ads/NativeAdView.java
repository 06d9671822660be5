/* Stand-in for Facebook Audience Network (audience-network-sdk 5.1.0 is served, but its classes fail bytecode verification under Robolectric): no ad is ever served, every load ends in onError(ad, AdError.NO_FILL). */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public enum Type {
        HEIGHT_300,
        HEIGHT_400
    }

    /** Only a loaded ad can be rendered, and the stand-in never loads one. */
    public static View render(Context context, NativeAd nativeAd, Type type) {
        if (!nativeAd.isAdLoaded()) {
            throw new IllegalStateException("Native ad is not loaded");
        }
        return new View(context);
    }
}
