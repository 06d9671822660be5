/*
 * Holds a user's purchase state from Gson: string attribute flags, registered devices, store
 * purchase strings and subscriptions. The flag getters compare against the exact string "Y". The
 * subscription getters look only at the first entry in the list and return 0 or false when the
 * list is absent or empty.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PurchaseDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("attributes")
    private Attributes attributes;

    @SerializedName("devices")
    private ArrayList<Device> devices;

    @SerializedName("storePurchases")
    private ArrayList<String> storePurchases;

    @SerializedName("subscriptions")
    private ArrayList<Subscriptions> subscriptions;

    /**
     * A lowercase "y", a null value or missing attributes all read as false.
     */
    public boolean isAdsFree() {
        return attributes != null && "Y".equals(attributes.adsFree);
    }

    public boolean isPro() {
        return attributes != null && "Y".equals(attributes.pro);
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public ArrayList<String> getStorePurchases() {
        return storePurchases;
    }

    /**
     * With subscriptions [ {expiryDate 500}, {expiryDate 900} ] this returns 500; later entries
     * are never read.
     */
    public long getExpiryDate() {
        if (subscriptions != null && subscriptions.size() > 0) {
            return subscriptions.get(0).expiryDate;
        }
        return 0;
    }

    public boolean isLifeTime() {
        if (subscriptions != null && subscriptions.size() > 0) {
            return (subscriptions.get(0).lifeTime == 1);
        }
        return false;
    }


    /**
     * Read-only view of one device entry; its fields have no setters here.
     */
    public static class Device implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("deviceId")
        String deviceId;

        @SerializedName("model")
        String model;

        @SerializedName("os")
        String os;

        @SerializedName("platform")
        String platform;

        public String getDeviceId() {
            return deviceId;
        }

        public String getModel() {
            return model;
        }

        public String getOs() {
            return os;
        }

        public String getPlatform() {
            return platform;
        }
    }

    public static class Subscriptions implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("expiryDate")
        long expiryDate;

        @SerializedName("lifeTime")
        int lifeTime;
    }

    /**
     * Flag values are read as strings from the upper-case JSON keys ADS_FREE and PRO, not as
     * booleans.
     */
    public static class Attributes implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("ADS_FREE")
        String adsFree;

        @SerializedName("PRO")
        String pro;

    }
}
