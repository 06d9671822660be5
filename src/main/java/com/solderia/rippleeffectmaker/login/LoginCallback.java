package com.solderia.rippleeffectmaker.login;

/**
 * What a login provider (LoginHandler) reports: the provider's JSON payload, or a failure message.
 */
public interface LoginCallback {
    void onAuthCodeReceived(String json);

    void onLoginFailed(String msg);
}
