/*
 * Passes install referrer broadcasts on to the Google Analytics receiver, then stores the raw
 * referrer string and its utm_source value in AppSettings.
 */
package com.solderia.rippleeffectmaker.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.solderia.rippleeffectmaker.managers.AppSettings;

/**
 * Class for listening Referrer intent.
 */
public class LightxCampaignTrackingReceiver extends CampaignTrackingReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // foward intent to Google service
        super.onReceive(context, intent);

        // get passed parameters from intent
        if (intent != null) {
            try {
                // The referrer is split on '&' into key=value pairs; e.g.
                // "utm_source=ads&utm_medium=cpc" stores source "ads", and a referrer without
                // utm_source stores "Organic". A null or empty referrer stores nothing.
                String referrer = intent.getStringExtra("referrer");
                if (referrer != null && !referrer.equals("")) {
                    String array[] = referrer.split("&");
                    String utm_source = findParamValue("utm_source", array);

                    utm_source = TextUtils.isEmpty(utm_source) ? "Organic" : utm_source;

                    // store values
                    AppSettings.putString(context, "PREFF_UTM_SOURCE", utm_source);
                    AppSettings.putString(context, "PREFF_REFERRAL_URL", referrer);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Matches the first item that contains the name anywhere, not only at its start; only the text
     * between the first and second '=' is kept, and "" is returned when there is none.
     */
    private String findParamValue(String param, String[] array) {
        for (String item : array) {
            if (item.contains(param)) {
                // value after the '='
                String[] parts = item.split("=");
                return parts.length > 1 ? parts[1] : "";
            }
        }
        return "";
    }
}
