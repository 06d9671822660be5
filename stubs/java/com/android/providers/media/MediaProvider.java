/* Stand-in for the device's media provider (the host's MediaStore, authority "media"): answers MediaStore image and video queries
   from the files of one folder, JPEG/PNG files as images and MP4 files as videos (duration read from the file's mvhd box).
   The folder is the system property stub.media.dir (default stubs/media) or the one a test sets. The start command and tests
   register it: Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY). */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class MediaProvider extends ContentProvider {
    private static File folder = new File(System.getProperty("stub.media.dir", "stubs/media"));

    public static void setFolder(File dir) {
        folder = dir;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The folder's files of the asked kind in a table with MediaStore's columns, queried with the caller's selection and order. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean videos = uri.getPath().contains("/video/");
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, bucket_display_name TEXT,"
                + " mime_type TEXT, _size INTEGER, datetaken INTEGER, date_modified INTEGER, duration INTEGER)");
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().toLowerCase();
            String mime = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
            if (mime == null || videos != mime.startsWith("video/")) continue;
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            v.put("bucket_display_name", folder.getName());
            v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            v.put(MediaStore.MediaColumns.SIZE, f.length());
            v.put("datetaken", f.lastModified());
            v.put(MediaStore.MediaColumns.DATE_MODIFIED, f.lastModified() / 1000);
            if (videos) v.put("duration", durationMs(f));
            db.insert("files", null, v);
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Duration of an MP4 from its movie header (mvhd), 0 when it cannot be read. */
    static long durationMs(File f) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
            for (int i = 4; i + 32 < b.limit(); i++) {
                if (b.get(i) == 'm' && b.get(i + 1) == 'v' && b.get(i + 2) == 'h' && b.get(i + 3) == 'd') {
                    boolean v1 = b.get(i + 4) == 1;
                    int at = i + (v1 ? 24 : 16);
                    long scale = b.getInt(at) & 0xFFFFFFFFL;
                    long duration = v1 ? b.getLong(at + 4) : b.getInt(at + 4) & 0xFFFFFFFFL;
                    return scale == 0 ? 0 : duration * 1000 / scale;
                }
            }
        } catch (IOException ignored) {
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
