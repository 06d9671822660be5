/*
 * Logs in through the Facebook SDK. Each start method creates a new CallbackManager, registers a
 * result callback on the SDK login manager and then asks for read permissions. The host must pass
 * activity results to handleActivityResult, which hands them to that CallbackManager so the
 * registered callback can report to callback. startLogin sends a social JSON; startExtendedLogin
 * asks for more permissions and adds the signed-in user's ref key.
 */
package com.solderia.rippleeffectmaker.login.credential;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.login.LoginManager;

import java.util.Arrays;

public class FacebookLogin extends LoginHandler {
    /**
     * Null until a start method runs; handleActivityResult dereferences it, so a start method must
     * be called first.
     */
    private CallbackManager callbackManager;

    @Override
    public LoginManager.LoginMode getLoginMode() {
        return LoginManager.LoginMode.FACEBOOK;
    }

    @Override
    public void startLogin(Activity activity) {
        // A new manager on each call replaces the one from an earlier attempt.
        callbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        // The token comes from the SDK's current token rather than loginResult; if
                        // it is null, success ends without calling callback.
                        if (accessToken != null) {
                            String jsonObject = buildSocialJson(accessToken.getUserId(), accessToken.getToken());
                            if (callback != null)
                                callback.onAuthCodeReceived(jsonObject);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancellation is reported as a failure with the localized message.
                        if (callback != null)
                            callback.onLoginFailed(BaseApplication.getInstance()
                                    .getResources().getString(R.string.error_cancled_by_user));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (callback != null)
                            callback.onLoginFailed(exception.getMessage());
                    }

                });
        // The basic login asks only for public_profile.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile"));
    }

    /**
     * Asks for email and friends permissions as well. It builds its JSON directly instead of
     * through buildSocialJson, so hash is not updated, and it requires LoginManager to hold user
     * info.
     */
    public void startExtendedLogin(Activity activity) {
        callbackManager = CallbackManager.Factory.create();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        // With no callback set, nothing is built.
                        if (accessToken != null && callback != null) {
                            JsonObject mLoginJsonObject = new JsonObject();
                            mLoginJsonObject.addProperty("socialType", getLoginMode().name());
                            mLoginJsonObject.addProperty("socialId", accessToken.getUserId());
                            mLoginJsonObject.addProperty("token", accessToken.getToken());
                            final String userRefKey = LoginManager.getInstance().getUserInfo().getSystemRefKey();
                            // The signed-in user's ref key is included so the server can associate
                            // this Facebook account with that user.
                            mLoginJsonObject.addProperty("systemRefKey", userRefKey);
                            callback.onAuthCodeReceived(mLoginJsonObject.toString());
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null)
                            callback.onLoginFailed(BaseApplication.getInstance()
                                    .getResources().getString(R.string.error_cancled_by_user));
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (callback != null)
                            callback.onLoginFailed(exception.getMessage());
                    }

                });
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile", "email", "user_friends"));
    }

    @Override
    public void clear() {
        // Logs out of the Facebook SDK; the stored callbackManager stays in place.
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes the result to the manager whose callback the last start method registered.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void prepare(Activity activity) {

    }
}
