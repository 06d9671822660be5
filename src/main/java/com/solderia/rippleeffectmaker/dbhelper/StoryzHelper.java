/*
 * Wraps UploadDao for saved posts: writes run on a new background thread and report back on the
 * main thread through an EmptyCallback. getInstance lazily creates a single helper holding one
 * UploadDao built from the application context. Reads through getPosts run synchronously on the
 * caller's thread.
 */
package com.solderia.rippleeffectmaker.dbhelper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks.EmptyCallback;
import com.solderia.rippleeffectmaker.models.Post;

import java.util.ArrayList;

public class StoryzHelper {

    private static StoryzHelper instance;
    private UploadDao uploadDao = new UploadDao(BaseApplication.getInstance());

    public static StoryzHelper getInstance() {
        if(instance == null) {
            instance = new StoryzHelper();
        }
        return instance;
    }

    private StoryzHelper() {

    }

    public enum UploadType {
        /**
         * ordinal() is the value stored in col_post_type (saved 0, uploaded 1, draft 2), so
         * reordering these changes which stored rows each type returns.
         */
        saved, uploaded, draft
    }

    public enum Module {
        /**
         * name() is what gets stored as text in col_module.
         */
        RIPPLE
    }

    /**
     * Save upload - Async
     */
    public void saveUploadAsync(final Bitmap contentBitmap,
                                final Bitmap subcontentBitmap,
                                final Post.Metadata metadata,
                                final UploadType uploadType,
                                final Module module,
                                final String postId,
                                final String compId,
                                final EmptyCallback callback) {

        new Thread(new Runnable() {
            public void run() {
                // The callback runs on the main looper after saveUpload returns, whether it
                // returned true or false; a null callback is skipped.
                uploadDao.saveUpload(contentBitmap, subcontentBitmap, metadata, uploadType.ordinal(), module.name(), postId, compId);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run(){
                        if(callback != null) {
                            callback.onTap();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Delete post - Async
     */
    public void savePostAsync(final Post post, final EmptyCallback callback) {
        // Despite its name this deletes: the post's image files and its uploads row are removed.
        new Thread(new Runnable() {
            public void run() {
                uploadDao.deleteUpload(post);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run(){
                        if(callback != null){
                            callback.onTap();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Retrieve saved upload (in Postobject) based on uploadtype
     */
    public ArrayList<Post> getPosts(UploadType uploadType) {
        // Runs the query on the calling thread and returns the posts of that type, newest first.
        return uploadDao.getUploads(uploadType.ordinal());
    }
}
