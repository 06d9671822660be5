/* Stand-in for the in-app billing sample's SkuDetails (Google Play billing is not served here): a store item's details, read from the
   JSON the stand-in store gives, with the subscription and introductory-offer fields of Play's details JSON. */
package com.solderia.rippleeffectmaker.payment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkuDetails {
    private final String itemType, sku, price, subscriptionPeriod, introductoryPrice, introductoryPeriod, json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.itemType = itemType;
        json = jsonSkuDetails;
        sku = o.optString("productId");
        price = o.optString("price");
        subscriptionPeriod = o.optString("subscriptionPeriod");
        introductoryPrice = o.optString("introductoryPrice");
        introductoryPeriod = o.optString("introductoryPricePeriod");
    }

    public String getSku() {
        return sku;
    }

    /** IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS. */
    public String getType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    /** Months of one billing period ("P1Y" gives 12, "P6M" 6); 0 for an item that is not a subscription. */
    public int getDurationInMonths() {
        Matcher m = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?").matcher(subscriptionPeriod);
        if (!m.lookingAt()) return 0;
        return (m.group(1) == null ? 0 : 12 * Integer.parseInt(m.group(1))) + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
    }

    /** Period of the introductory offer (e.g. "P1M"), empty when there is none. */
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
