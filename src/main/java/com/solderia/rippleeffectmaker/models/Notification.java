/*
 * One notification parsed by Gson, with type, message, post id, content URL, timestamp and a list
 * of users. The user getters read only the first element of dataList, and they return an empty
 * string, not null, when that list is null or empty. getFirstUser returns null in that case.
 * Follow status is not stored here but looked up in the FollowManager singleton by the first
 * user's systemRefKey.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.login.FollowManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Notification implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("dataList")
    private ArrayList<User> dataList;

    @SerializedName("type")
    private String type;

    @SerializedName("message")
    private String message;

    @SerializedName("postId")
    private String postId;

    @SerializedName("contentUrl")
    private String contentUrl;

    @SerializedName("timestamp")
    private long timestamp;

    public String getUsername() {

        // With two users, this gives the first user's username, and a missing list gives "". The
        // first user's own field can still be null, which is returned as is.
        return dataList != null && dataList.size() > 0 ? dataList.get(0).username : "";
    }

    public String getProfilePicUrl() {

        return dataList != null && dataList.size() > 0 ? dataList.get(0).profilePicUrl : "";
    }

    public String getPostId() {
        return postId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getType() {
        return type;
    }

    public String getName() {

        return dataList != null && dataList.size() > 0 ? dataList.get(0).name : "";
    }

    public String getSystemRefKey() {

        return dataList != null && dataList.size() > 0 ? dataList.get(0).systemRefKey : "";
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public User getFirstUser() {

        return dataList != null && dataList.size() > 0 ? dataList.get(0) : null;
    }

    /**
     * With no users, the key passed to FollowManager is the empty string returned by
     * getSystemRefKey.
     */
    public int getFollowStatus() {

        return FollowManager.getInstance().getFollowStatus(getSystemRefKey());
    }

    /**
     * A nested User type, separate from the models package User; the outer getters read its
     * private fields directly.
     */
    public static class User implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("systemRefKey")
        private String systemRefKey;

        @SerializedName("username")
        private String username;

        @SerializedName("name")
        private String name;

        @SerializedName("profilePicUrl")
        private String profilePicUrl;

        public String getSystemRefKey() {
            return systemRefKey;
        }

        public String getUsername() {
            return username;
        }

        public String getName() {
            return name;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }
    }
}
