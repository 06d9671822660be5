/*
 * Response to an edit, carrying a User under "body.user". getUser returns null when the body is
 * absent instead of throwing.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EditResponse extends Base {

    @SerializedName("body")
    private Body body;

    public User getUser() {

        if (body != null) {
            return body.user;
        }

        return null;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("user")
        private User user;

    }
}
