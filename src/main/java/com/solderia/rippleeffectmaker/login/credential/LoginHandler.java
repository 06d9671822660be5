/*
 * Base for all login methods: the static factory maps a LoginMode to its handler, and subclasses
 * supply the mode-specific steps. A caller creates a handler, sets its callback and optional
 * extras, calls startLogin and passes activity results to handleActivityResult. Subclasses share
 * buildSocialJson, which fills the socialType, socialId and token JSON and records a hash that
 * callers can read through getHash.
 */
package com.solderia.rippleeffectmaker.login.credential;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.solderia.rippleeffectmaker.login.InvalidLoginModeException;
import com.solderia.rippleeffectmaker.login.LoginCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;

import java.util.Map;

public abstract class LoginHandler {
    /**
     * May be null; subclasses check it before each call.
     */
    LoginCallback callback;

    /**
     * Optional key-value inputs; EmailLoginHandler reads "email" from it.
     */
    Map<String, String> extras;

    /**
     * Set by buildSocialJson or setHash; stays null until one of them runs.
     */
    String hash;

    /**
     * EMAIL, USERNAME and MOBILE share one credential handler; a mode with no case throws
     * InvalidLoginModeException.
     */
    public static LoginHandler create(LoginManager.LoginMode mode) {
        switch (mode) {
            case GOOGLE:
                return new GoogleLoginHandler();
            case FACEBOOK:
                return new FacebookLogin();
            case EMAIL:
            case USERNAME:
            case MOBILE:
                return new CredentialLogin();
            case SIGNUP:
                return new SignupLoginHandler();
            case ACCOUNTKIT_MOBILE:
                return new AccountKitLoginHandler();
            case ACCOUNTKIT_EMAIL:
                return new EmailLoginHandler();
            default:
                throw new InvalidLoginModeException("LoginMode " + mode + " not supported.!");
        }
    }

    String buildSocialJson(String id, String token) {
        JsonObject mLoginJsonObject = new JsonObject();
        // socialType is the enum constant's name, for example "GOOGLE" for GoogleLoginHandler.
        mLoginJsonObject.addProperty("socialType", getLoginMode().name());
        mLoginJsonObject.addProperty("socialId", id);
        mLoginJsonObject.addProperty("token", token);
        // The hash is recomputed from id, mode name and token on every call, replacing any earlier
        // value.
        hash = ApiRequestUtils.signPayload(id, getLoginMode().name(), token);
        return mLoginJsonObject.toString();
    }

    public abstract LoginManager.LoginMode getLoginMode();

    public abstract void startLogin(Activity activity);

    public abstract void clear();

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void prepare(Activity activity);

    /**
     * Defaults to "socialLogin"; SignupLoginHandler overrides it.
     */
    public String getTypeName() {
        return "socialLogin";
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
