/* Stand-in for Google Analytics' HitBuilders (see a_2). */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** HitBuilders */
public class b {

    /** HitBuilder */
    public static class c<T extends c> {
        protected final Map<String, String> map = new HashMap<String, String>();

        protected T set(String key, String value) {
            if (value != null) {
                map.put(key, value);
            }
            return (T) this;
        }

        /** setCustomDimension */
        public T a(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<String, String>(map);
        }
    }

    /** AppViewBuilder */
    public static class a extends c<a> {
        public a() {
            set("&t", "screenview");
        }
    }

    /** EventBuilder */
    public static class b_2 extends c<b_2> {
        public b_2() {
            set("&t", "event");
        }

        /** setCategory */
        public b_2 a(String category) {
            return set("&ec", category);
        }

        /** setAction */
        public b_2 b(String action) {
            return set("&ea", action);
        }

        /** setLabel */
        public b_2 c(String label) {
            return set("&el", label);
        }
    }

    /** ScreenViewBuilder */
    public static class d extends c<d> {
        public d() {
            set("&t", "screenview");
        }

        /** setCampaignParamsFromUrl */
        public d d(String utmParams) {
            return set("&cc", utmParams);
        }
    }
}
