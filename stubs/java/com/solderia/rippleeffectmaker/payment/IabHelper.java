/* Stand-in for the in-app billing sample's IabHelper (Google Play billing is not served here). The store it talks to sells nothing on
   its own: its catalogue is empty, nothing is owned and a purchase flow ends as cancelled by the user. Only a test's own call
   (StandIn.offer / own / payNext) puts an item in the catalogue, gives an owned item or lets the next purchase be paid. */
package com.solderia.rippleeffectmaker.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private final Handler main = new Handler(Looper.getMainLooper());

    public IabHelper(Context context) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** The app's listener for billing failures shown on the pro page. */
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /** Owned items always; details of the asked items the catalogue has. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory inv = new Inventory();
        synchronized (StandIn.class) {
            inv.purchaseMap.putAll(StandIn.owned);
            for (List<String> skus : new List[]{moreItemSkus, moreSubsSkus}) {
                if (!querySkuDetails || skus == null) continue;
                for (String sku : skus) {
                    if (StandIn.catalogue.containsKey(sku)) inv.skuMap.put(sku, StandIn.catalogue.get(sku));
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, final String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        Purchase purchase = null;
        synchronized (StandIn.class) {
            if (!StandIn.catalogue.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item is not available for purchase.");
            } else if (StandIn.owned.containsKey(sku)) {
                result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
            } else if (StandIn.nextToken == null) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                purchase = StandIn.purchase(itemType, sku, StandIn.nextToken);
                StandIn.nextToken = null;
                StandIn.owned.put(sku, purchase);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            }
        }
        final IabResult r = result;
        final Purchase p = purchase;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(r, p);
            }
        });
    }

    /** The stand-in opens no purchase screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The stand-in store's state, set only by tests. */
    public static class StandIn {
        static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
        static final Map<String, Purchase> owned = new LinkedHashMap<>();
        static String nextToken;

        public static synchronized void offer(SkuDetails details) {
            catalogue.put(details.getSku(), details);
        }

        /** An item the user already bought (with this purchase token). */
        public static synchronized void own(String itemType, String sku, String token) {
            owned.put(sku, purchase(itemType, sku, token));
        }

        /** The next purchase flow is paid and gets this purchase token. */
        public static synchronized void payNext(String token) {
            nextToken = token;
        }

        public static synchronized void reset() {
            catalogue.clear();
            owned.clear();
            nextToken = null;
        }

        static Purchase purchase(String itemType, String sku, String token) {
            try {
                return new Purchase(itemType, new JSONObject().put("orderId", "GPA." + token).put("productId", sku)
                        .put("purchaseToken", token).put("purchaseTime", System.currentTimeMillis()).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
