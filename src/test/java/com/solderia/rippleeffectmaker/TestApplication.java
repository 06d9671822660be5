package com.solderia.rippleeffectmaker;

import android.graphics.Bitmap;

import com.facebook.internal.FacebookInitProvider;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.GLApplication;

import org.robolectric.Robolectric;

/**
 * The application the tests (and the start command, until MainApplication compiles) run under: a
 * plain BaseApplication, registered as the app instance, with the manifest's Facebook init
 * provider created as Android would.
 */
public class TestApplication extends BaseApplication {

    @Override
    public void onCreate() {
        GLApplication.instance = this;
        super.onCreate();
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onAppReady() {
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public String getSyncKey() {
        return "";
    }

    @Override
    public String getFileProviderAuthority() {
        return getString(R.string.app_fileprovider_auth);
    }

    @Override
    public Class<?> getLaunchActivityClass() {
        // the manifest's launcher, once it is in the build
        try {
            return Class.forName(getPackageManager().getLaunchIntentForPackage(getPackageName()).getComponent().getClassName());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getClientHash() {
        return "";
    }

    @Override
    public String resolveKey(String path) {
        return path;
    }

    @Override
    public String getAppName() {
        return "storyz";
    }

    @Override
    public String getAppFolder() {
        return "storyz";
    }

    @Override
    public boolean isFeatureEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public float getValue(int index) {
        return 0;
    }
}
