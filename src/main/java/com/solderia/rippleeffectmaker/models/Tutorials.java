/*
 * Parses a "body" object whose "videos" array holds Tutorial entries, and exposes that list
 * through getItems, or null when no body was parsed.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Tutorials extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private Body body;

    @Override
    public ArrayList<?> getItems() {
        if (body != null) {
            return body.videos;
        } else {
            return null;
        }
    }


    /**
     * Non-static inner class, so each instance is tied to an enclosing Tutorials instance.
     */
    public class Body implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("videos")
        private ArrayList<Tutorial> videos;
    }
}
