/*
 * A post parsed by Gson, with ids, author, content and streaming URLs, counts, int flags, dates,
 * viewer state and a nested Metadata for the ripple effect. The int flags for winner and superlike
 * become booleans only when they equal 1. Follow status and isPermittedForUser are answered by the
 * FollowManager singleton rather than by the parsed fields. Two posts are equal when their postIds
 * match, and toString returns the postId.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.login.FollowManager;

import java.io.Serializable;

public class Post extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("postId")
    private String postId;

    @SerializedName("systemRefKey")
    private String systemRefKey;

    @SerializedName("username")
    private String username;

    @SerializedName("profilePicUrl")
    private String profilePicUrl;

    @SerializedName("contentUrl")
    private String contentUrl;

    @SerializedName("streamingUrl")
    String streamingUrl;

    @SerializedName("subContentUrl")
    private String subContentUrl;

    @SerializedName("feature")
    private String feature;

    @SerializedName("viewCount")
    private int viewCount;

    @SerializedName("likeCount")
    private int likeCount;

    @SerializedName("profileId")
    private int profileId;

    @SerializedName("rank")
    private int rank;

    @SerializedName("superlike")
    int superlike;

    @SerializedName("winner")
    private int winner;

    @SerializedName("winnerMsg")
    private String winnerMsg;

    @SerializedName("caption")
    private String caption;

    @SerializedName("createdDate")
    private long createdDate;

    @SerializedName("updatedDate")
    private long updatedDate;

    @SerializedName("viewerLike")
    private boolean viewerLike;

    @SerializedName("freeToEdit")
    private boolean freeToEdit;

    @SerializedName("metadata")
    private Metadata metadata;

    /**
     * Starts at -1 and can be set, but getFollowStatus answers from FollowManager, not from this
     * field.
     */
    @SerializedName("followStatus")
    int followStatus = -1;

    /**
     * A local flag with no JSON mapping, true until setVisible changes it.
     */
    private boolean visible = true;

    /**
     * Only the value 1 counts, so 0, 2 or any other value gives false.
     */
    public boolean isSuperlike() {
        return superlike == 1;
    }

    public boolean isWinner() {
        return winner == 1;
    }

    public String getWinnerMsg() {
        return winnerMsg;
    }

    public String getPostId() {
        return postId;
    }

    public String getSystemRefKey() {
        return systemRefKey;
    }

    public String getUsername() {
        return username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getSubContentUrl() {
        return subContentUrl;
    }

    public void setSubContentUrl(String subContentUrl) {
        this.subContentUrl = subContentUrl;
    }

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getProfileId() {
        return profileId;
    }

    /**
     * metadata.height is a String that Float.valueOf parses, so "720" gives 720.0. Metadata must
     * be non-null and height must be numeric; otherwise a NullPointerException or
     * NumberFormatException reaches the caller.
     */
    public float getHeight() {
        return Float.valueOf(metadata.height);
    }

    /**
     * Has the same preconditions as getHeight, applied to metadata.width.
     */
    public float getWidth() {
        return Float.valueOf(metadata.width);
    }

    public int getRank() {
        return rank;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setUpdatedDate(long date) {
        this.updatedDate = date;
    }

    public long getUpdatedDate() {
        return updatedDate;
    }

    /**
     * Passes this post to FollowManager.isLiked, so the answer depends on that manager's state,
     * not on viewerLike.
     */
    public boolean isPermittedForUser() {

        return FollowManager.getInstance().isLiked(this);
    }

    public boolean isViewerLike() {
        return viewerLike;
    }

    /**
     * True when profileId is 4 or freeToEdit is set; a profileId of 4 with freeToEdit false still
     * gives true.
     */
    public boolean isEditable() {
        return getProfileId() == 4 || freeToEdit;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public void setLikeCount(int count) {
        this.likeCount = count;
    }

    public void setViewerLike(boolean viewerLike) {
        this.viewerLike = viewerLike;
    }

    /**
     * Handles a missing Metadata by reporting no audio.
     */
    public boolean hasAudio() {
        return metadata != null && metadata.hasAudio();
    }

    @Override
    public String toString() {
        return postId;
    }

    @Override
    public boolean equals(Object object) {
        // Calls getPostId().equals on the other post, so its postId must be non-null. A non-Post
        // argument falls back to Object's identity check.
        if (object != null && object instanceof Post) {
            return ((Post) object).getPostId().equals(this.postId);
        } else {
            return super.equals(object);
        }
    }

    public String getCaption() {
        return caption;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getFollowStatus() {

        return FollowManager.getInstance().getFollowStatus(systemRefKey);
    }

    public void setFollowStatus(int status) {
        this.followStatus = status;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }

    /**
     * Keeps the point lists, sizes, frame length and ripple type as strings, just as they arrive
     * in the JSON.
     */
    public static class Metadata implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("dynamicInitialPoints")
        private String dynamicInitialPoints;

        @SerializedName("staticPoints")
        private String staticPoints;

        @SerializedName("dynamicFinalPoints")
        private String dynamicFinalPoints;

        @SerializedName("height")
        private String height;

        @SerializedName("width")
        private String width;

        @SerializedName("frameLength")
        private String frameLength;

        @SerializedName("rippleType")
        private String rippleType;

        @SerializedName("audio")
        private String audio;

        /**
         * Only the exact string "1" counts, so "true" or "1.0" give false.
         */
        public boolean hasAudio() {
            return audio != null && audio.equals("1");
        }

        public String getDynamicInitialPoints() {
            return dynamicInitialPoints;
        }

        public String getStaticPoints() {
            return staticPoints;
        }

        public String getDynamicFinalPoints() {
            return dynamicFinalPoints;
        }

        public String getFrameLength() {
            return frameLength;
        }

        /**
         * Parses the value as a float and truncates it: "2.0" gives 2 and "2.7" gives 2, while a
         * null value gives 0. A non-numeric string throws NumberFormatException.
         */
        public int getRippleType() {

            return rippleType != null ? (int) Float.parseFloat(rippleType) : 0;
        }

        /**
         * Stores the int as its decimal string, so 3 becomes "3", which getRippleType reads back
         * as 3.
         */
        public void setRippleType(int rippleType) {
            this.rippleType = String.valueOf(rippleType);
        }
    }
}
