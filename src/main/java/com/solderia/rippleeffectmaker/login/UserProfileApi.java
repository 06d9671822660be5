package com.solderia.rippleeffectmaker.login;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.EditResponse;
import com.solderia.rippleeffectmaker.models.PurchaseDetails;
import com.solderia.rippleeffectmaker.models.UserExist;
import com.solderia.rippleeffectmaker.models.UserNames;

/**
 * The account's own server calls outside the login itself: user lookup, username suggestions,
 * password change, device removal and profile edits.
 */
public class UserProfileApi {

    private static void send(String path, Class<?> model, int method, String body, String token,
            Response.Listener listener, Response.ErrorListener errorListener) {
        FeedParams params = new FeedParams(LoginManager.USER_URL + path, model, listener, errorListener);
        params.setRetryCount(method);
        params.setUseCache(false);
        if (token != null) params.setPageToken(token);
        if (body == null) {
            FeedLoader.getInstance().load(params);
        } else {
            FeedLoader.getInstance().load(params, body);
        }
    }

    /** mode is the LoginMode name (USERNAME, EMAIL, MOBILE). */
    public static void checkUserExists(String mode, String value, Response.Listener listener, Response.ErrorListener errorListener) {
        send("checkUserExists?type=" + android.net.Uri.encode(mode) + "&value=" + android.net.Uri.encode(value),
                UserExist.class, 0, null, null, listener, errorListener);
    }

    /** json: {name, username, systemRefKey}; answers free usernames as UserNames. */
    public static void checkUsernameAvailable(String json, Response.Listener listener, Response.ErrorListener errorListener) {
        send("checkUsername", UserNames.class, 1, json, null, listener, errorListener);
    }

    /** Both passwords as SHA-512 hex. */
    public static void updateBasicInfo(String oldPassword, String newPassword, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("oldPassword", oldPassword);
        body.addProperty("newPassword", newPassword);
        send("updateBasicInfo", Base.class, 2, body.toString(), null, listener, errorListener);
    }

    /** Takes the device off the subscription (the callers' name). */
    public static void registerDevice(PurchaseDetails.Device device, Response.Listener listener, Response.ErrorListener errorListener) {
        JsonObject body = new JsonObject();
        body.addProperty("deviceId", device.getDeviceId());
        send("removeDevice", Base.class, 2, body.toString(), null, listener, errorListener);
    }

    public static void updateProfile(String json, String token, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        send("updateProfile", EditResponse.class, 2, json, token, listener, errorListener);
    }

    public static void updateMobile(String json, String token, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        send("updateMobile", EditResponse.class, 2, json, token, listener, errorListener);
    }

    public static void updateEmail(String json, String token, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        send("updateEmail", EditResponse.class, 2, json, token, listener, errorListener);
    }
}
