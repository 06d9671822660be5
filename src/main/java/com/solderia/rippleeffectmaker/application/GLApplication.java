/*
 * Holds process-wide state shared between screens: four bitmap slots, an output Uri, a counter,
 * and the static instance and density. The static density is what the high, mid and low density
 * checks read. Subclasses supply app-specific values such as the sync key, the file provider
 * authority and the launch activity through the abstract methods. onCreate registers the
 * application as the ProviderRegistry provider.
 */
package com.solderia.rippleeffectmaker.application;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.solderia.rippleeffectmaker.util.ProviderRegistry;

import java.io.File;

public abstract class GLApplication extends Application implements ProviderRegistry.Provider {

    private Bitmap firstBitmap;
    private Bitmap thirdBitmap;
    private Bitmap secondBitmap;
    private int counter = 0;
    /**
     * Not assigned in this class; getInstance returns null until a subclass sets it.
     */
    public static GLApplication instance;
    /**
     * Stays 4 until a subclass overwrites it.
     */
    public static float density = 4;
    private Uri outputUri;
    private Bitmap fourthBitmap;

    public static GLApplication getInstance() {
        return instance;
    }

    public void onCreate() {
        super.onCreate();
        ProviderRegistry.setProvider(this);
    }

    public Bitmap getFirstBitmap() {
        return firstBitmap;
    }

    public void setFirstBitmap(Bitmap firstBitmap) {
        this.firstBitmap = firstBitmap;
    }

    public Bitmap getSecondBitmap() {
        return secondBitmap;
    }

    public void setSecondBitmap(Bitmap secondBitmap) {
        this.secondBitmap = secondBitmap;
    }

    public Bitmap getThirdBitmap() {
        return thirdBitmap;
    }

    public void setThirdBitmap(Bitmap thirdBitmap) {
        this.thirdBitmap = thirdBitmap;
    }

    public void resetCounter() {
        this.counter = 0;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    public void setOutputUri(Uri outputUri) {
        this.outputUri = outputUri;
    }

    public abstract Bitmap createBitmap(int width, int height);

    public abstract String getSyncKey();

    public String getGoogleClientId() {
        return null;
    }

    public abstract String getFileProviderAuthority();

    public abstract Class<?> getLaunchActivityClass();

    public abstract String getClientHash();

    public abstract String resolveKey(String path);

    public abstract String getAppName();

    public abstract String getAppFolder();

    public Bitmap getFourthBitmap() {
        return fourthBitmap;
    }

    public void setFourthBitmap(Bitmap fourthBitmap) {

        this.fourthBitmap = fourthBitmap;
    }

    public abstract boolean isFeatureEnabled();

    /** Told when a picked or downloaded file has no playable video track. */
    public void handleInvalidVideo(String path) {
        Log.w("GLApplication", "no playable video in " + path);
    }

    /**
     * Does nothing if no file exists at the path.
     */
    public void deleteFileAtPath(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private static boolean isOreoOrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

    }

    /**
     * Example: density 4 is high; 3.0 is mid, and counts as high as well only on API 26 (O) or
     * later. Values above 3.5 and below 3.8 are both high and mid, and exactly 2.8 falls in none
     * of the three tiers.
     */
    public static boolean isHighDensity() {
        return density > 3.5f || (isMidDensity() && isOreoOrLater());
    }

    public static boolean isMidDensity() {
        return density > 2.8f && density < 3.8f;

    }

    public static boolean isLowDensity() {
        return density < 2.8f;

    }
}
