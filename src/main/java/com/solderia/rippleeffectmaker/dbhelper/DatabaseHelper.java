/*
 * Creates and upgrades the local SQLite database of four tables: uploads, likes, followed users
 * and downloads. onCreate builds all four on a fresh install, and onUpgrade adds the latter three
 * to a database at version 1. getDatabase hands out one writable connection shared by every helper
 * instance, subclasses included.
 */
package com.solderia.rippleeffectmaker.dbhelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final static String DATABASE_NAME = "PhotoMotiondb";
    /**
     * Static, so every helper instance and subclass shares this one connection.
     */
    private static SQLiteDatabase database;

    public DatabaseHelper(Context context) {
        // Schema version 2; raising it makes onUpgrade run on existing installs, so onUpgrade
        // needs a matching case.
        super(context, DATABASE_NAME, null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createUploadsTable(sqLiteDatabase);
        createLikeTable(sqLiteDatabase);
        createFollowingTable(sqLiteDatabase);
        createDownloadsTable(sqLiteDatabase);
    }

    private void createUploadsTable(SQLiteDatabase sqLiteDatabase) {
        // The key is col_id plus col_post_type with ON CONFLICT REPLACE, so inserting a pair that
        // already exists replaces the old row instead of failing.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS uploads (col_id INTEGER , col_post_id TEXT , col_comp_id TEXT , col_module TEXT , col_metadata TEXT , col_image TEXT , col_mask_image TEXT , col_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP , col_sys_ref_key TEXT, col_post_type INTEGER DEFAULT 0, PRIMARY KEY('col_id','col_post_type') ON CONFLICT REPLACE)");
    }

    private void createLikeTable(SQLiteDatabase sqLiteDatabase) {
        // Besides the col_id key, a repeated col_post_id replaces the earlier row, which keeps one
        // row per post.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tb_like (col_id INTEGER , col_post_id TEXT UNIQUE ON CONFLICT REPLACE, col_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP , col_like_status INTEGER DEFAULT 0, col_sync_status INTEGER DEFAULT 0, PRIMARY KEY('col_id') ON CONFLICT REPLACE)");
    }

    private void createFollowingTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tb_following (col_id INTEGER , col_user_id TEXT UNIQUE ON CONFLICT REPLACE, col_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP , col_like_status INTEGER DEFAULT 0, col_sync_status INTEGER DEFAULT 0, PRIMARY KEY('col_id') ON CONFLICT REPLACE)");
    }

    private void createDownloadsTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS downloads (col_id INTEGER , col_sticker_id INTEGER UNIQUE ON CONFLICT REPLACE, col_data TEXT , col_timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP , col_status INTEGER DEFAULT 0, PRIMARY KEY('col_id') ON CONFLICT REPLACE)");
    }

    public synchronized SQLiteDatabase getDatabase() {
        // Opens again when the shared connection is missing or was closed; the lock is on this
        // helper object, not on the static field.
        if (database == null || !database.isOpen()) {
            database = this.getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an old version of 1 is handled; IF NOT EXISTS in each statement makes a rerun
        // harmless, and uploads is not created here.
        switch (oldVersion) {
            case 1:
                createFollowingTable(db);
                createLikeTable(db);
                createDownloadsTable(db);
        }
    }
}
