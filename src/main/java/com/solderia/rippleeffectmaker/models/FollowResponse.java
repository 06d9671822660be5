/*
 * Wraps a single followStatus int under "body". getFollowStatus returns 0 when the body is
 * missing, so an absent body cannot be told apart from a parsed 0.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FollowResponse extends Base {
    private static final long serialVersionUID = 1L;
    @SerializedName("body")
    private Body body;

    public int getFollowStatus() {
        return body != null ? body.followStatus : 0;
    }

    public static class Body implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("followStatus")
        private int followStatus;
    }
}
