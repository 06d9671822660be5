/*
 * Wraps a Gson-parsed response whose "body" object carries a list of posts together with profile
 * data for one user: counts, follow status, username, name and picture. Every accessor reads
 * through the nested Body and falls back when body is absent: null for the list, 0 for numbers and
 * an empty string for text. The two setters write into Body and do nothing when it is absent, so
 * local count changes only stick on a parsed response.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PostList extends Base {

    private static final long serialVersionUID = 1L;

    @Override
    public ArrayList<Post> getItems() {
        // Returns the Body's list itself rather than a copy, so changes made to it show up in
        // later calls; null when no body was parsed.
        if (body != null) {
            return body.posts;
        } else {
            return null;
        }
    }

    public int getPostCount() {
        if (body != null) {
            return body.postCount;
        } else {
            return 0;
        }
    }

    /**
     * Without a body there is nowhere to store the count, so the call is dropped and getPostCount
     * keeps returning 0.
     */
    public void setPostCount(int postCount) {
        if (body != null) {
            body.postCount = postCount;
        }
    }

    public int getFollowStatus() {
        if (body != null) {
            return body.followStatus;
        } else {
            return 0;
        }
    }

    public int getFollowerCount() {
        if (body != null) {
            return body.followerCount;
        } else {
            return 0;
        }
    }

    public int getFollowingCount() {
        if (body != null) {
            return body.followingCount;
        } else {
            return 0;
        }
    }

    public void setFollowerCount(int followerCount) {
        if (body != null) {
            body.followerCount = followerCount;
        }
    }

    @SerializedName("body")
    private Body body;

    public String getUsername() {
        if (body != null) {
            return body.username;
        } else {
            return "";
        }
    }

    public String getName() {
        if (body != null) {
            return body.name;
        } else {
            return "";
        }
    }

    public String getProfilePicUrl() {
        if (body != null) {
            return body.profilePicUrl;
        } else {
            return "";
        }
    }


    public static class Body implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Gson fills this from either a "postList" or a "posts" key, and writes it back under
         * "postList".
         */
        @SerializedName(value = "postList", alternate = "posts")
        private ArrayList<Post> posts;

        @SerializedName("postCount")
        private int postCount;

        @SerializedName("username")
        private String username;

        @SerializedName("name")
        private String name;

        @SerializedName("profilePicUrl")
        private String profilePicUrl;

        @SerializedName("followerCount")
        private int followerCount;

        @SerializedName("followingCount")
        private int followingCount;

        @SerializedName("followStatus")
        private int followStatus;

        public Body() {
        }
    }
}
