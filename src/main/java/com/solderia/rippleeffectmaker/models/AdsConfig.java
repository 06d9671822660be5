/*
 * Holds ad-placement settings that Gson parses from a "body" array, and offers lookups over them.
 * You can find the first entry by ad type, find the first entry or every entry whose page key
 * contains a page string, or collect the ad codes of entries served by admob. Each lookup handles
 * a missing list by returning null or an empty list. Ads holds one entry's fields and reads two
 * single digits out of its placement string.
 */
package com.solderia.rippleeffectmaker.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.util.AppUtils;

import java.util.ArrayList;

public class AdsConfig extends Base {

    @SerializedName("body")
    private ArrayList<Ads> adList;

    /**
     * Returns the first entry whose adType equals type, ignoring case, or null when nothing
     * matches or there is no list. type must not be null, because equalsIgnoreCase is called on
     * it, while an entry with a null adType simply fails to match.
     */
    public Ads findByAdType(String type) {

        if (adList != null) {

            for (Ads item : adList) {

                if (type.equalsIgnoreCase(item.getAdType())) return item;
            }
        }

        return null;
    }

    /**
     * Matches by substring, not equality: a page key of "home,detail" matches page "detail". Only
     * the first match in list order is returned, otherwise null.
     */
    public Ads findByPage(String page) {

        if (adList != null) {
            for (Ads item : adList) {
                String pageKey = item.getPage();
                if (pageKey != null && pageKey.contains(page)) return item;
            }
        }

        return null;
    }

    /**
     * Uses the same substring rule as findByPage but collects every match in list order, and
     * returns an empty list rather than null.
     */
    public ArrayList<Ads> getAdsByPage(String page) {

        ArrayList<Ads> list = new ArrayList<>();
        if (adList != null) {

            for (Ads item : adList) {

                String pageKey = item.getPage();
                if (pageKey != null && pageKey.contains(page)) list.add(item);
            }
        }

        return list;
    }

    public ArrayList<String> getAdMobAdCodes() {

        ArrayList<String> adCodes = new ArrayList<>();
        if (adList != null) {

            for (Ads ads : adList) {

                // The comparison starts from the literal, so an entry with a null adServer just
                // fails to match.
                if ("admob".equalsIgnoreCase(ads.getAdServer()))
                    adCodes.add(ads.adCode);
            }
        }

        return adCodes;
    }

    public static class Ads extends Base {

        @SerializedName("adType")
        private String adType;

        @SerializedName("adServer")
        private String adServer;

        @SerializedName("page")
        private String page;

        @SerializedName("placement")
        private String placement;

        @SerializedName("adCode")
        private String adCode;

        @SerializedName("timeGap")
        private int timeGap;

        @SerializedName("delay")
        private int delay;

        @SerializedName("width")
        private int width;

        @SerializedName("height")
        private int height;

        @SerializedName("adMobCode")
        private String adMobCode;

        public String getAdType() {
            return adType;
        }

        public String getAdServer() {
            return adServer;
        }

        public int getDelay() {
            return delay;
        }

        public String getPage() {
            return page;
        }

        public String getAdCode() {
            return adCode;
        }

        public String getAdMobCode() {
            return adMobCode;
        }

        public int getTimeGap() {
            return timeGap;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * Takes the first character of AppUtils.stripNonDigits(placement) and parses it; if that
         * call gives "25", the result is 2. A null or empty placement returns -1, and any
         * exception, such as substring on a result that is too short, is caught and also gives -1.
         */
        public int getFirstPlacementValue() {

            try {
                if (!TextUtils.isEmpty(placement))
                    return Integer.valueOf(
                            AppUtils.stripNonDigits(placement).substring(0, 1));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return -1;
        }

        /**
         * Reads the second character the same way, so a result of "25" gives 5. A result with only
         * one character makes substring(1, 2) throw, which is caught, and the method returns -1.
         */
        public int getSecondPlacementValue() {

            try {
                if (!TextUtils.isEmpty(placement))
                    return Integer.valueOf(
                            AppUtils.stripNonDigits(placement).substring(1, 2));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return -1;
        }
    }
}
