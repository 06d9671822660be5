/*
 * Notifications response whose body holds the notification list and a lastSeenTime. getItems
 * narrows Base's return type to ArrayList<Notification> and returns null without a body, and
 * getLastSeenTime returns 0 then.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationList extends Base {

    @SerializedName("body")
    private Body body;

    public long getLastSeenTime() {

        return body != null ? body.lastSeenTime : 0;
    }

    @Override
    public ArrayList<Notification> getItems() {

        return body != null ? body.notifications : null;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("notifications")
        private ArrayList<Notification> notifications;

        @SerializedName("lastSeenTime")
        private long lastSeenTime;
    }
}
