/* Stand-in for the in-app billing sample's Purchase (Google Play billing is not served here): one owned item, read from its JSON. */
package com.solderia.rippleeffectmaker.payment;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType, orderId, sku, token;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.itemType = itemType;
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return itemType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
