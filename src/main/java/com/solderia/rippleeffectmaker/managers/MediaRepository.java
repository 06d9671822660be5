/*
 * Queries the device MediaStore for local videos and images and returns them as file: URIs, newest
 * first. It also keeps one selected Uri on its single shared instance. getInstance creates that
 * instance on first use, so a Uri set by one caller is what any later caller of getSelectedUri
 * receives.
 */
package com.solderia.rippleeffectmaker.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MediaRepository {

    private static MediaRepository instance;

    private MediaRepository() {
    }

    public static MediaRepository getInstance() {
        if (instance == null) {
            instance = new MediaRepository();
        }
        return instance;
    }

    public List<Uri> getVideoUris(Context context) {
        List<Uri> uris = new ArrayList<>();
        String order = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        final Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME };
        // Only MP4 videos longer than 2000 ms are returned, since MediaStore durations are in
        // milliseconds. The ? placeholders are filled from selectionArgs in order.
        final String selection = MediaStore.Video.Media.DURATION + ">?"
                + " AND " + MediaStore.Video.Media.MIME_TYPE + "=?";
        final String[] selectionArgs = new String[] { "2000", "video/mp4" };

        final Cursor cursor = context.getContentResolver()
                .query(collection, projection, selection, selectionArgs, order);

        // A null cursor leaves the list empty instead of failing.
        if (cursor != null) {
            int videoDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(videoDataIndex);
                    if (!TextUtils.isEmpty(path)) {
                        // Rows with an empty path are skipped, and each path becomes a file: URI,
                        // e.g. /sdcard/a.mp4 becomes file:/sdcard/a.mp4.
                        uris.add(Uri.parse("file:" + path));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return uris;
    }

    public List<Uri> getImageUris(Context context) {
        final List<Uri> uris = new ArrayList<>();
        // A row matches when its MIME type is either JPEG or PNG; each placeholder takes one of
        // the two types.
        final String selection = MediaStore.Images.Media.MIME_TYPE + "=? OR " + MediaStore.Images.Media.MIME_TYPE + "=?";
        final String[] selectionArgs = new String[] { "image/jpeg", "image/png" };

        final Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
        final String order = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        final Cursor cursor = context.getContentResolver()
                .query(collection, projection, selection, selectionArgs, order);

        if (cursor != null) {
            int imageDataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            if (cursor.moveToFirst()) {
                do {
                    String path = cursor.getString(imageDataIndex);
                    if (!TextUtils.isEmpty(path)) {
                        Uri uri = Uri.parse("file:" + path);

                        // This second check drops rows whose path parses into a URI with an empty
                        // path.
                        if (!TextUtils.isEmpty(uri.getPath())) {
                            uris.add(uri);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return uris;
    }

    /**
     * Lives on the shared instance, so it stays set for as long as the process runs and is null
     * until setSelectedUri is called.
     */
    private Uri selectedUri;

    public Uri getSelectedUri() {
        return selectedUri;
    }

    public void setSelectedUri(Uri uri) {
        this.selectedUri = uri;
    }
}
