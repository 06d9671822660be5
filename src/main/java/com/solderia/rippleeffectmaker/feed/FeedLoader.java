/*
 * Fetches feed data, sticker bitmaps and media files through one shared instance. Both load
 * overloads turn a FeedParams into a Volley request, copy its cache, priority, parse and auth
 * settings onto it and add it to the application's request queue. A cancelled FeedParams instead
 * reads the queue's cache entry for its URL and parses it with Gson. Sticker images and files are
 * fetched on a new single-thread executor per call and streamed in 1 KB chunks with percentage
 * updates. Their result is posted to the main looper for the callback.
 */
package com.solderia.rippleeffectmaker.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.ParseError;
import com.android.volley.UrlTypes;
import com.android.volley.VolleyError;
import com.android.volley.Cache;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.network.JsonFeedRequest;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.view.stickers.StickerCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.lang.reflect.Modifier;

/**
 *
 * Loads feeds, images and files over the network.
 */

public class FeedLoader {

    /**
     * Created lazily by getInstance on first use; later calls return the same object.
     */
    private static FeedLoader instance;

    public static FeedLoader getInstance() {
        if (instance == null) {
            instance = new FeedLoader();
        }
        return instance;
    }

    /**
     * Network path for GET-style feeds: the FeedParams settings are copied onto a FeedRequest
     * before it is queued. setAuthToken runs before setHeaders because setHeaders only adds the
     * auth header when a token is already stored.
     */
    public void load(FeedParams params) {
        if (!params.isCancelled()) {
            FeedRequest request = new FeedRequest(params.getRetryCount(), params.getUrl(), params.getResponseClass(), params.successListener, params.errorListener);
            request.setShouldCache(params.isUseCache());
            request.setCacheEnabled(params.isSilent());
            request.setCacheMinutes(params.getCacheMinutes());
            request.setRequestTag(params.getTag());
            request.setForceRefresh(params.isForceRefresh());
            request.setTag(params.getCacheKey());
            request.setPriority(params.getPriority());
            request.setRequestTag(params.getReferer());
            request.setParseType(params.getParseType());
            request.setAuthToken(params.getPageToken());
            request.setHeaders(ApiRequestUtils.buildRequestParams());
            BaseApplication app = BaseApplication.getInstance();
            // The stale entry is removed before the request is queued, so the queue cannot answer
            // from it; the key is the URL, the same key loadFromCache reads.
            if (request.isForceRefresh()) {
                app.getRequestQueue().getCache().remove(request.getCacheKey());
            }
            app.addToRequestQueue(request);
        } else {
            loadFromCache(params);
        }
    }

