package com.android.volley;

/**
 * The app's own class (not part of Volley): kinds of downloadable store content. A pack's
 * primaryCategoryId from the server is the ordinal of its TYPE, so the order is fixed:
 * 0 sticker, 1 overlay, 2 frame.
 */
public class UrlTypes {

    public enum TYPE {
        sticker,
        overlay,
        frame
    }
}
