package com.solderia.rippleeffectmaker;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.internal.FacebookInitProvider;
import com.solderia.rippleeffectmaker.application.MainApplication;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The application the tests run under: the app's own MainApplication, as in a fresh process each
 * time (Glide keeps the view-tag id that MainApplication sets once per process in a static), with
 * the manifest's Facebook init provider created as Android would.
 */
public class TestApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("tagId") ? null : Boolean.FALSE);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
    }
}
