package com.solderia.rippleeffectmaker;

import com.bumptech.glide.request.target.ViewTarget;
import com.facebook.internal.FacebookInitProvider;
import com.solderia.rippleeffectmaker.application.MainApplication;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The application the tests run under: the app's own MainApplication, as in a fresh process each
 * time (Glide keeps the view-tag id that MainApplication sets once per process in a static; AppSettings and
 * StoryzHelper/DatabaseHelper/FollowManager keep the previous application's settings file and database), with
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
            // FileProvider keeps the storage folders it read first (an earlier test's)
            Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
            // statics that keep the previous application's settings file or database
            for (Field field : new Field[]{com.solderia.rippleeffectmaker.managers.AppSettings.class.getDeclaredField("prefs"),
                    com.solderia.rippleeffectmaker.dbhelper.StoryzHelper.class.getDeclaredField("instance"),
                    com.solderia.rippleeffectmaker.dbhelper.DatabaseHelper.class.getDeclaredField("database"),
                    com.solderia.rippleeffectmaker.login.FollowManager.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            // the one EventBus of the process: earlier tests' screens (never destroyed) and sticky events leave it
            org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
            Field subscribers = bus.getClass().getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            for (Object subscriber : new java.util.ArrayList<>(((java.util.Map<?, ?>) subscribers.get(bus)).keySet())) bus.unregister(subscriber);
            bus.removeAllStickyEvents();
            // the address Account Kit confirmed (the SDK keeps it until logOut)
            com.facebook.accountkit.AccountKit.logOut();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        Robolectric.setupContentProvider(FacebookInitProvider.class, getPackageName() + ".FacebookInitProvider");
    }

    /** At the end of a test: server answers and picture loads still under way are dropped (they would land in the next test). */
    @Override
    public void onTerminate() {
        getRequestQueue().cancelAll(request -> true);
        com.bumptech.glide.Glide.tearDown();
        super.onTerminate();
    }
}
