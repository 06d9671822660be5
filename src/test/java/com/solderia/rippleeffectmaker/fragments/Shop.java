package com.solderia.rippleeffectmaker.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.ServerRule;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.dbhelper.DatabaseHelper;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.payment.IabHelper;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.payment.SkuDetails;

/** Test support for the store, pro page, settings and consent screens. */
class Shop {

    /** As in a fresh process: the app's singletons that hold billing, download, draft and storage state (and their database) start anew, Play sells nothing, clips play. */
    static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{PurchaseManager.class, FollowManager.class, MediaStorageManager.class, StoryzHelper.class, DatabaseHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField(c == DatabaseHelper.class ? "database" : "instance");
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

    /** Signs in with the app's own login call (as the login screen does). */
    static void login(String username, String password) {
        final boolean[] done = {false};
        LoginManager.getInstance().loginWithCredentials(LoginManager.LoginBuilder.create(LoginManager.LoginMode.USERNAME)
                .withListener(new LoginManager.LoginListener() {
                    public void onUserLoggedIn(UserInfo u) {
                        done[0] = true;
                    }

                    public void onLoginFailed(String m) {
                        throw new AssertionError(m);
                    }

                    public void onUserLoggedInWithMode(UserInfo u, int mode) {
                        done[0] = true;
                    }

                    public void onLoadingChanged(boolean l, String m) {
                    }
                }), username, password);
        ServerRule.await(() -> done[0]);
    }

    /** The first visible view under v whose text is text, or null. */
    static TextView text(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The first visible view under v of this type, or null. */
    static View find(View v, Class<? extends View> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }
}
