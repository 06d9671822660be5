/*
 * Answers whether an account exists and which sign-in types it has linked, reading a parsed "body"
 * object. Each flag is true only when body is present and the stored value is exactly 1; without a
 * body every flag reads false. The name and username fields sit outside body, so they hold what
 * setName and setUsername store or any top-level keys of the same name.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserExist extends Base {

    @SerializedName("body")
    private Body body;

    private String name;
    private String username;

    public void setName(String name) {
        this.name = name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("userExist")
        private boolean userExist;

        @SerializedName("facebookType")
        int facebookType;

        @SerializedName("accountKitEmailType")
        int accountKitEmailType;

        @SerializedName("accountKitMobileType")
        int accountKitMobileType;

        @SerializedName("googleType")
        int googleType;
    }

    public boolean isUserExist() {
        if (body != null) {
            return body.userExist;
        } else {
            return false;
        }
    }

    /**
     * Example: facebookType 2 in the body still reads false, since only 1 counts.
     */
    public boolean isFacebookType() {
        if (body != null) {
            return body.facebookType == 1;
        } else {
            return false;
        }
    }

    public boolean isAccountKitEmailType() {
        if (body != null) {
            return body.accountKitEmailType == 1;
        } else {
            return false;
        }
    }

    public boolean isAccountKitMobileType() {
        if (body != null) {
            return body.accountKitMobileType == 1;
        } else {
            return false;
        }
    }

    public boolean isGoogleType() {
        if (body != null) {
            return body.googleType == 1;
        } else {
            return false;
        }
    }
}
