/*
 * Serializable profile of one user as sent in JSON: identity, contact details, picture, follow and
 * subscription state, sync times and linked-account flags. Integer flags such as subscribed,
 * facebookType and googleType count as true only at the exact value 1. The display helpers prefer
 * name and fall back to an empty string or the username, and the thumbnail address is derived from
 * the profile picture address by path substitution. getLocalUserId asks FollowManager by
 * systemRefKey, while getFollowStatusValue returns the parsed followStatus field.
 */
package com.solderia.rippleeffectmaker.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.login.FollowManager;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 1L;
    @SerializedName("systemRefKey")
    String systemRefKey;

    @SerializedName("username")
    String username;

    @SerializedName("name")
    String name;

    @SerializedName("gender")
    String gender;

    @SerializedName("email")
    String email;

    @SerializedName("profilePicUrl")
    String profilePicUrl;

    @SerializedName("subscribed")
    int subscribed;

    @SerializedName("followStatus")
    int followStatus;

    @SerializedName("dob")
    String dob;

    @SerializedName("mobileNumber")
    String mobileNumber;

    /**
     * Of the three times updatedTime, dirSyncTime and fbSyncTime, only updatedTime has a getter
     * here; the other two are written through UserInfo's setters.
     */
    @SerializedName("updatedTime")
    long updatedTime;

    @SerializedName("dirSyncTime")
    long dirSyncTime;

    @SerializedName("fbSyncTime")
    long fbSyncTime;

    @SerializedName("facebookType")
    int facebookType;

    @SerializedName("accountKitEmailType")
    int accountKitEmailType;

    @SerializedName("accountKitMobileType")
    int accountKitMobileType;

    @SerializedName("googleType")
    int googleType;

    @SerializedName("timestamp")
    long timestamp;

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setSystemRefKey(String systemRefKey) {
        this.systemRefKey = systemRefKey;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setFollowStatus(int followStatus) {
        this.followStatus = followStatus;
    }

    public String getSystemRefKey() {
        return systemRefKey;
    }

    public String getUsername() {
        return username;
    }

    /**
     * A null or empty name gives "" and never null.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return "";
    }

    /**
     * Falls back to username, which may itself be null.
     */
    public String getNameOrUsername() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return username;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    /**
     * Replaces every "/original/" segment with "/thumbnail/", so ".../original/p.jpg" becomes
     * ".../thumbnail/p.jpg"; null or empty input is returned unchanged.
     */
    public String getThumbnailUrl() {
        if (!TextUtils.isEmpty(profilePicUrl)) {
            return profilePicUrl.replace("/original/", "/thumbnail/");
        }
        return profilePicUrl;
    }

    public boolean isSubscribed() {
        return subscribed == 1;
    }

    /**
     * Unlike getFollowStatusValue, this ignores the parsed followStatus and asks FollowManager for
     * the status stored under systemRefKey.
     */
    public int getLocalUserId() {
        return FollowManager.getInstance().getFollowStatus(systemRefKey);
    }

    public String getDob() {
        return dob;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public boolean isFacebookLinked() {
        return facebookType == 1;
    }
    public boolean isAccountKitEmailLinked() {
        return accountKitEmailType == 1;
    }

    public boolean isAccountKitMobileLinked() {
        return accountKitMobileType == 1;
    }

    public int getFollowStatusValue() {
        return followStatus;
    }


    public boolean isGoogleLinked() {
        return googleType == 1;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
