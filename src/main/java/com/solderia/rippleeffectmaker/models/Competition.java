/*
 * A single competition record parsed by Gson: title, an int active flag, post count, end date,
 * hash and image URL. Only active, hash and title have setters, so every other field keeps the
 * value it was parsed with. The image URL is read through its own getter rather than through
 * Base's getImageUrl.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

public class Competition extends Base {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as the raw int from the JSON rather than a boolean, and setActive writes it back
     * unchanged.
     */
    @SerializedName("active")
    private int active;

    @SerializedName("title")
    private String title;

    @SerializedName("postCount")
    private int postCount;

    /**
     * Held as a long exactly as it arrives in the JSON; no conversion is done in this class.
     */
    @SerializedName("endDate")
    private long endDate;

    @SerializedName("competitionHash")
    private String competitionHash;

    @SerializedName("imageUrl")
    private String imageUrl;

    public String getCompetitionHash() {
        return competitionHash;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Named getCompetitionImageUrl, so it does not override Base.getImageUrl, which still returns null for a
     * Competition.
     */
    public String getCompetitionImageUrl() {
        return imageUrl;
    }

    public int getPostCount() {
        return postCount;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setCompetitionHash(String competitionHash) {
        this.competitionHash = competitionHash;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
