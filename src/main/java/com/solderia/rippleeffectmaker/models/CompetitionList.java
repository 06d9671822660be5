/*
 * Response that keeps its competitions under "body.competitions". getItems unwraps them and
 * narrows Base's return type, giving null when either the body or its list is absent.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CompetitionList extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private Body body;

    @Override
    public ArrayList<Competition> getItems() {

        if (body != null)
            return body.competitions;
        return null;
    }

    /**
     * Exists only to match the JSON nesting; the outer class reads its private list directly.
     */
    public static class Body implements Serializable {

        @SerializedName("competitions")
        private ArrayList<Competition> competitions;

    }

}
