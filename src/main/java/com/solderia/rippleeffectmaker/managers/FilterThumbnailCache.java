/*
 * Serves filter thumbnails from a bitmap cache keyed by the filter type's name. A hit goes to the
 * callback at once, on the caller's thread. A miss starts a new thread that asks the callback to
 * build the bitmap, then posts to the main looper to store it and deliver it. initCache must run
 * before loadThumbnail, since the cache field is null until then.
 */
package com.solderia.rippleeffectmaker.managers;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FilterCreater;

public class FilterThumbnailCache {
  private LruCache<String, Bitmap> cache;
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  public void initCache() {
    cache = AppUtils.createBitmapCache(100);
  }

  public void loadThumbnail(Filters.Filter pFilter, ThumbnailCallback pCallback) {
    if (null != cache.get(pFilter.getType().name()))
      pCallback.onThumbnailReady(pFilter.getType(), cache.get(pFilter.getType().name()));
    else {
      final Thread icoThread = new Thread(new ThumbnailTask(pFilter.getType(), pCallback));
      icoThread.start();
    }
  }

  private class ThumbnailTask implements Runnable {
    private FilterCreater.FilterType filterType;
    private ThumbnailCallback callback;

    private ThumbnailTask(FilterCreater.FilterType pFilterType, ThumbnailCallback pCallback) {
      filterType = pFilterType;
      callback = pCallback;
    }

    @Override
    public void run() {
      // Built on the worker thread; if it returns null, nothing is cached and onThumbnailReady is
      // never called for this request.
      final Bitmap bitmap = callback.createThumbnail();
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          if (null != bitmap && null != cache) {
            cache.put(filterType.name(), bitmap);
            callback.onThumbnailReady(filterType, bitmap);
          }
        }
      });
    }
  }

  public interface ThumbnailCallback {
    void onThumbnailReady(FilterCreater.FilterType pFilterType, Bitmap pBitmap);
    Bitmap createThumbnail();
  }
}
