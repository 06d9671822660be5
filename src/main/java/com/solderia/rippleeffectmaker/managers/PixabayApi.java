/*
 * Builds Pixabay API request URLs for trending or searched images and videos. Each URL goes to
 * FeedLoader in a FeedParams that names the model class for the response and turns caching on.
 * Image responses parse into Categories and video responses into Videos. Results and failures
 * reach the caller only through the given Volley listeners.
 */
package com.solderia.rippleeffectmaker.managers;

import android.net.Uri;

import com.android.volley.Response;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.models.Categories;
import com.solderia.rippleeffectmaker.models.Videos;

public class PixabayApi {

    private static PixabayApi instance;

    public static PixabayApi getInstance() {
        if (instance == null) {
            instance = new PixabayApi();
        }
        return instance;
    }

    public void loadTrendingImages(Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        // Requests the first page of 100 popular, trending photos with safe search on.
        final String url = "https://pixabay.com/api/?key=YOUR_PIXABAY_IMAGE_API_KEY&image_type=photo&order=popular&response_group=high_resolution&trending=true&page=1&per_page=100&safesearch=true";

        final FeedParams params = new FeedParams(url
                , Categories.class
                , listener
                , errorListener);

        // Caching is requested for each call, and what gets cached is left to FeedLoader.
        params.setUseCache(true);

        FeedLoader.getInstance().load(params);
    }

    public void searchImages(String query, int page, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        // The query is encoded with Uri.encode before substitution, so "red car" becomes red%20car
        // and characters such as & cannot end the parameter. page selects which block of 100
        // results comes back.
        final String url = "https://pixabay.com/api/?key=YOUR_PIXABAY_IMAGE_API_KEY&order=popular&image_type=photo&response_group=high_resolution&q=<category>&page=<page>&per_page=100&safesearch=true"
                .replace("<category>", Uri.encode(query))
                .replace("<page>", String.valueOf(page));

        final FeedParams params = new FeedParams(url
                , Categories.class
                , listener
                , errorListener);

        params.setUseCache(true);

        FeedLoader.getInstance().load(params);
    }

    public void loadTrendingVideos(Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        // Same request pattern as the images, but against the videos endpoint and parsed into
        // Videos.
        final String url = "https://pixabay.com/api/videos/?key=YOUR_PIXABAY_VIDEO_API_KEY&order=popular&trending=true&page=1&per_page=100";

        final FeedParams params = new FeedParams(url
                , Videos.class
                , listener
                , errorListener);

        params.setUseCache(true);

        FeedLoader.getInstance().load(params);
    }

    public void searchVideos(String query, int page, Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        // Same substitution as in searchImages, applied to the videos endpoint.
        final String url = "https://pixabay.com/api/videos/?key=YOUR_PIXABAY_VIDEO_API_KEY&order=popular&q=<category>&page=<page>&per_page=100"
                .replace("<category>", Uri.encode(query))
                .replace("<page>", String.valueOf(page));

        final FeedParams params = new FeedParams(url
                , Videos.class
                , listener
                , errorListener);

        params.setUseCache(true);

        FeedLoader.getInstance().load(params);
    }
}
