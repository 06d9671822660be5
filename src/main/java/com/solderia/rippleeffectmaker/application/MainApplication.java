/*
 * Concrete application object. It assigns the shared instance, initializes MobiAd, sets Glide's
 * view tag id and installs MultiDex. It fills in the app name, folder, keys and launch activity
 * that GLApplication declares. It also keeps state passed between screens (a competition, a
 * selected index, a video view, a bitmap), an on-disk media cache built on first use, and reacts
 * to auth events posted as Holders.IntHolder.
 */
package com.solderia.rippleeffectmaker.application;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.belnetec.AESCryptor;
import com.solderia.rippleeffectmaker.MobiAd;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.Holders;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainApplication extends BaseApplication {

    private Competition competition;

    private int selectedIndex;

    private SimpleCache mediaCache;

    public void setVideoView(VideoGPUImageView videoView) {
        this.videoView = videoView;
    }

    public VideoGPUImageView getVideoView() {
        return videoView;
    }

    private VideoGPUImageView videoView;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private Bitmap bitmap;

    public boolean isPremium = false;
    /** Session flag: the save/upload coachmarks were shown once. */
    public boolean shareCoachmarkShown = false;
    public boolean isDebug = false;

    private String lastUserId = "";

    public static MainApplication getInstance() {
        return (MainApplication) instance;
    }

    public void onCreate() {
        super.onCreate();
        // GLApplication.instance is first assigned here, after super.onCreate has returned.
        instance = this;

        MobiAd.initialize(this);
        if (AppUtils.isEuConsentAccepted()) {
        }

        // Glide then keeps its request under this tag id rather than the view's plain tag, which
        // leaves setTag free for other use.
        ViewTarget.setTagId(R.id.glide_tag);
    }


    private void configureMemoryLevel() {
        if (AppUtils.isAtLeastLollipop()) {
            // Example: 4,000,000,000 bytes total gives 4000, which is at least 3400, so the larger
            // appId is chosen. 2,000,000,000 bytes gives 2000, which is at most 2048, so the
            // smaller appId is chosen. Values in between leave appId unchanged, and before
            // Lollipop the smaller value is always used.
            float memory = (AppUtils.getMemoryInfo(this).totalMem / (1000.0f * 1000.0f));
            if (memory >= 3400.0f) {
                Constants.appId = 421600;
            } else if (memory <= 2048) {
                Constants.appId = 237150;
            }
        } else {
            Constants.appId = 237150;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class from a secondary dex is loaded.
        MultiDex.install(this);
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

    public void setUserId(String userId) {

        // updateCooldown runs only when the same non-empty id is set again; a first or different
        // id is just stored. A null userId throws once lastUserId is non-empty.
        if (!TextUtils.isEmpty(lastUserId) && userId.equals(lastUserId)) {
            AdManager.getInstance().updateCooldown();
        }
        lastUserId = userId;
    }

    @Override
    public String getSyncKey() {
        return AESCryptor.syncNow();
    }

    @Override
    public Class<?> getLaunchActivityClass() {
        return LightxActivity.class;
    }

    @Override
    public String resolveKey(String endpoint) {
        // The endpoint is passed to ApiRequestUtils.withApiHash, and the result is returned
        // unchanged.
        String requestUrl = ApiRequestUtils.withApiHash(endpoint);
        return requestUrl;
    }

    @Override
    public String getGoogleClientId() {
        return getResources().getString(R.string.google_server_client_id_social);
    }

    @Override
    public String getFileProviderAuthority() {
        return getString(R.string.app_fileprovider_auth);
    }

    @Override
    public String getClientHash() {
        return getResources().getString(R.string.client_hash);
    }

    public void setCompetition(Competition competition) {
        this.competition = competition;
    }

    public Competition getCompetition() {
        return this.competition;
    }

    /**
     * Runs on the main thread for each posted IntHolder, as long as this object is registered with
     * EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void authValidityChanges(Holders.IntHolder eventMessage) {

        int errorCode = eventMessage.getValue();

        // Code 5002 signs the user out and restarts the package's launch activity with CLEAR_TOP;
        // code 5003 asks LoginManager for a new access token; any other code is ignored.
        if (errorCode == 5002) {
            LoginManager.getInstance().logout();
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else if (errorCode == 5003) {
            LoginManager.getInstance().refreshAccessToken();
        }
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public SimpleCache getMediaCache() {

        // Built once on first call and shared afterwards. A folder may back only one SimpleCache
        // at a time, which is why a single instance is kept. The evictor limit is 100 * 1024 *
        // 1024 = 104,857,600 bytes, and the least recently used content is evicted first once that
        // is exceeded.
        if (mediaCache == null) {
            LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024);
            mediaCache = new SimpleCache(new File(getCacheDir(), "media"), evictor);
        }

        return mediaCache;
    }

    public void crashlyticsDidDetectCrashDuringPreviousExecution() {
        // Setting busy makes isActive return false until something sets busy back to false.
        busy = true;
    }

    @Override
    public int getCount() {
        return 2_000_000;
    }

    @Override
    public float getValue(int position) {
        return 0.901_961f;
    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onAppReady() {

    }
}
