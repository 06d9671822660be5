/*
 * Parses a "body.recommUsers" array of Tags.Tag and returns it as the items. When the body is
 * missing, getItems falls back to Base, which returns null.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactTags extends Base {

    @SerializedName("body")
    Body body;

    @Override
    public ArrayList<?> getItems() {

        if (body != null)
            return body.recommendedUsers;

        return super.getItems();
    }

    public static class Body implements Serializable {

        @SerializedName("recommUsers")
        ArrayList<Tags.Tag> recommendedUsers;
    }
}
