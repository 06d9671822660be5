/*
 * Likes response whose body holds a list of Tags.Tag and an available flag. getItems narrows
 * Base's return type to that list and returns null without a body, and isAvailable is false in
 * that case.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LikeList extends Base {

    @SerializedName("body")
    private Body body;

    public boolean isAvailable() {
        return body != null && body.available;
    }

    @Override
    public ArrayList<Tags.Tag> getItems() {

        return body != null ? body.likeList : null;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("available")
        private boolean available;

        @SerializedName("likeList")
        private ArrayList<Tags.Tag> likeList;

    }
}
