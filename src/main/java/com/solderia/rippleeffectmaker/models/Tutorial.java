/*
 * One tutorial entry parsed by Gson, with a video id, text, an image address and two separate
 * deep-link fields read from the distinct keys deeplinkUrl and deepLink.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

public class Tutorial extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("videoId")
    private String videoId;

    @SerializedName("text")
    private String text;

    @SerializedName("deeplinkUrl")
    private String deeplinkUrl;

    @SerializedName("deepLink")
    private String deepLink;

    @SerializedName("imgUrl")
    private String imgUrl;

    public Tutorial() {
    }

    /**
     * The preview slot returns the video id rather than an address.
     */
    @Override
    public String getPreviewUrl() {
        return videoId;
    }

    public String getText() {
        return text;
    }

    public String getDeeplinkUrl() {
        return deeplinkUrl;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
