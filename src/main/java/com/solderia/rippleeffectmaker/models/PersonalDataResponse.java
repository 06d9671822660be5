/*
 * Carries a single link under "body.link", and getLink returns null when the body is absent.
 * PersonalData is a non-static inner class, so every instance belongs to an enclosing response.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PersonalDataResponse extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private PersonalData body;

    public String getLink() {
        return body != null ? body.link : null;
    }

    class PersonalData implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("link")
        private String link;
    }

}
