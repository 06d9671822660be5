/*
 * Response holding two User lists, accepted and pending, plus an available flag, all nested under
 * "body". Every getter checks the body first: without a body the list getters return null and
 * isAvailable returns false. A present body can still hold null lists when the JSON leaves them
 * out.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowerUsers extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private Body body;

    public ArrayList<User> getRequestAcceptedList() {

        return body != null ? body.requestAcceptedList : null;
    }

    public ArrayList<User> getRequestPendingList() {

        return body != null ? body.requestPendingList : null;
    }

    public boolean isAvailable() {

        return body != null && body.available;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("available")
        private boolean available;

        @SerializedName("requestAcceptedList")
        private ArrayList<User> requestAcceptedList;

        @SerializedName("requestPendingList")
        private ArrayList<User> requestPendingList;
    }
}
