/*
 * Handler for SIGNUP mode. Its login lifecycle methods do nothing, and it differs from other
 * handlers only by reporting "signUp" as its type name.
 */
package com.solderia.rippleeffectmaker.login.credential;

import android.app.Activity;
import android.content.Intent;

import com.solderia.rippleeffectmaker.login.LoginManager;

public class SignupLoginHandler extends LoginHandler {
    @Override
    public LoginManager.LoginMode getLoginMode() {
        return LoginManager.LoginMode.SIGNUP;
    }

    @Override
    public void startLogin(Activity activity) {

    }

    @Override
    public void prepare(Activity activity) {

    }

    @Override
    public void clear() {

    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Replaces the default "socialLogin" type name with "signUp".
     */
    @Override
    public String getTypeName() {
        return "signUp";
    }
}
