/*
 * Parses a "body" object whose "suggestions" array holds strings, returned by getSuggestions, or
 * null when no body was parsed.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UserNames extends Base {
    public static class Body implements Serializable {
        @SerializedName("suggestions")
        ArrayList<String> suggestions;
    }

    @SerializedName("body")
    private Body body;

    public ArrayList<String> getSuggestions() {
        if (body != null) {
            return body.suggestions;
        } else {
            return null;
        }
    }

}
