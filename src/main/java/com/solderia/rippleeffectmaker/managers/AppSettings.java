/*
 * Persists simple key-value settings in one private SharedPreferences file, named by the string
 * resource StringResources.home_settings_file. Each static accessor opens that file through the
 * Context it is given, but only while the cached instance is still null. From then on, every read
 * and write goes through the same cached object. Writers commit synchronously, while remove
 * applies asynchronously and gets its context from BaseApplication.
 */
package com.solderia.rippleeffectmaker.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.library.resources.values.StringResources;
import com.solderia.rippleeffectmaker.application.BaseApplication;

/*
    Setting file configuration
 */

public class AppSettings {
    /**
     * Filled by whichever call comes first and then shared by all methods. Later Context arguments
     * are never used to open the file, so every caller reads and writes the same file.
     */
    private static SharedPreferences prefs;

    /**
     * Unlike the other getters this one takes no default, so a key that was never stored yields
     * null.
     */
    public static String getString(Context mContext, String key) {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            return prefs.getString(key, null);
        }
        return null;
    }


    public static void putString(Context mContext, String key, String value) {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.putString(key, value);
            // commit writes to disk before returning and blocks the calling thread while it does,
            // so the value is persisted once this method returns.
            prefsPrivateEditor.commit();
        }
    }

    /**
     * defValue comes back when the key is absent. A key stored under another type makes
     * SharedPreferences throw ClassCastException instead of returning the default.
     */
    public static int getInt(Context context, String key, int defValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            return prefs.getInt(key, defValue);
        }
        return defValue;
    }

    public static long getLong(Context context, String key, long defValue) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            return prefs.getLong(key, defValue);
        }
        return defValue;
    }


    public static void putInt(Context mContext, String key, int value) {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.putInt(key, value);
            prefsPrivateEditor.commit();
        }
    }

    public static void putLong(Context mContext, String key, long value) {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.putLong(key, value);
            prefsPrivateEditor.commit();
        }
    }

    /**
     * The parameter named value is the default, e.g. getBoolean(ctx, "k", true) yields true until
     * putBoolean stores false under "k".
     */
    public static boolean getBoolean(Context mContext, String key, boolean value) {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            return prefs.getBoolean(key, value);
        }
        return value;
    }

    public static void putBoolean(Context mContext, String key, boolean value) {
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.putBoolean(key, value);
            prefsPrivateEditor.commit();
        }
    }

    public static void remove(String key) {
        // No context is passed in, so it comes from BaseApplication.getInstance(); that context
        // also creates the cached prefs if no other call did first.
        Context mContext = BaseApplication.getInstance();
        if (prefs == null) {
            prefs = mContext.getSharedPreferences(mContext.getResources().getString(StringResources.home_settings_file), Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.remove(key);
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // following get already sees the removal even if the write has not finished.
            prefsPrivateEditor.apply();
        }
    }
}
