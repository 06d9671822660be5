/*
 * Carries a refreshed UserInfo.Token under "body", which can be passed to UserInfo.setToken.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

public class RefreshToken extends Base {


    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    UserInfo.Token body;

    public UserInfo.Token getToken() {
        return body;
    }
}
