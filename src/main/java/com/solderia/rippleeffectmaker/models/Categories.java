/*
 * Wraps a "hits" array of Category items, which getResults returns as parsed, possibly null. Each
 * Category exposes its webformatURL as the thumbnail, along with its large image URL and preview
 * size.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Categories extends BusinessObject {

    @SerializedName("hits")
    private ArrayList<Category> hits;

    @Override
    public ArrayList<Category> getResults() {
        return hits;
    }

    public static class Category extends BusinessObject {

        @SerializedName("previewHeight")
        private int previewHeight;

        @SerializedName("previewWidth")
        private int previewWidth;

        @SerializedName("webformatURL")
        private String webformatUrl;

        @SerializedName("largeImageURL")
        private String largeImageUrl;

        public String getLargeImageUrl() {
            return largeImageUrl;
        }

        @Override
        public String getThumbnailUrl() {
            return webformatUrl;
        }

        /**
         * Falls back to 1 when the width is missing or not positive, so a caller dividing by it
         * never divides by zero; a previewWidth of 0 gives 1.
         */
        public int getPreviewWidth() {
            return previewWidth > 0 ? previewWidth : 1;
        }

        /**
         * Uses the same fallback as the width: any value of 0 or below becomes 1.
         */
        public int getPreviewHeight() {
            return previewHeight > 0 ? previewHeight : 1;
        }
    }
}
