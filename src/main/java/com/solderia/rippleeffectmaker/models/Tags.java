/*
 * Parses a "body" array of Tag entries, each with an id, names, a picture and a post count. Tags
 * compare by id without regard to case, and hashCode folds case the same way, so tags behave
 * consistently as set or map keys. getLocalUserId looks up the tag's systemRefKey in FollowManager
 * instead of reading any field.
 */
package com.solderia.rippleeffectmaker.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.login.FollowManager;

import java.util.ArrayList;

public class Tags extends Base {
    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private ArrayList<Tag> tags;


    @Override
    public ArrayList<Tag> getItems() {
        return tags;
    }

    public static class Tag extends Base {
        @SerializedName("systemRefKey")
        String systemRefKey;

        @SerializedName("username")
        String username;

        @SerializedName("name")
        String name;

        @SerializedName("profilePicUrl")
        String profilePicUrl;

        @SerializedName("id")
        private String id;

        @SerializedName("entityType")
        private String entityType;

        @SerializedName("numPosts")
        private String numPosts;

        @Override
        public String getPreviewUrl() {
            return id;
        }

        public String getEntityType() {
            return entityType;
        }

        public String getNumPosts() {
            return numPosts;
        }

        /**
         * Compares this id with the other tag's getPreviewUrl, which returns its id, ignoring
         * case; objects that are not Tags are never equal.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Tag)) {
                return false;
            }
            Tag tag = (Tag) o;
            return id.equalsIgnoreCase(tag.getPreviewUrl());
        }

        @Override
        public int hashCode() {
            if (id == null) {
                return 0;
            }
            // Each char is mapped through upper case and then lower case, matching
            // equalsIgnoreCase: "Ab" and "aB" both become 'a','b', giving 31*97+98 = 3105.
            int h = 0;
            for (int i = 0; i < id.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
            }
            return h;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }

        public String getName() {
            return name;
        }

        /**
         * Prefers a non-empty systemRefKey, otherwise the raw id.
         */
        public String getDisplayId() {
            if (!TextUtils.isEmpty(systemRefKey)) {
                return systemRefKey;
            }
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getDisplayName() {
            return name;
        }

        public int getLocalUserId() {
            return FollowManager.getInstance().getFollowStatus(systemRefKey);
        }

    }
}
