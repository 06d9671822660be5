package com.solderia.rippleeffectmaker.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Product;
import com.solderia.rippleeffectmaker.models.Products;
import com.solderia.rippleeffectmaker.models.PurchaseDetails;
import com.solderia.rippleeffectmaker.models.PurchaseResponse;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play billing for the app: prices and owned items come from Play (through IabHelper), the
 * pro page's plans from the server. Every purchase is sent to the server, which records it; premium
 * state itself is the server's (LoginManager), refreshed after a recorded purchase. Callbacks run on
 * the main thread. Results: 0 success, 10 nothing to restore, else Play's response code.
 */
public class PurchaseManager {
    static final String PRODUCTS_URL = "https://app.example/andor-login-1.0/subscription/products";
    static final String PURCHASE_URL = "https://app.example/andor-login-1.0/subscription/purchase";
    /** Request code of the purchase flow; AppBaseActivity hands its results to onActivityResult. */
    static final int PURCHASE_REQUEST = 10001;
    public static final int RESULT_NOTHING_TO_RESTORE = 10;

    public interface Callback {
        void onComplete();
    }

    public interface FinishListener {
        void onFinished(int status);
    }

    static PurchaseManager instance;

    private IabHelper helper;
    private IabResult setupResult;
    private final List<IabHelper.OnPurchaseFinishedListener> waiting = new ArrayList<>();
    private final Map<String, SkuDetails> details = new HashMap<>();
    private final Map<String, Purchase> owned = new HashMap<>();
    private IabHelper.OnPurchaseFinishedListener billingListener;
    private String screen, source;

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /** Where the next purchase was asked for; sent to the server with it. */
    public void trackPurchaseIntent(String screen, String source) {
        this.screen = screen;
        this.source = source;
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /** Play's price text, or null before the details were fetched. */
    public String getPrice(String sku) {
        SkuDetails d = details.get(sku);
        return d == null ? null : d.getPrice();
    }

    /** Premium accounts have every item; others need the item from Play or in the server's store purchases. */
    public boolean hasEntitlement(String sku) {
        if (LoginManager.getInstance().isPremium() || owned.containsKey(sku)) return true;
        PurchaseDetails details = LoginManager.getInstance().purchaseDetails();
        return details != null && details.getStorePurchases() != null && details.getStorePurchases().contains(sku);
    }

    /** Details of in-app items and of subscriptions (may be null), and the owned items; then callback. */
    public void fetchProducts(Activity activity, ArrayList<String> items, ArrayList<String> subscriptions, final Callback callback) {
        query(activity, items, subscriptions, result -> callback.onComplete());
    }

    /**
     * The server's plans with Play's details attached, to listener. A billing failure goes to
     * billingListener, which also hears later purchase failures.
     */
    public void fetchProducts(final Activity activity, final Response.Listener<Object> listener, final Response.ErrorListener errorListener,
                              IabHelper.OnPurchaseFinishedListener billingListener) {
        this.billingListener = billingListener;
        FeedParams params = new FeedParams(PRODUCTS_URL, Products.class, response -> {
            final Products products = (Products) response;
            if (products == null || products.getProducts() == null) {
                errorListener.onErrorResponse(new VolleyError("No products"));
                return;
            }
            ArrayList<String> items = new ArrayList<>(), subscriptions = new ArrayList<>();
            for (Product p : products.getProducts()) {
                (p.isLifeTime() ? items : subscriptions).add(p.getSkuId());
            }
            query(activity, items, subscriptions, result -> {
                if (result.isFailure()) {
                    fail(null, result);
                    errorListener.onErrorResponse(new VolleyError(result.getMessage()));
                    return;
                }
                for (Product p : products.getProducts()) {
                    p.setSkuDetails(details.get(p.getSkuId()));
                }
                listener.onResponse(products);
            });
        }, errorListener);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params);
    }