    /**
     * Reads the Volley cache entry stored under the request URL, decodes its bytes as UTF-8 and
     * maps them to the response class. A String or null response class skips parsing, and a Gson
     * failure reaches the error listener as a ParseError.
     */
    public void loadFromCache(FeedParams params) {
        Cache.Entry cacheEntry = BaseApplication.getInstance().getRequestQueue().getCache().get(params.getUrl());
        if (cacheEntry != null) {
            try {
                String data = new String(cacheEntry.data, "UTF-8");
                try {
                    if (params.getResponseClass() != null && params.getResponseClass() != String.class) {
                        // Static and protected fields are left out, the same modifiers FeedRequest
                        // excludes, though without its list adapter factory.
                        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED).create();

                        Object object = gson.fromJson(data, params.getResponseClass());

                        params.successListener.onResponse(object);
                    }
                } catch (Exception e1) {
                    params.errorListener.onErrorResponse(new ParseError(e1));
                }
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
        params.successListener.onResponse(null);
    }
    
    /**
     * Sends parameters as the body of a JsonFeedRequest. Fewer settings are copied than in
     * load(FeedParams): cache minutes, force refresh and the request tags are not set here. A
     * cancelled FeedParams also falls back to loadFromCache.
     */
    public void load(FeedParams params, String parameters) {
        if (!params.isCancelled()) {
            JsonFeedRequest request = new JsonFeedRequest(params.getRetryCount(), params.getUrl(), params.getResponseClass(), params.successListener,
                    params.errorListener);
            request.setBody(parameters);
            request.setShouldCache(params.isUseCache());
            request.setTag(params.getCacheKey());
            request.setPriority(params.getPriority());
            request.setParseType(params.getParseType());
            request.setAuthToken(params.getPageToken());
            request.setHeaders(ApiRequestUtils.buildRequestParams());

            BaseApplication ba = BaseApplication.getInstance();
            ba.addToRequestQueue(request);
        } else {
            loadFromCache(params);
        }
    }

    /**
     * Looks the sticker up in StickerCache by URL and type. A hit is decoded from the cached
     * bytes; a miss is downloaded at full size, since reqWidth 0 skips sampling, and stored back
     * in the cache. The finally block posts the outcome to the main thread whether or not a step
     * threw.
     */
    public void loadStickerImage(final String url, UrlTypes.TYPE type, final Callbacks.BitmapCallback callback, final Callbacks.ProgressListener listener) {
        ExecutorFactory.createSingleThreadExecutor().submit(new Runnable() {

            // Kept on the task so the main-thread runnable posted in finally can read the result.
            private Bitmap bitmap;

            @Override
            public void run() {
                try {
                    Cache.Entry cacheEntry = StickerCache.getInstance().get(url, type);
                    if (cacheEntry != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        InputStream imageStream = new ByteArrayInputStream(cacheEntry.data);
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                        if(bitmap != null){
                            bitmap = recompressBitmap(bitmap);
                        }
                    } else {
                        // ProgressListener.onPercent is called from this worker thread, not the
                        // main thread.
                        bitmap = downloadBitmap(url, 0, 0, listener);
                        if (bitmap != null) {
                            StickerCache.getInstance().put(type, url, bitmap);
                        }
                    }
                } catch (Exception e) {
                    // Failures are reported through the callback below
                } finally {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap != null) {
                                callback.onBitmap(bitmap);
                            } else {
                                callback.onError(new VolleyError());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the whole response into memory, then decodes it. With reqWidth above 0 the bytes are
     * decoded twice: first for bounds only, then with the sample size from calculateSampleSize.
     * Returns null when the status is above 300 or when any step throws; the input stream is
     * closed in finally either way.
     */
    public Bitmap downloadBitmap(String url, int reqWidth, int reqHeight, Callbacks.ProgressListener listener) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            URL realUrl = new URL(url);
            URLConnection connection = realUrl.openConnection();
            // Read timeout of 10,000 ms; a stalled read throws and the method returns null.
            connection.setReadTimeout(10000);
            connection.connect();
            // A status above 300, such as 404, returns null before the body is read; 300 itself is
            // still read.
            if (((HttpURLConnection) connection).getResponseCode() > 300) {
                return null;
            }
            inputStream = connection.getInputStream();

            //read the image data
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int totalBuffer = 0;
            // Content length from the header; an unknown length of -1 stops progress reporting
            // through the fileSize > 0 check below.
            int fileSize = connection.getContentLength() + totalBuffer;
            int denom = (fileSize >= 1024 * 1024) ? 1024 * 1024 : 1024;

            float rounding = 100.0f,
                    percent = Math.round(((float)fileSize/(float)denom)*rounding);

            int totalWritten = 0, bytesWritten;

            while ((bytesWritten = inputStream.read(buffer)) > -1) {
                output.write(buffer, 0, bytesWritten);

                totalWritten += bytesWritten;
                // Percent of bytes read so far, computed in long; for example 3,072 of 10,240
                // bytes gives 30.
                int realPercent = (int) (totalWritten * 100L / (fileSize));

                if (listener != null && fileSize > 0) {
                    listener.onPercent(realPercent);
                }
            }

            //decode the downloaded bytes
            output.flush();

            BitmapFactory.Options options = new BitmapFactory.Options();
            if (reqWidth > 0) {
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so
                // calculateSampleSize can use them.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, options);
                options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
            }

            // Decoded from a fresh stream over the same bytes, because the bounds pass used up the
            // first one.
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, options);
            bitmap = recompressBitmap(bitmap);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Encodes the bitmap and decodes a new Bitmap from the bytes: PNG when it has an alpha channel
     * so transparency survives, JPEG at quality 100 otherwise. PNG is lossless, so its quality
     * argument of 0 has no effect.
     */
    private Bitmap recompressBitmap(Bitmap bitmap) {
        //TODO: why do we need to recompress?
        ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
        if (bitmap.hasAlpha()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, streamOut);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamOut);
        }

        return BitmapFactory.decodeStream(new ByteArrayInputStream(streamOut.toByteArray()), null, null);
    }

    /**
     * Picks the smaller of the height and width ratios, each rounded to the nearest whole number,
     * and returns 1 when the image already fits both bounds. Example: height 2000 and width 1000
     * against 500 by 500 give round(4.0) = 4 and round(2.0) = 2, so 2, which halves each side.
     */
    public int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            sampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }
        return sampleSize;
    }

    /**
     * Reuses the video file MediaStorageManager already has for this name; otherwise downloads
     * into the file it names. The main-thread callback gets onSuccess with the path, or onError
     * when the path stays empty.
     */
    public void loadFile(final String url, final String fileName, final Callbacks.ResultCallback callback, final Callbacks.ProgressListener listener) {
        ExecutorFactory.createSingleThreadExecutor().submit(new Runnable() {

            private String path;

            @Override
            public void run() {
                path = MediaStorageManager.getInstance().getVideoPath(fileName);
                if (TextUtils.isEmpty(path)) {
                    File file = MediaStorageManager.getInstance().getVideoFile(fileName);
                    path = downloadToFile(url, file, listener);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(path)) {
                            callback.onSuccess(path);
                        } else {
                            callback.onError(new VolleyError());
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as loadFile for overlay files identified by key and fileName, but the download
     * goes to the temporary variant (third argument true) and is renamed to the final file only
     * after downloadToFile returns a path, so a failed download is not renamed.
     */
    public void loadCachedFile(final String url, final String fileName, final String key, final Callbacks.ResultCallback callback, final Callbacks.ProgressListener listener) {
        ExecutorFactory.createSingleThreadExecutor().submit(new Runnable() {

            private String path;

            @Override
            public void run() {
                path = MediaStorageManager.getInstance().getOverlayPath(key, fileName);
                if (TextUtils.isEmpty(path)) {
                    // Save as download file until it is complete
                    File file = MediaStorageManager.getInstance().getOverlayFile(key, fileName, true);
                    path = downloadToFile(url, file, listener);
                    if (!TextUtils.isEmpty(path)) {
                        File newFile = MediaStorageManager.getInstance().getOverlayFile(key, fileName, false);
                        file.renameTo(newFile);
                        // The reported path is the final file's, not the temporary one returned by
                        // downloadToFile.
                        path = newFile.getAbsolutePath();
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(path)) {
                            callback.onSuccess(path);
                        } else {
                            callback.onError(new VolleyError());
                        }
                    }
                });
            }
        });
    }


    /**
     * Streams the response to the file in 1 KB chunks and returns its absolute path, or null when
     * the status is above 300 or any step throws. Progress is reported only when the whole-number
     * percentage rises, so a 10,240-byte body read in full 1 KB chunks reports 10, 20 and so on to
     * 100; with an unknown length of -1 the percentage is negative and nothing is reported. Both
     * streams are closed in finally.
     */
    public String downloadToFile(String url, File file, Callbacks.ProgressListener listener) {
        String path = null;
        InputStream inputStream = null;
        FileOutputStream output = null;
        try {
            URL realUrl = new URL(url);
            URLConnection connection = realUrl.openConnection();
            connection.setReadTimeout(10000);
            connection.connect();
            if (((HttpURLConnection) connection).getResponseCode() > 300) {
                return null;
            }

            inputStream = connection.getInputStream();

            //read the file data
            output = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int bytesWritten;

            int currentWritten = 0;
            int fileSize = connection.getContentLength();
            int totalSize = currentWritten + fileSize;

            float lastProgress = 0;
            float percent = 0, rounding = 100, kb = 1024;
            percent = Math.round((fileSize / kb) * rounding);

            while ((bytesWritten = inputStream.read(buffer)) > -1) {
                output.write(buffer, 0, bytesWritten);

                currentWritten += bytesWritten;
                int realPercent = (int) (currentWritten * 100L / (totalSize));
                float diff = realPercent - lastProgress;
                if (diff > 0) {
                    lastProgress = realPercent;

                    if (listener != null) {
                        listener.onPercent(realPercent);
                    }
                }
            }

            //finish writing the file
            output.flush();
            // Set only after the loop and flush finish, so an exception mid-download leaves the
            // method returning null.
            path = file.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }
}
