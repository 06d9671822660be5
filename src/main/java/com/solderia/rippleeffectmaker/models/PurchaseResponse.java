/*
 * Unpacks a response "body" holding purchase details, the user and a device-subscribed number; the
 * object getters return null when no body was parsed.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PurchaseResponse extends Base {

    @SerializedName("body")
    Body body;

    public PurchaseDetails getPurchaseDetails() {
        if (body != null) {
            return body.getPurchaseDetails();
        } else {
            return null;
        }
    }

    public User getUser() {
        if (body != null) {
            return body.getUser();
        } else {
            return null;
        }
    }

    /**
     * Unlike the two getters above, this reads body directly with no null check, so it needs a
     * parsed body.
     */
    public int getDeviceSubscribed() {
        return body.deviceSubscribed;
    }

    public static class Body implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("purchaseDetails")
        PurchaseDetails purchaseDetails;

        @SerializedName("user")
        User user;

        @SerializedName("deviceSubscribed")
        int deviceSubscribed;

        public PurchaseDetails getPurchaseDetails() {
            return purchaseDetails;
        }

        public User getUser() {
            return user;
        }
    }
}
