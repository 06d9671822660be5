/*
 * Parses a "hits" array of Video entries, each with a picture id and a nested videos object whose
 * tiny entry carries a url. A video's thumbnail address is built from its picture id rather than
 * read from JSON.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Videos extends BusinessObject {

    @SerializedName("hits")
    private ArrayList<Video> hits;

    public static class Tag implements Serializable {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class VideoTag implements Serializable {

        @SerializedName("tiny")
        private Tag tiny;
    }

    public static class Video extends BusinessObject {

        @SerializedName("picture_id")
        private String pictureId;

        @SerializedName("videos")
        private VideoTag videos;

        public String getPictureId() {
            return pictureId;
        }

        /**
         * Concatenates a fixed image host, the picture id and a fixed 295x166 size suffix; a null
         * pictureId is inserted as the text "null".
         */
        @Override
        public String getThumbnailUrl() {
            return "https://i.vimeocdn.com/video/" + pictureId + "_295x166.jpg" ;
        }

        /**
         * Needs a parsed videos object; its tiny Tag may still be null.
         */
        public Tag getTinyTag() {
            return videos.tiny;
        }
    }

    @Override
    public ArrayList<Video> getResults() {
        return hits;
    }
}
