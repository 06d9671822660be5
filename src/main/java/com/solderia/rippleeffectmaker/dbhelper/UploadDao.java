/*
 * Stores rendered posts on disk and in the uploads table: each save writes two PNG files named
 * after the row id, then keeps their file URIs, the encoded metadata and the owner's key in one
 * row. Deleting removes the files first, then the row matched by its content URI. getUploads
 * rebuilds Post objects from the rows of one type, newest first. Metadata is stored as Gson JSON
 * passed through Uri.encode, which parseMetadata reverses. As a DatabaseHelper subclass it shares
 * the static connection from getDatabase.
 */
package com.solderia.rippleeffectmaker.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.models.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class UploadDao extends DatabaseHelper {

    public UploadDao(Context context) {
        super(context);
    }

    /**
     * Writes both bitmaps as PNG files and stores their file URIs and the metadata in uploads. A
     * postId that matches an existing row reuses that row's id and updates it; otherwise the new
     * id is the highest col_id + 1, or 0 for an empty table. Returns false if a file can't be
     * written or the database write throws. Synchronized, so concurrent saves don't take the same
     * new id.
     */
    public synchronized boolean saveUpload(Bitmap contentBitmap,
                              Bitmap subcontentBitmap,
                              Post.Metadata metadata,
                              int type,
                              String module,
                              String postId,
                              String compId) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        boolean isUpdate = false;
        int row_id = 0;

        try {
            if (!TextUtils.isEmpty(postId)) {
                // Only the first matching row supplies the id that gets reused.
                cursor = database.rawQuery("SELECT * FROM uploads WHERE col_post_id = ?", new String[]{postId});
                //update in case exist
                if (cursor != null && cursor.moveToFirst()) {
                    row_id = cursor.getInt(cursor.getColumnIndex("col_id"));
                    isUpdate = true;
                }
            }

            if (!isUpdate) {
                // Closes the post-id cursor before the variable is reused; the finally block then
                // closes whichever cursor is still open.
                if (cursor != null)
                    cursor.close();
                cursor = database.rawQuery("SELECT * FROM uploads ORDER BY col_id DESC LIMIT 1", null);

                if (cursor != null && cursor.moveToFirst()) {
                    row_id = cursor.getInt(cursor.getColumnIndex("col_id")) + 1;
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        // Example: new row id 5 gives content5.png and subcontent5.png; an update reuses the row's
        // id, so its earlier files are overwritten.
        String content_filename = "content" + row_id + ".png";
        String subcontent_filename = "subcontent" + row_id + ".png";
        Uri content_uri = saveBitmap(contentBitmap, content_filename);
        Uri subcontent_uri = saveBitmap(subcontentBitmap, subcontent_filename);

        if (content_uri == null || subcontent_uri == null) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("col_id", row_id);
        contentValues.put("col_metadata", serializeMetadata(metadata));
        contentValues.put("col_image", content_uri.toString());
        contentValues.put("col_mask_image", subcontent_uri.toString());
        // Epoch milliseconds replace the column's CURRENT_TIMESTAMP default; getUploads reads the
        // value with getLong and sorts by it.
        contentValues.put("col_timestamp", System.currentTimeMillis());
        contentValues.put("col_module", module);
        contentValues.put("col_post_type", type);

        // Rows saved while no user is logged in get no col_sys_ref_key.
        if (LoginManager.getInstance().getUserInfo() != null) {
            contentValues.put("col_sys_ref_key", LoginManager.getInstance().getUserInfo().getSystemRefKey());
        }

        // Post and competition ids are written only when non-empty; on an update a missing one
        // keeps its stored value, since only the columns in contentValues change.
        if (!TextUtils.isEmpty(postId)) {
            contentValues.put("col_post_id", postId);
        }

        if (!TextUtils.isEmpty(compId)) {
            contentValues.put("col_comp_id", compId);
        }

        database.beginTransaction();
        try {
            if (isUpdate) {
                // Updates every row with this post id, setting each row's col_id to the id found
                // above.
                database.update("uploads", contentValues, "col_post_id=?", new String[]{postId});
            } else {
                // Because the (col_id, col_post_type) key replaces on conflict, an insert that
                // clashes with an existing pair overwrites that row.
                database.insert("uploads", null, contentValues);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Errors while deleting files are logged and ignored; the row is then deleted by col_image, so
     * every row with that content URI goes, and an empty content URI deletes nothing and returns
     * false.
     */
    public boolean deleteUpload(Post post) {
        SQLiteDatabase database = getDatabase();
        String content_uri = post.getContentUrl();
        String subcontent_uri = post.getSubContentUrl();

        try {
            if (!TextUtils.isEmpty(content_uri)) {
                deleteFile(Uri.parse(content_uri));
            }
            if (!TextUtils.isEmpty(subcontent_uri)) {
                deleteFile(Uri.parse(subcontent_uri));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(content_uri)) {
            database.beginTransaction();
            try {
                //delete from db
                database.delete("uploads", "col_image=?", new String[]{content_uri});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                database.endTransaction();
            }
            return true;
        }

        return false;
    }

    public ArrayList<Post> getUploads(int type) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        ArrayList<Post> uploads = new ArrayList<>();

        try {
            // Newest first by the millisecond timestamp; only module, timestamp, both image URIs
            // and metadata are copied, so post id and competition id stay unset.
            cursor = database.rawQuery("SELECT * FROM uploads WHERE col_post_type = " + type + " ORDER BY col_timestamp DESC", null);

            if (cursor != null) {
                // If an exception is thrown mid-loop, it is logged and the posts read so far are
                // still returned.
                while (cursor.moveToNext()) {
                    Post post = new Post();
                    post.setFeature(cursor.getString(cursor.getColumnIndex("col_module")));
                    post.setUpdatedDate(cursor.getLong(cursor.getColumnIndex("col_timestamp")));
                    post.setContentUrl(cursor.getString(cursor.getColumnIndex("col_image")));
                    post.setSubContentUrl(cursor.getString(cursor.getColumnIndex("col_mask_image")));
                    post.setMetadata(parseMetadata(cursor.getString(cursor.getColumnIndex("col_metadata"))));
                    uploads.add(post);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uploads;
    }

    private Post.Metadata parseMetadata(String data) {
        // Undoes the Uri.encode escaping added by serializeMetadata, then parses the JSON.
        return new Gson().fromJson(Uri.decode(data), Post.Metadata.class);
    }

    private String serializeMetadata(Post.Metadata metadata) {
        return Uri.encode(new Gson().toJson(metadata));
    }

    private Uri saveBitmap(Bitmap bitmap, String filename) {
        // Files go into an uploads folder under the media images path, and the folder is created
        // when needed.
        String dirPath = MediaStorageManager.getInstance().getImagesPath();
        File file = new File(dirPath + "/uploads");
        file.mkdirs();
        file = new File(file, filename);
        // An old file with the same name is removed first, so the new PNG replaces it.
        if (file.exists())
            file.delete();

        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteFile(Uri uri) {
        // A missing file is ignored, and the result of delete is not checked.
        File file = new File(uri.getPath());

        if (file.exists())
            file.delete();
    }
}
