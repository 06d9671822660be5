/*
 * Returns the profilePicUrl inside the response "body", or null when no body was parsed.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UpdateProfilePic  extends Base {

    @SerializedName("body")
    private Body body;

    public String getProfilePicUrl(){
        if (body != null){
            return body.profilePicUrl;
        }
        return null;
    }
    public static class Body implements Serializable {
        @SerializedName("profilePicUrl")
        private String profilePicUrl;

    }
}
