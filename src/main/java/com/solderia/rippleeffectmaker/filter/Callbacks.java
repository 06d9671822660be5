/*
 * Collects the listener interfaces and adapter classes that UI and loading code implement. In
 * FeedLoader, BitmapCallback and ResultCallback are called on the main thread with either a result
 * or a VolleyError, while ProgressListener.onPercent runs on the download thread.
 * ImageLoadListener gives every method an empty body, so an implementer overrides only the cases
 * it handles.
 */
package com.solderia.rippleeffectmaker.filter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.models.TextMetadata;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

/**
 *
 * Holds the callback interfaces.
 */

public class Callbacks {

    /**
     * FeedLoader.loadStickerImage calls exactly one of these on the main thread; onError receives
     * a VolleyError created without a cause.
     */
    public static interface BitmapCallback {
        public void onBitmap(Bitmap bitmap);
        public void onError(VolleyError error);
    }

    public static interface SimpleCallback {
        public void onDone();
    }

    public static interface FilterCallback {
        public void onFilter(Filters.Filter filter);
    }

    public static interface ProgressCallback {
        public void onProgress(int progress);
    }

    public static interface SelectionCallback {
        public void onSelect(int index);
    }

    public static interface IntCallback {
        void onInt(int value);
    }

    public static interface StringCallback {
        void onText(String text);
    }

    public static interface IntStringCallback {
        void onIntValue(int value);
        void onStringValue(String value);
    }

    public static interface ViewCallback {
        void onView(View view);
        void onEmpty();
    }

    public static interface NameCallback {
        void onName(String name);
    }

    public static interface EmptyCallback {
        void onTap();
    }

    public static interface ActionCallback {
        void onOk();
        void onCancel();
    }

    public static interface DoneCallback {
        void onComplete();
    }

    public static interface ValueCallback {
        void onValue(int val);
    }

    public static interface CountCallback {
        void onCount(int count);
    }

    public static interface IndexCallback {
        void onIndex(int index);
    }

    /**
     * Receives the slider kind from Enums.SliderType with a start value and a total.
     */
    public static interface SliderCallback {
        void onSliderChanged(Enums.SliderType type, int start, int total);
    }

    /**
     * A subclass picks the variant it needs, from a plain Uri up to a Uri with name and scale, or
     * a Bitmap with text metadata.
     */
    public static abstract class ImageLoadListener {
        public void onUri(Uri uri) {}
        public void onUriName(Uri uri, String name) {}
        public void onUriNameScale(Uri uri, String name, float scale) {}
        public void onUriNameFailed(Uri uri, String name) {}
        public void onBitmap(Bitmap bitmap) {}
        public void onBitmapWithMetadata(Bitmap bitmap, TextMetadata data) {}
        public void onUriSticker(Uri uri, Stickers sticker, int resource) {}
    }

    /**
     * Called by FeedLoader.loadFile and loadCachedFile with an absolute file path, or onError when
     * no path could be produced.
     */
    public static interface ResultCallback {
        public void onSuccess(String filePath);
        public void onError(VolleyError error);
    }

    /**
     * Only onPercent has to be implemented. In FeedLoader, downloadBitmap and downloadToFile pass a
     * percentage to it.
     */
    public static abstract class ProgressListener {
        public abstract void onPercent(int percent);
        public void onStart() {};
        public void onFinish() {};
    }

    /**
     * Lets an adapter hand item view types, holder creation and binding to the implementer.
     */
    public static interface AdapterCallback {
        int getItemType(int position);
        RecyclerView.ViewHolder createViewHolder(ViewGroup container, int type);
        void bindViewHolder(int position, RecyclerView.ViewHolder holder);
    }
}
