/*
 * Holds a user's session as parsed under "body": the user profile, an access and refresh token
 * pair, device subscription, purchase details and notification preferences. Most getters and
 * setters reach straight through body into user, token or purchaseDetails without null checks, so
 * they need a fully parsed body; isDeviceSubscribed and isNotifEnabled accept a missing body. Two
 * local times, lastRefreshTime and lastFetchTime, live outside body. setToken and setUser replace
 * whole nested objects, while the other setters change single fields in place.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.constants.Constants;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfo extends Base {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private UserDetails body;

    /**
     * No SerializedName, so Gson maps these by their field names; they stay 0 until set.
     */
    private long lastRefreshTime;
    private long lastFetchTime;

    public UserDetails getUserDetails() {
        return body;
    }

    public String getSystemRefKey() {
        return body.user.systemRefKey;
    }

    public String getUsername() {
        return body.user.username;
    }

    public User getUser() {
        return body.user;
    }

    public String getName() {
        return body.user.name;
    }

    public String getAccessToken() {
        return body.token.accessToken;
    }

    public String getRefreshToken() {
        return body.token.refreshToken;
    }

    public long getIssuedTime() {
        return body.token.issuedTime;
    }

    public long getExpiry() {
        return body.token.expiry;
    }

    public boolean isNewProfile() {
        return body.isNewProfile == 1;
    }

    public String getGender() {
        return body.user.gender;
    }

    public String getMobileNumber() {
        return body.user.mobileNumber;
    }

    public String getDob() {
        return body.user.dob;
    }

    public String getEmail() {
        return body.user.email;
    }

    public String getProfilePicUrl() {
        return body.user.profilePicUrl;
    }

    /**
     * Replaces the whole Token, for example with RefreshToken.getToken(), so the access token,
     * refresh token, issued time and expiry all change together.
     */
    public void setToken(Token token) {
        body.setToken(token);
    }

    public void setProfilePicUrl(String profilePicUrl) {
        body.user.profilePicUrl = profilePicUrl;
    }

    public void setUser(User user) {
        body.setUser(user);
    }

    public void setPurchaseDetails(PurchaseDetails purchaseDetails) {
        body.setPurchaseDetails(purchaseDetails);
    }

    public void setDeviceSubscribed(int deviceSubscribed) {
        body.deviceSubscribed = deviceSubscribed;
    }

    /**
     * Accepts a missing body: no body reads as not subscribed, and only the value 1 counts.
     */
    public boolean isDeviceSubscribed() {
        return (body != null && body.deviceSubscribed == 1);
    }

    public void setDirSyncTime(long dirSyncTime) {
        body.user.dirSyncTime = dirSyncTime;
    }

    /**
     * Needs both body and purchaseDetails; getSubscriptionExpiryDate and isLifetimeSubscription
     * have the same need and read the first subscription through PurchaseDetails.
     */
    public ArrayList<PurchaseDetails.Device> getDevices() {
        return body.purchaseDetails.getDevices();
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public long getLastFetchTime() {
        return lastFetchTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public void setLastFetchTime(long lastFetchTime) {
        this.lastFetchTime = lastFetchTime;
    }

    public void setFbSyncTime(long fbSyncTime) {
        body.user.fbSyncTime = fbSyncTime;
    }

    public void setUpdatedTime(long updatedTime) {
        body.user.setUpdatedTime(updatedTime);
    }

    public long getUpdatedTime() {
        return body.user.getUpdatedTime();
    }

    public long getSubscriptionExpiryDate() {
        return body.purchaseDetails.getExpiryDate();
    }

    public static class UserDetails implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("user")
        User user;

        @SerializedName("token")
        Token token;

        @SerializedName("deviceSubscribed")
        int deviceSubscribed;

        @SerializedName("purchaseDetails")
        public PurchaseDetails purchaseDetails;

        @SerializedName("userPreferences")
        public UserPreferences userPreferences;

        public void setToken(Token token) {
            this.token = token;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public void setPurchaseDetails(PurchaseDetails purchaseDetails) {
            this.purchaseDetails = purchaseDetails;
        }

        /**
         * Read by isNewProfile, which treats only 1 as a new profile.
         */
        @SerializedName("isNewProfile")
        int isNewProfile;
    }

    public Token getToken() {
        return body.token;
    }

    /**
     * RefreshToken parses its body straight into this type, so both responses carry the same token
     * fields.
     */
    public static class Token extends Base {
        @SerializedName("accessToken")
        String accessToken;

        @SerializedName("refreshToken")
        String refreshToken;

        @SerializedName("issuedTime")
        long issuedTime;

        @SerializedName("expiry")
        long expiry;
        private static final long serialVersionUID = 1L;
    }

    /**
     * Defaults to enabled: with no body, no stored preferences, or a type other than LIKE, FOLLOW
     * and GENERIC this returns true; otherwise only a stored 1 counts.
     */
    public boolean isNotifEnabled(Constants.NotifType notifType) {
        if (body != null && body.userPreferences != null) {
            if (notifType == Constants.NotifType.LIKE) {
                return (body.userPreferences.like == 1);
            } else if (notifType == Constants.NotifType.FOLLOW) {
                return (body.userPreferences.follow == 1);
            } else if (notifType == Constants.NotifType.GENERIC) {
                return (body.userPreferences.generic == 1);
            }
        }
        return true;
    }

    public void setNotifEnabled(Constants.NotifType notifType, int enabled) {
        // Needs a parsed body. Missing preferences are first created with every type on, matching
        // isNotifEnabled's default, so changing one type leaves the others enabled; for example,
        // setting FOLLOW to 0 leaves LIKE 1, FOLLOW 0 and GENERIC 1.
        if (body.userPreferences == null) {
            body.userPreferences = new UserPreferences();
            body.userPreferences.like = 1;
            body.userPreferences.follow = 1;
            body.userPreferences.generic = 1;
        }
        if (notifType == Constants.NotifType.LIKE) {
            body.userPreferences.like = enabled;
        } else if (notifType == Constants.NotifType.FOLLOW) {
            body.userPreferences.follow = enabled;
        } else if (notifType == Constants.NotifType.GENERIC) {
            body.userPreferences.generic = enabled;
        }
    }

    public boolean isLifetimeSubscription() {
        return body.purchaseDetails.isLifeTime();
    }

    /**
     * Stores each notification type as an int under an upper-case JSON key; isNotifEnabled treats
     * 1 as on.
     */
    public static class UserPreferences implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("LIKE")
        int like;

        @SerializedName("FOLLOW")
        int follow;

        @SerializedName("GENERIC")
        int generic;
    }
}
