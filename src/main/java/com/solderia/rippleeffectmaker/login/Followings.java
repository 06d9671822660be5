package com.solderia.rippleeffectmaker.login;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.User;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Response model for the following-user-ids request; Gson fills body from the "body" key.
 */
public class Followings extends Base {
    private static final long serialVersionUID = 1L;
    @SerializedName("body")
    private Body body;

    /**
     * Returns null, not an empty list, when the response had no body.
     */
    @Override
    public ArrayList<User> getItems() {
        if (body != null) {
            return body.followingUsers;
        }
        return null;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("followingUsers")
        private ArrayList<User> followingUsers;

    }
}
