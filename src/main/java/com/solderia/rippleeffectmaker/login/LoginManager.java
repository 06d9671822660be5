package com.solderia.rippleeffectmaker.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.login.credential.CredentialLogin;
import com.solderia.rippleeffectmaker.login.credential.LoginHandler;
import com.solderia.rippleeffectmaker.models.PurchaseDetails;
import com.solderia.rippleeffectmaker.models.RefreshToken;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in session (kept in SharedPreferences across restarts), login/sign-up/logout through
 * the login providers and the server, and the premium state read from the session's purchase
 * details.
 */
public class LoginManager {

    static final String USER_URL = "https://backend.example/andor-login-1.0/user/";
    private static final String PREFS = "login_session", KEY_USER = "user_info";

    public enum LoginMode {GOOGLE, FACEBOOK, EMAIL, USERNAME, MOBILE, SIGNUP, ACCOUNTKIT_MOBILE, ACCOUNTKIT_EMAIL}

    public interface LoginListener {
        void onUserLoggedIn(UserInfo userInfo);

        void onLoginFailed(String message);

        /** mode 1: a new profile that still needs sign-up. */
        void onUserLoggedInWithMode(UserInfo userInfo, int mode);

        void onLoadingChanged(boolean loading, String message);
    }

    public interface UserInfoCallback {
        void onUserInfo(UserInfo userInfo);
    }

    /** Gets null when the details could not be loaded. */
    public interface UserDetailCallback {
        void onUserDetailLoaded(UserInfo userInfo);
    }

    public static class LoginBuilder {
        LoginMode mode;
        Activity activity;
        LoginListener listener;
        final Map<String, String> params = new HashMap<>();

        public static LoginBuilder create(LoginMode mode) {
            LoginBuilder builder = new LoginBuilder();
            builder.mode = mode;
            return builder;
        }

        public LoginBuilder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public LoginBuilder withListener(LoginListener listener) {
            this.listener = listener;
            return this;
        }

        public LoginBuilder withParam(String key, String value) {
            params.put(key, value);
            return this;
        }
    }

    static LoginManager instance;
    private UserInfo userInfo;
    private Context loadedFrom;
    private LoginHandler currentHandler;
    private Constants.LoginIntentType loginIntent;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private static Context context() {
        return BaseApplication.getInstance();
    }

    // ---------------- session ----------------

