/*
 * Wraps one count under "body.count"; getCount returns 0 when the body is absent.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotifCount extends Base {

    @SerializedName("body")
    private Body body;

    public int getCount() {

        return body != null ? body.count : 0;
    }

    public static class Body implements Serializable {

        @SerializedName("count")
        private int count;
    }
}
