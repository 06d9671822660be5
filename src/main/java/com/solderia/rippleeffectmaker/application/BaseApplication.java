package com.solderia.rippleeffectmaker.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;

import com.android.volley.Request;
import com.android.volley.a.g;
import com.android.volley.i;
import com.android.volley.m;
import com.bumptech.glide.Glide;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.security.PinningHostnameVerifier;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.ProviderRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Base application: owns the lazily built request queue, network checks and cache clearing.
 */
public abstract class BaseApplication extends GLApplication implements m.a {

    private ConnectivityManager connectivityManager;
    private i requestQueue;
    public boolean busy = false;
    public boolean pending = false;

    public static BaseApplication getBaseInstance() {
        return (BaseApplication) GLApplication.getInstance();
    }

    public abstract void onError(Exception e);

    public abstract void onAppReady();

    public static int sessionCounter;

    public void onCreate() {
        super.onCreate();
        sessionCounter = AppSettings.getInt(this, "PREFF_SESSION_COUNTER", 0);
        m.a(this);
        // GLApplication.onCreate already registered this same instance; this call repeats it.
        ProviderRegistry.setProvider(this);

        // If the package lookup fails, Constants.appVersion keeps its earlier value.
        String version = Constants.appVersion;
        try {
            Constants.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        configureVectorDrawables();
        // density receives total memory in GB. GLApplication's density tiers compare against this
        // number.
        density = AppUtils.getTotalMemoryGb(this);
    }

    // On API 21/22, registers the support library's vector inflate delegate via reflection
    private void configureVectorDrawables() {

        final int apiVersion = Build.VERSION.SDK_INT;
        // Other API levels skip this step. Each reflection failure is only printed, so startup
        // continues.
        if (apiVersion == 21 || apiVersion == 22) {
            try {
                final AppCompatDrawableManager manager = AppCompatDrawableManager.get();
                Class<?> inflateDelegateClass = Class.forName("android.support.v7.widget.AppCompatDrawableManager$InflateDelegate");
                Class<?> vdcInflateDelegateClass = null;

                vdcInflateDelegateClass = Class.forName("android.support.v7.widget.AppCompatDrawableManager$VdcInflateDelegate");

                Constructor<?> vdcInflateDelegateMethod_create = vdcInflateDelegateClass.getDeclaredConstructor();
                vdcInflateDelegateMethod_create.setAccessible(true);

                final Object vdcInflateDelegate = vdcInflateDelegateMethod_create.newInstance();

                final Method addDelegateMethod = AppCompatDrawableManager.class.getDeclaredMethod("addDelegate", String.class, inflateDelegateClass);
                addDelegateMethod.setAccessible(true);
                addDelegateMethod.invoke(manager, "vector", vdcInflateDelegate);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Created on the first call and reused afterwards. Every HTTPS connection gets a
     * PinningHostnameVerifier that wraps the connection's own default verifier.
     */
    public i getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = com.android.volley.a.i.a(this, new g() {
                @Override
                protected HttpURLConnection a(URL url) {
                    HttpURLConnection connection = super.a(url);

                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        HostnameVerifier defaultHostnameVerifier = httpsConnection.getHostnameVerifier();
                        PinningHostnameVerifier pinningHostnameVerifier = new PinningHostnameVerifier(defaultHostnameVerifier);
                        httpsConnection.setHostnameVerifier(pinningHostnameVerifier);
                    }

                    return connection;
                }
            });
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().a(req);
    }

    /**
     * Before any request has been queued these cancel methods do nothing. They never create the
     * queue.
     */
    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.a(tag);
        }
    }

    public void cancelAllRequests(String tag) {
        if (requestQueue != null) {
            // Same call as cancelAllAndClearImages without the cache clearing; tag is not passed
            // on.
            requestQueue.d().b();
        }
    }

    public void cancelRequestsByTag(String tag) {
        if (requestQueue != null) {
            requestQueue.d().b(tag);
        }
    }

    public void cancelAllAndClearImages() {
        if (requestQueue != null) {
            requestQueue.d().b();
        }
        clearGlideCache();
    }

    private void clearGlideCache() {
        // This method must be called on the main thread.
        Glide.get(getBaseInstance()).clearMemory();
        // This method must be called on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(BaseApplication.getBaseInstance()).clearDiskCache();
            }
        }).start();
    }

    @Override
    public boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        return AppUtils.createWatermarkedBitmap(width, height, false);
    }

    /**
     * false while either busy or pending is set.
     */
    public boolean isActive() {
        return !(busy == true || pending == true);
    }
}