    /** The signed-in session, or null when logged out. */
    public synchronized UserInfo getUserInfo() {
        if (loadedFrom != context()) {
            loadedFrom = context();
            userInfo = null;
            String json = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER, null);
            if (json != null) {
                try {
                    userInfo = new Gson().fromJson(json, UserInfo.class);
                    BaseApplication.getInstance().setAccessToken(userInfo.getAccessToken());
                } catch (Exception e) {
                    userInfo = null;
                }
            }
        }
        return userInfo;
    }

    public boolean isLoggedIn() {
        return getUserInfo() != null;
    }

    private synchronized void saveSession(UserInfo info) {
        userInfo = info;
        loadedFrom = context();
        SharedPreferences.Editor editor = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (info == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, new Gson().toJson(info));
        }
        editor.apply();
    }

    private void startSession(UserInfo info) {
        info.setLastFetchTime(System.currentTimeMillis());
        info.setLastRefreshTime(System.currentTimeMillis());
        saveSession(info);
        BaseApplication.getInstance().setAccessToken(info.getAccessToken());
        ApiRequestUtils.initHeader(info.getSystemRefKey());
    }

    /** Tells the server, then drops the session, the cached social state and the provider login. */
    public void logout() {
        if (isLoggedIn()) {
            FeedParams params = new FeedParams(USER_URL + "logout", com.solderia.rippleeffectmaker.models.Base.class,
                    new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            params.setRetryCount(1);
            params.setUseCache(false);
            FeedLoader.getInstance().load(params, "{}");
        }
        cancelLogin();
        saveSession(null);
        BaseApplication.getInstance().setAccessToken(null);
        ApiRequestUtils.initHeader("");
        FollowManager.getInstance().clearCaches();
        // the last user's blurred profile header
        BaseApplication.getInstance().setFourthBitmap(null);
    }

    // ---------------- login flows ----------------

    /** Starts the builder's provider; its payload is then sent to the server. */
    public void startLogin(LoginBuilder builder) {
        run(builder, LoginHandler.create(builder.mode));
    }

    public void loginWithCredentials(LoginBuilder builder, String value, String password) {
        CredentialLogin handler = (CredentialLogin) LoginHandler.create(builder.mode);
        handler.setLoginMode(builder.mode);
        handler.setUsername(value);
        handler.setPassword(password);
        run(builder, handler);
    }

    /** Sign-up: the listener gets the server's answer whatever its status. */
    public void loginWithPassword(LoginBuilder builder, String signupJson, String loginToken) {
        LoginHandler handler = LoginHandler.create(LoginMode.SIGNUP);
        handler.setHash(loginToken);
        send(builder, handler, signupJson, true);
    }

    private void run(final LoginBuilder builder, final LoginHandler handler) {
        handler.setExtras(builder.params);
        handler.setCallback(new LoginCallback() {
            @Override
            public void onAuthCodeReceived(String json) {
                send(builder, handler, json, false);
            }

            @Override
            public void onLoginFailed(String msg) {
                if (builder.listener != null) builder.listener.onLoginFailed(msg);
            }
        });
        attachProvider(handler, builder.activity);
    }

    /** Makes the handler current (it gets the activity results) and starts its flow. */
    public void attachProvider(LoginHandler handler, Activity activity) {
        currentHandler = handler;
        handler.prepare(activity);
        handler.startLogin(activity);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (currentHandler != null) {
            currentHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void cancelLogin() {
        if (currentHandler != null) {
            currentHandler.clear();
            currentHandler = null;
        }
    }

    private void send(final LoginBuilder builder, LoginHandler handler, String json, final boolean signup) {
        final LoginListener listener = builder.listener;
        if (listener != null && builder.activity != null) {
            listener.onLoadingChanged(true, builder.activity.getString(
                    com.solderia.rippleeffectmaker.R.string.string_processing));
        }
        FeedParams params = new FeedParams(USER_URL + handler.getTypeName(), UserInfo.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                UserInfo info = (UserInfo) response;
                if (info == null) {
                    if (listener != null) {
                        listener.onLoginFailed(context().getString(com.solderia.rippleeffectmaker.R.string.generic_error));
                    }
                    return;
                }
                if (info.getStatusCode() != 2000) {
                    if (listener == null) return;
                    if (signup) listener.onUserLoggedIn(info);
                    else listener.onLoginFailed(info.getDescription());
                } else if (info.isNewProfile()) {
                    if (listener != null) listener.onUserLoggedInWithMode(info, 1);
                } else {
                    startSession(info);
                    if (listener != null) listener.onUserLoggedIn(info);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.onLoginFailed(context().getString(com.solderia.rippleeffectmaker.R.string.generic_error));
                }
            }
        });
        params.setRetryCount(1);
        params.setUseCache(false);
        params.setPageToken(handler.getHash());
        FeedLoader.getInstance().load(params, json);
    }

    // ---------------- server-side session upkeep ----------------

    /** Reloads the user and purchase details into the session; the callback (may be null) gets null on failure. */
    public void fetchUserDetail(final UserDetailCallback callback) {
        if (!isLoggedIn()) {
            if (callback != null) callback.onUserDetailLoaded(null);
            return;
        }
        FeedParams params = new FeedParams(USER_URL + "userDetail", UserInfo.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                UserInfo info = (UserInfo) response;
                if (info != null && info.getStatusCode() == 2000 && info.getUserDetails() != null && isLoggedIn()) {
                    info.setLastRefreshTime(getUserInfo().getLastRefreshTime());
                    info.setLastFetchTime(System.currentTimeMillis());
                    saveSession(info);
                    if (callback != null) callback.onUserDetailLoaded(info);
                } else if (callback != null) {
                    callback.onUserDetailLoaded(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) callback.onUserDetailLoaded(null);
            }
        });
        params.setUseCache(false);
        params.setForceRefresh(true);
        FeedLoader.getInstance().load(params);
    }

    /** Trades the refresh token for a new access token; a refused refresh ends the session. */
    public void refreshAccessToken() {
        if (!isLoggedIn()) return;
        JsonObject body = new JsonObject();
        body.addProperty("refreshToken", getUserInfo().getRefreshToken());
        FeedParams params = new FeedParams(USER_URL + "refreshToken", RefreshToken.class, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                RefreshToken refreshed = (RefreshToken) response;
                if (refreshed == null || !isLoggedIn()) return;
                if (refreshed.getStatusCode() == 2000 && refreshed.getToken() != null) {
                    UserInfo info = getUserInfo();
                    info.setToken(refreshed.getToken());
                    info.setLastRefreshTime(System.currentTimeMillis());
                    saveSession(info);
                    BaseApplication.getInstance().setAccessToken(info.getAccessToken());
                    ApiRequestUtils.initHeader(info.getSystemRefKey());
                } else if (refreshed.getStatusCode() == 5002) {
                    logout();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        params.setRetryCount(1);
        params.setUseCache(false);
        FeedLoader.getInstance().load(params, body.toString());
    }

    /** On start: an expired access token is refreshed, else details older than an hour are reloaded. */
    public void validateSession() {
        UserInfo info = getUserInfo();
        if (info == null) return;
        ApiRequestUtils.initHeader(info.getSystemRefKey());
        if (info.getToken() != null && info.getExpiry() > 0 && info.getExpiry() < System.currentTimeMillis()) {
            refreshAccessToken();
        } else if (System.currentTimeMillis() - info.getLastFetchTime() > 60 * 60 * 1000L) {
            fetchUserDetail(null);
        }
    }

    // ---------------- session edits ----------------

    /** Stores the new profile picture URL (the name is the callers'). */
    public void setLoginToken(String profilePicUrl) {
        UserInfo info = getUserInfo();
        if (info == null) return;
        info.setProfilePicUrl(profilePicUrl);
        info.setUpdatedTime(System.currentTimeMillis());
        saveSession(info);
    }

    public void setUser(User user) {
        UserInfo info = getUserInfo();
        if (info == null || user == null) return;
        info.setUser(user);
        saveSession(info);
    }

    public void setNotificationSetting(Constants.NotifType type, int enabled) {
        UserInfo info = getUserInfo();
        if (info == null) return;
        info.setNotifEnabled(type, enabled);
        saveSession(info);
    }

    /** When the phone-book contacts were last sent. */
    public void setDirSyncTime(long time) {
        UserInfo info = getUserInfo();
        if (info == null) return;
        info.setDirSyncTime(time);
        saveSession(info);
    }

    /** When the Facebook friends were last sent. */
    public void setFbSyncTime(long time) {
        UserInfo info = getUserInfo();
        if (info == null) return;
        info.setFbSyncTime(time);
        saveSession(info);
    }

    public void setLoginIntent(Constants.LoginIntentType type) {
        loginIntent = type;
    }

    /** The devices of the session's subscription (the list the caller may edit), or an empty list. */
    public ArrayList<PurchaseDetails.Device> getDevices() {
        PurchaseDetails details = purchaseDetails();
        return details == null || details.getDevices() == null ? new ArrayList<>() : details.getDevices();
    }

    // ---------------- premium state (from the session's purchase details) ----------------

    /** The session's purchase details, or null when logged out or the server sent none. */
    public PurchaseDetails purchaseDetails() {
        UserInfo info = getUserInfo();
        return info == null || info.getUserDetails() == null ? null : info.getUserDetails().purchaseDetails;
    }

    /** This device is linked to the account's subscription (deviceSubscribed 1) and the first subscription is lifetime or not expired. */
    public boolean isSyncEnabled() {
        UserInfo info = getUserInfo();
        PurchaseDetails details = purchaseDetails();
        return info != null && details != null && info.isDeviceSubscribed()
                && (details.isLifeTime() || details.getExpiryDate() > System.currentTimeMillis());
    }

    /** The account's PRO attribute is "Y". */
    public boolean isPro() {
        PurchaseDetails details = purchaseDetails();
        return details != null && details.isPro();
    }

    /** An active subscription on this device, or PRO. */
    public boolean isPremium() {
        return isSyncEnabled() || isPro();
    }

    /** True when ads (and the watermark) are shown: neither premium nor ADS_FREE "Y". */
    public boolean isAccountLocked() {
        PurchaseDetails details = purchaseDetails();
        return !(isPremium() || (details != null && details.isAdsFree()));
    }

    /** The account is subscribed (User.subscribed 1) but this device is not linked to it yet. */
    public boolean isPendingSync() {
        UserInfo info = getUserInfo();
        return info != null && info.getUser() != null && info.getUser().isSubscribed() && !info.isDeviceSubscribed();
    }

    public String getPlanName() {
        if (!isSyncEnabled()) return isPro() ? "Pro" : "Free";
        return getUserInfo().isLifetimeSubscription() ? "Lifetime" : "Subscription";
    }

    public String getLoginStatus() {
        return isLoggedIn() ? "LoggedIn" : "LoggedOut";
    }
}
