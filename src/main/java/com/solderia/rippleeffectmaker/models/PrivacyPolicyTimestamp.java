/*
 * Reads a "body" object holding a last-updated timestamp and a friend-permission flag, returning 0
 * and false when no body was parsed.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrivacyPolicyTimestamp extends BusinessObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private LastUpdatedTimestamp body;

    public boolean isFbFriendPermission() {
        if (body != null) {
            return body.fbFriendPermission;
        } else {
            return false;
        }
    }

    public long getLastUpdatedTimestamp() {
        if (body != null) {
            return body.lastUpdatedTimestamp;
        } else {
            return 0;
        }
    }


    /**
     * Non-static inner class, so each instance is tied to an enclosing PrivacyPolicyTimestamp;
     * Gson sets both fields from their JSON keys.
     */
    public class LastUpdatedTimestamp implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("lastUpdatedTimestamp")
        long lastUpdatedTimestamp;

        @SerializedName("fbFriendPermission")
        boolean fbFriendPermission;
    }
}
