package com.solderia.rippleeffectmaker.dbhelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.view.stickers.StickerList;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FollowManager's store in the app database: like states (tb_like), follow states (tb_following,
 * the status in col_like_status) and downloaded sticker packs (downloads, the pack as JSON).
 */
public class DbHelper extends DatabaseHelper {

    public DbHelper(Context context) {
        super(context);
    }

    /** Likes and follows belong to the signed-in user; downloads stay. */
    public void clearUserData() {
        SQLiteDatabase db = getDatabase();
        db.delete("tb_like", null, null);
        db.delete("tb_following", null, null);
    }

    public void saveLikeStatus(String postId, int likeStatus, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put("col_post_id", postId);
        values.put("col_like_status", likeStatus);
        values.put("col_sync_status", syncStatus);
        getDatabase().insert("tb_like", null, values);
    }

    public void saveFollowStatus(String userId, int status, int syncStatus) {
        ContentValues values = new ContentValues();
        values.put("col_user_id", userId);
        values.put("col_like_status", status);
        values.put("col_sync_status", syncStatus);
        getDatabase().insert("tb_following", null, values);
    }

    /**
     * Writes the three cached maps, then fills them with the stored entries they lack, so the
     * states survive a restart.
     */
    public void syncStatuses(ConcurrentHashMap<String, Integer> likes, ConcurrentHashMap<String, Integer> follows,
            ConcurrentHashMap<String, Integer> stickers) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, Integer> e : likes.entrySet()) saveLikeStatus(e.getKey(), e.getValue(), 1);
            for (Map.Entry<String, Integer> e : follows.entrySet()) saveFollowStatus(e.getKey(), e.getValue(), 1);
            for (Map.Entry<String, Integer> e : stickers.entrySet()) updateStickerStatus(e.getKey(), e.getValue());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        load(db, "SELECT col_post_id, col_like_status FROM tb_like", likes);
        load(db, "SELECT col_user_id, col_like_status FROM tb_following", follows);
        load(db, "SELECT col_sticker_id, col_status FROM downloads", stickers);
    }

    private static void load(SQLiteDatabase db, String sql, ConcurrentHashMap<String, Integer> into) {
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null && !into.containsKey(c.getString(0))) into.put(c.getString(0), c.getInt(1));
            }
        }
    }

    /** The signed-in user's followings are stored as followed (status 2, LightxCommunity.STATUS.ACCEPT, shown as "following"). */
    public void saveFollowings(ArrayList<User> followings, ConcurrentHashMap<String, Integer> followStatuses) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (User user : followings) {
                String id = user.getSystemRefKey();
                if (id == null) continue;
                followStatuses.put(id, 2);
                saveFollowStatus(id, 2, 1);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveSticker(Stickers stickers) {
        ContentValues values = new ContentValues();
        values.put("col_sticker_id", stickers.getProductId());
        values.put("col_data", new Gson().toJson(stickers));
        values.put("col_status", 0);
        getDatabase().insert("downloads", null, values);
    }

    public void updateStickerStatus(String id, int status) {
        ContentValues values = new ContentValues();
        values.put("col_status", status);
        getDatabase().update("downloads", values, "col_sticker_id = ?", new String[]{id});
    }

    public boolean containsSticker(String id) {
        try (Cursor c = getDatabase().rawQuery("SELECT 1 FROM downloads WHERE col_sticker_id = ?", new String[]{id})) {
            return c.moveToFirst();
        }
    }

    /** The downloaded packs, newest first. */
    public StickerList getStickerList() {
        ArrayList<Stickers> list = new ArrayList<>();
        Gson gson = new Gson();
        try (Cursor c = getDatabase().rawQuery("SELECT col_data FROM downloads ORDER BY col_timestamp DESC, col_id DESC", null)) {
            while (c.moveToNext()) list.add(gson.fromJson(c.getString(0), Stickers.class));
        }
        StickerList stickerList = new StickerList();
        stickerList.setStickers(list);
        return stickerList;
    }

    public void deleteSticker(String id) {
        getDatabase().delete("downloads", "col_sticker_id = ?", new String[]{id});
    }

    public void clearStickers() {
        getDatabase().delete("downloads", null, null);
    }
}
