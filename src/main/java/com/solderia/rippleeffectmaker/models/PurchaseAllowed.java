/*
 * Reads systemUserSubscription from the response "body", giving 0 when no body was parsed.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

public class PurchaseAllowed extends Base {
    @SerializedName("body")
    private Body body;

    public int getSystemUserSubscription() {
        if (body != null) {
            return body.systemUserSubscription;
        }
        return 0;
    }

    public static class Body {
        @SerializedName("systemUserSubscription")
        int systemUserSubscription;

    }
}
