/*
 * Application base that adds app-wide services on top of GLApplication. These are a Volley request
 * queue built on first use, whose HTTPS connections check hostnames through
 * PinningHostnameVerifier, plus cache clearing for Volley and Glide, a network check, and the
 * session access token behind auth header values. onCreate reads the saved session counter,
 * registers the app as the ProviderRegistry provider, reads the version name and, on API 21 and
 * 22, registers vector drawable inflation. The public busy and pending flags together decide
 * isActive.
 */
package com.solderia.rippleeffectmaker.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.widget.AppCompatDrawableManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.security.PinningHostnameVerifier;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.ProviderRegistry;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public abstract class BaseApplication extends GLApplication {

    private ConnectivityManager connectivityManager;
    private RequestQueue requestQueue;
    /**
     * isActive is true only while both busy and pending are false.
     */
    public boolean busy = false;
    public boolean pending = false;
    /** Access token of the signed-in session (LoginManager keeps it current); null when signed out. */
    private String accessToken;

    /**
     * Casts the value stored in GLApplication.instance, which stays null until a subclass assigns
     * it.
     */
    public static BaseApplication getInstance() {
        return (BaseApplication) GLApplication.getInstance();
    }

    public abstract void onError(Exception e);

    public abstract void onAppReady();

    public static int sessionCounter;

    public void onCreate() {
        super.onCreate();
        // Falls back to 0 when the preference has never been written.
        sessionCounter = AppSettings.getInt(this, "PREFF_SESSION_COUNTER", 0);
        ProviderRegistry.setProvider(this);

        String version = Constants.appVersion;
        // If the package lookup throws, Constants.appVersion keeps its previous value.
        try {
            Constants.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        configureVectorDrawables();
        // density takes the value of AppUtils.getTotalMemoryGb, replacing the default of 4 that
        // GLApplication's isHighDensity, isMidDensity and isLowDensity compare against.
        density = AppUtils.getTotalMemoryGb(this);
    }

    // On API 21/22, registers the support library's vector inflate delegate via reflection
    private void configureVectorDrawables() {

        final int apiVersion = Build.VERSION.SDK_INT;
        // Runs only on API 21 and 22. The classes and methods are looked up by name, so if the
        // support library lacks them, the listed reflection exceptions are printed and startup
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
                // Registers the delegate under the "vector" tag, so the drawable manager inflates
                // vector XML through it.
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

    public RequestQueue getRequestQueue() {
        // The queue is built on first use, and every later request goes through that same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);

                    if (connection instanceof HttpsURLConnection) {
                        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                        // The connection's existing verifier is handed to PinningHostnameVerifier,
                        // which then takes its place on this connection; plain HTTP connections
                        // are left unchanged.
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
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request has ever created the queue.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public void cancelAllRequests(String tag) {
        if (requestQueue != null) {
            requestQueue.getCache().clear();
        }
    }

    /**
     * Removes the response cache entry whose key equals tag.
     */
    public void cancelRequestsByTag(String tag) {
        if (requestQueue != null) {
            requestQueue.getCache().remove(tag);
        }
    }

    public void cancelAllAndClearImages() {
        if (requestQueue != null) {
            requestQueue.getCache().clear();
        }
        clearGlideCache();
    }

    private void clearGlideCache() {
        // This method must be called on the main thread.
        Glide.get(getInstance()).clearMemory();
        // This method must be called on a background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Glide.get(BaseApplication.getInstance()).clearDiskCache();
            }
        }).start();
    }

    public boolean isNetworkAvailable() {
        // The system service is looked up once and then kept.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network returns null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        return AppUtils.createWatermarkedBitmap(width, height, false);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Value of a request's "auth" header: the request's own signature token when it has one,
     * else the session's access token ("" when signed out).
     */
    public String getAuth(String token) {
        // Example: getAuth("abc") returns "abc", while getAuth("") and getAuth(null) return the
        // access token, or "" when that token is null.
        if (token != null && !token.isEmpty()) {
            return token;
        }
        return accessToken == null ? "" : accessToken;
    }

    public boolean isActive() {
        return !(busy == true || pending == true);
    }
}
