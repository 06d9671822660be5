/*
 * A page of User entries under "body.users" with an "available" flag. When the body is absent,
 * getUsers returns null and isAvailable returns false.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowUsers extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private Body body;

    public ArrayList<User> getUsers() {

        return body != null ? body.users : null;
    }

    public boolean isAvailable() {

        return body != null && body.available;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("available")
        private boolean available;

        @SerializedName("users")
        private ArrayList<User> users;
    }
}
