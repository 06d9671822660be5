package com.solderia.rippleeffectmaker.fragments;

import android.app.Activity;
import android.view.View;

import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.payment.IabHelper;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.payment.SkuDetails;
import com.solderia.rippleeffectmaker.view.EditorScreens;

/** Test support for the store, pro page, settings and consent screens. */
class Shop {

    /** As in a fresh process: the app's singletons that hold billing and download state start anew (TestApplication renews the database ones), Play sells nothing, clips play. */
    static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{PurchaseManager.class, MediaStorageManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        IabHelper.StandIn.reset();
        Constants.isTestMode = false;
        // the screens' background clips play as 1 s of video
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Play lists this item with its price (nothing is paid by that). */
    static void offer(String type, String sku, String price, String period) throws Exception {
        IabHelper.StandIn.offer(new SkuDetails(type, new org.json.JSONObject().put("productId", sku).put("price", price)
                .put("subscriptionPeriod", period).toString()));
    }

    /** Taps the row showing text (its nearest clickable view) and lets the answers in. */
    static void tap(Activity activity, String text) {
        View row = EditorScreens.text(activity.getWindow().getDecorView(), text);
        while (!row.performClick()) row = (View) row.getParent();
        ServerRule.await(() -> true);
    }
}
