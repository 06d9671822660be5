package com.solderia.rippleeffectmaker.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File paths behind Uris.
 */
public class FileUtils {

    /**
     * The path of a file: Uri (or a bare path), or the file a content: Uri of the media store points to; null when
     * the provider does not tell.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // providers without a data column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