    /** Buys the item on Play, then has the server record it. */
    public void launchPurchase(final Activity activity, final FinishListener listener, final String sku) {
        whenReady(activity, setup -> {
            if (setup.isFailure()) {
                fail(listener, setup);
                return;
            }
            SkuDetails d = details.get(sku);
            helper.launchPurchaseFlow(activity, sku, d == null ? IabHelper.ITEM_TYPE_INAPP : d.getType(), PURCHASE_REQUEST,
                    (result, purchase) -> {
                        if (result.isFailure()) {
                            fail(listener, result);
                            return;
                        }
                        owned.put(sku, purchase);
                        record(Collections.singletonList(purchase), listener);
                    }, "");
        });
    }

    /** Sends the items owned on Play to the server again; 10 when there are none. */
    public void restorePurchases(Activity activity, final FinishListener listener) {
        query(activity, null, null, result -> {
            if (result.isFailure()) {
                fail(listener, result);
            } else if (owned.isEmpty()) {
                listener.onFinished(RESULT_NOTHING_TO_RESTORE);
            } else {
                record(new ArrayList<>(owned.values()), listener);
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    private void fail(FinishListener listener, IabResult result) {
        if (billingListener != null) billingListener.onPurchaseFinished(result);
        if (listener != null) listener.onFinished(result.getResponse());
    }

    /** Asks Play for these items' details and for the owned items; done gets Play's answer. */
    private void query(Context context, final List<String> items, final List<String> subscriptions,
                       final IabHelper.OnPurchaseFinishedListener done) {
        whenReady(context, setup -> {
            if (setup.isFailure()) {
                done.onPurchaseFinished(setup);
                return;
            }
            helper.queryInventoryAsync(true, items, subscriptions, (result, inventory) -> {
                if (result.isSuccess()) {
                    details.putAll(inventory.skuMap);
                    owned.clear();
                    owned.putAll(inventory.purchaseMap);
                }
                done.onPurchaseFinished(result);
            });
        });
    }

    /** Sets billing up once (again after a failure); each waiting step gets the setup result. */
    private void whenReady(Context context, IabHelper.OnPurchaseFinishedListener step) {
        if (setupResult != null && setupResult.isSuccess()) {
            step.onPurchaseFinished(setupResult);
            return;
        }
        waiting.add(step);
        if (waiting.size() > 1) return;
        helper = new IabHelper(context.getApplicationContext());
        helper.startSetup(result -> {
            setupResult = result;
            List<IabHelper.OnPurchaseFinishedListener> steps = new ArrayList<>(waiting);
            waiting.clear();
            for (IabHelper.OnPurchaseFinishedListener s : steps) s.onPurchaseFinished(result);
        });
    }

    /** Has the server record the purchases (signed as the signed-in user), then reloads the user's details. */
    private void record(List<Purchase> purchases, final FinishListener listener) {
        UserInfo user = LoginManager.getInstance().getUserInfo();
        if (user == null) {
            listener.onFinished(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
            return;
        }
        final int[] left = {purchases.size()};
        final boolean[] recorded = {false};
        for (Purchase p : purchases) {
            String body;
            try {
                body = new JSONObject().put("sku", p.getSku()).put("purchaseToken", p.getToken()).put("orderId", p.getOrderId())
                        .put("itemType", p.getItemType()).put("screen", screen).put("source", source).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            FeedParams params = new FeedParams(PURCHASE_URL, PurchaseResponse.class, response -> {
                recorded[0] |= response != null && ((PurchaseResponse) response).getStatusCode() == 2000;
                if (--left[0] == 0) recorded(recorded[0], listener);
            }, error -> {
                if (--left[0] == 0) recorded(recorded[0], listener);
            });
            params.setUseCache(false);
            params.setRetryCount(1); // FeedLoader sends the retry count as the HTTP method: 1 is POST
            params.setPageToken(ApiRequestUtils.signSingle(user.getSystemRefKey()));
            FeedLoader.getInstance().load(params, body);
        }
    }

    private void recorded(boolean recorded, final FinishListener listener) {
        if (!recorded) {
            listener.onFinished(IabHelper.BILLING_RESPONSE_RESULT_ERROR);
            return;
        }
        LoginManager.getInstance().fetchUserDetail(info -> listener.onFinished(IabHelper.BILLING_RESPONSE_RESULT_OK));
    }
}
