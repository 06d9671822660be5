/*
 * Takes a username, password and login mode set by the caller and, on startLogin, turns them into
 * a JSON body that is passed straight to the handler's callback. No activity work or
 * activity-result handling is done.
 */
package com.solderia.rippleeffectmaker.login.credential;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

public class CredentialLogin extends LoginHandler {

    private String username;

    private String password;

    /**
     * Defaults to USERNAME until setLoginMode changes it. Its enum name becomes the "type" value
     * in the JSON.
     */
    private LoginManager.LoginMode loginMode = LoginManager.LoginMode.USERNAME;

    /**
     * Runs synchronously and ignores the activity. With no callback set, the call does nothing.
     */
    @Override
    public void startLogin(Activity activity) {
        if (callback != null) {
            callback.onAuthCodeReceived(buildLoginJson());
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public String getTypeName() {
        return "login";
    }

    @Override
    public LoginManager.LoginMode getLoginMode() {
        return this.loginMode;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLoginMode(LoginManager.LoginMode loginMode) {
        this.loginMode = loginMode;
    }

    String buildLoginJson() {
        JsonObject authJson = new JsonObject();
        authJson.addProperty("type", getLoginMode().name());
        authJson.addProperty("value", this.username);
        authJson.addProperty("password", ApiRequestUtils.hashString(this.password));
        hash = ApiRequestUtils.signPayloadHashed(getLoginMode().name(),this.username,
                ApiRequestUtils.hashString(this.password));
        return authJson.toString();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void prepare(Activity activity) {

    }
}
