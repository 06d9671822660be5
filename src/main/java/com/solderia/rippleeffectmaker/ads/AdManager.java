/*
 * Loads and places banner, native, interstitial and rewarded ads described by a JSON ad config,
 * sending each request to the AdMob, DFP or Facebook Audience Network SDK that the config entry
 * names. init records a start time and calls loadConfig, which parses a stored or bundled config,
 * refreshes it over the network, requests consent info, builds the single interstitial and binds
 * the rewarded ad. Banner and native loads register their page in a static pending set and attach
 * the loaded view only if that key is still pending. Interstitial display waits out a cooldown
 * measured from lastLoadTime, and every load or show path requires LoginManager to report the
 * account as locked.
 */
package com.solderia.rippleeffectmaker.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.gson.Gson;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.UrlBuilder;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.filter.Callbacks.ViewCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.models.AdsConfig;
import com.solderia.rippleeffectmaker.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One shared instance is reached through getInstance; it implements RewardedVideoAdListener so
 * loadConfig can register it as the rewarded ad's listener.
 */
public class AdManager implements RewardedVideoAdListener {
    /**
     * Page keys of banner and native requests still waiting for an ad, shared by all loads because
     * it is static. A key is added before each request and removed when its first ad arrives or
     * when removePending is called; a loaded ad whose key is gone is dropped instead of attached.
     */
    private static Set<String> pendingKeys = new HashSet<>();
    private static AdManager instance;
    /**
     * Milliseconds that must pass since lastLoadTime before an interstitial may show; starts at 30
     * s and is replaced by the config's delay in seconds times 1000, e.g. a delay of 45 gives
     * 45000.
     */
    private long interstitialDelay = 30000;
    /**
     * Longer wait in milliseconds used once an interstitial has been closed; set from the config's
     * time gap, e.g. 300 seconds gives 300000.
     */
    private long interstitialMaxDelay = 300000;
    /**
     * Start of the current cooldown in epoch milliseconds. The value -1 makes the elapsed time in
     * tryShowInterstitial larger than any configured delay, so the clock does not hold back the
     * next check.
     */
    private long lastLoadTime = -1;
    /**
     * Incremented by showInterstitial on each attempt with a non-null ad and zeroed by
     * resetCooldown.
     */
    private int showAttempts = 0;
    /**
     * Incremented by scheduleInterstitial and zeroed by resetCooldown.
     */
    private int retryCount = 0;
    /**
     * Feed ads for first placement values 1, 2 and 3, filled in by parseConfig.
     */
    private AdsConfig.Ads primaryFeedAd, secondaryFeedAd, tertiaryFeedAd;
    /**
     * Holds an AdMob InterstitialAd, a DFP PublisherInterstitialAd or a Facebook InterstitialAd,
     * so every use checks the concrete type with instanceof; null when createInterstitial had
     * nothing to build.
     */
    private Object interstitial;
    /**
     * Parsed ad config; null until a parse succeeds, and the lookup helpers return null while it
     * is.
     */
    private AdsConfig config;
    private RewardedVideoAd rewardedAd;

    /**
     * Returns the config entry for a page name, or null if no config has been parsed yet.
     */
    public AdsConfig.Ads getAd(String page) {
        if (config != null) {
            return config.findByPage(page);
        }
        return null;
    }

    public ArrayList<AdsConfig.Ads> getAds(String page) {
        if (config != null) {
            return config.getAdsByPage(page);
        }
        return null;
    }

    private AdsConfig.Ads findAd(String adType) {
        if (config != null) {
            return config.findByAdType(adType);
        }
        return null;
    }

    /**
     * Created on the first call and reused afterwards; parseConfig and the listeners built in
     * loadConfig reach this object through it.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The config entry is found by positionName, while pageName only serves as the pending key, so
     * of two overlapping loads for one page only the first to arrive is attached. No callback is
     * passed on this path.
     */
    public void loadBanner(final Context context, final ViewGroup adContainerHolder, final String pageName, final String positionName) {
        loadAd(context, adContainerHolder, pageName, getAd(positionName), null);
    }

    /**
     * Dispatches on the entry's ad type and server: banners go to AdMob or DFP, natives to
     * Facebook or AdMob. A null entry, any other ad type or an unlisted server does nothing, and
     * the callback is not told.
     */
    public void loadAd(final Context context, final ViewGroup adContainerHolder, final String pageName, final AdsConfig.Ads ad, final ViewCallback callback) {
        if (ad != null) {
            final String adType = ad.getAdType();
            // Comparing from the constant side keeps a null ad type or server from throwing.
            if ("banner".equals(adType)) {
                int adHeight = ad.getHeight();
                int adWidth = ad.getWidth();
                // A height of -1 selects AdSize.SMART_BANNER. Otherwise the configured width x height is
                // used.
                AdSize adSize = adHeight == -1 ? AdSize.SMART_BANNER : new AdSize(adWidth, adHeight);
                String adServer = ad.getAdServer();
                if ("admob".equals(adServer)) {
                    loadAdmobBanner(context, adContainerHolder, ad.getAdMobCode(), adSize, pageName, callback);
                } else if ("dfp".equals(adServer)) {
                    loadDfpBanner(context, adContainerHolder, ad.getAdCode(), adSize, pageName, callback);
                }
            } else if ("native".equals(adType)) {
                String adServer = ad.getAdServer();
                if ("fb".equals(adServer)) {
                    loadFacebookNative(context, adContainerHolder, pageName, ad, callback);
                } else if ("admob".equals(adServer)) {
                    loadAdmobNative(context, adContainerHolder, pageName, ad, callback);
                }
            }
        }
    }

    /**
     * Removing a key makes any ad still loading for that page be discarded on arrival rather than
     * attached.
     */
    public void removePending(String id) {
        pendingKeys.remove(id);
    }

    // Banner ad request from admob server

    private void loadAdmobBanner(final Context context, final ViewGroup adContainerHolder, String adCode, AdSize adSize, final String page, final ViewCallback callback) {
        // Unlike the other loaders, this one also does nothing when the ad code is empty.
        if (LoginManager.getInstance().isAccountLocked() && !TextUtils.isEmpty(adCode)) {
            // Added before loadAd so the listener finds the key when the ad arrives.
            pendingKeys.add(page);
            final AdView adView = new AdView(context);
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(adCode);
            }
            adView.setAdSize(adSize);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (callback != null) {
                        // Failure reaches the caller only through the callback; a container-only
                        // request gets no signal.
                        callback.onEmpty();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        // Only the first loaded ad for a page finds its key here; removing it
                        // makes later arrivals for that page, and loads cancelled by
                        // removePending, drop their view.
                        if (pendingKeys.contains(page)) {
                            pendingKeys.remove(page);
                            // A container takes precedence: its old views are cleared and the ad
                            // shown in it; the callback receives the view only when no container
                            // was given.
                            if (adContainerHolder != null) {
                                adContainerHolder.removeAllViews();
                                adContainerHolder.setVisibility(View.VISIBLE);
                                adContainerHolder.addView(adView);
                            } else if (callback != null)
                                callback.onView(adView);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            // withConsentExtras hands back the same builder typed as Object, so the cast is needed
            // before build().
            adView.loadAd(((AdRequest.Builder) withConsentExtras(adBuilder)).build());
        }
    }

    // DFP banner request from dfp server

    private void loadDfpBanner(final Context context, final ViewGroup adContainerHolder, String adCode, AdSize adSize, final String page, final ViewCallback callback) {
        // Same flow as the AdMob banner, with the DFP view and a PublisherAdRequest; this path has
        // no empty-code check.
        if (LoginManager.getInstance().isAccountLocked()) {
            pendingKeys.add(page);
            final PublisherAdView adView = new PublisherAdView(context);
            if (adView.getAdUnitId() == null) {
                adView.setAdUnitId(adCode);
            }
            adView.setAdSizes(adSize);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (callback != null) {
                        callback.onEmpty();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        if (pendingKeys.contains(page)) {
                            pendingKeys.remove(page);
                            if (adContainerHolder != null) {
                                adContainerHolder.removeAllViews();
                                adContainerHolder.setVisibility(View.VISIBLE);
                                adContainerHolder.addView(adView);
                            } else if (callback != null)
                                callback.onView(adView);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            final PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
            adView.loadAd(((PublisherAdRequest.Builder) withConsentExtras(adBuilder)).build());
        }
    }

    /**
     * The native express view is sized straight from the entry's width and height; the -1
     * smart-banner rule applies only to banners.
     */
    private void loadAdmobNative(final Context context, final ViewGroup adContainer, final String page, final AdsConfig.Ads ad, final ViewCallback callback) {
        if (LoginManager.getInstance().isAccountLocked()) {
            pendingKeys.add(page);
            final NativeExpressAdView nativeContentAdView = new NativeExpressAdView(context);
            if (nativeContentAdView.getAdUnitId() == null) {
                nativeContentAdView.setAdUnitId(ad.getAdMobCode());
            }
            nativeContentAdView.setAdSize(new AdSize(ad.getWidth(), ad.getHeight()));
            nativeContentAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (callback != null) {
                        callback.onEmpty();
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        if (pendingKeys.contains(page)) {
                            pendingKeys.remove(page);
                            if (adContainer != null) {
                                adContainer.removeAllViews();
                                adContainer.setVisibility(View.VISIBLE);
                                adContainer.addView(nativeContentAdView);
                            } else if (callback != null)
                                callback.onView(nativeContentAdView);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            nativeContentAdView.loadAd(((AdRequest.Builder) withConsentExtras(adBuilder)).build());
        }
    }

    /**
     * The Facebook view is created by NativeAdView.render only after the ad loads, using the
     * template chosen from the entry's height.
     */
    public void loadFacebookNative(final Context context, final ViewGroup adContainerHolder, final String pageName, final AdsConfig.Ads ad, final ViewCallback callback) {
        if (LoginManager.getInstance().isAccountLocked()) {
            pendingKeys.add(pageName);
            final NativeAd nativeAd = new NativeAd(context, ad.getAdCode());
            nativeAd.setAdListener(new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    if (callback != null) {
                        callback.onEmpty();
                    }
                }

                @Override
                public void onAdLoaded(Ad loadedAd) {
                    try {
                        if (pendingKeys.contains(pageName)) {
                            pendingKeys.remove(pageName);

                            // Heights 120 and 300 map to HEIGHT_300 and 400 to HEIGHT_400; any
                            // other height keeps the HEIGHT_300 default, e.g. 250 renders as
                            // HEIGHT_300.
                            NativeAdView.Type adViewType = NativeAdView.Type.HEIGHT_300;
                            switch (ad.getHeight()) {
                                case 120:
                                    adViewType = NativeAdView.Type.HEIGHT_300;
                                    break;
                                case 300:
                                    adViewType = NativeAdView.Type.HEIGHT_300;
                                    break;
                                case 400:
                                    adViewType = NativeAdView.Type.HEIGHT_400;
                                    break;
                            }

                            if (adContainerHolder != null) {
                                adContainerHolder.removeAllViews();
                                adContainerHolder.setVisibility(View.VISIBLE);
                                adContainerHolder.addView(NativeAdView.render(context, nativeAd, adViewType));
                            } else {
                                if (callback != null) {
                                    callback.onView(NativeAdView.render(context, nativeAd, adViewType));
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
            // MediaCacheFlag.ALL asks the SDK to cache all media types with the ad.
            nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
        }
    }

    // Interstitial ad request

    public Object createInterstitial(final Context context, final AdListener listener) {
        // Builds but does not load the interstitial for the "inter" config entry and returns it as
        // Object; null when the account check fails, no entry exists or the server is none of
        // admob, dfp or fb. It also resets both cooldown values from the entry, e.g. delay 20 and
        // time gap 180 give 20000 and 180000 ms.
        if (LoginManager.getInstance().isAccountLocked()) {
            AdsConfig.Ads ad = findAd("inter");
            if (ad != null) {
                interstitialDelay = ad.getDelay() * 1000;
                interstitialMaxDelay = ad.getTimeGap() * 1000;
                String adServer = ad.getAdServer();
                if (adServer.equals("admob")) {
                    // The AdMob and DFP interstitials take the caller's AdListener directly; only
                    // Facebook needs the adapter below.
                    com.google.android.gms.ads.InterstitialAd _interstitial = new com.google.android.gms.ads.InterstitialAd(context);
                    _interstitial.setAdUnitId(ad.getAdMobCode());
                    _interstitial.setAdListener(listener);
                    return _interstitial;
                } else if (adServer.equals("dfp")) {
                    PublisherInterstitialAd _interstitial = new PublisherInterstitialAd(context);
                    _interstitial.setAdUnitId(ad.getAdCode());
                    _interstitial.setAdListener(listener);
                    return _interstitial;
                } else if (adServer.equals("fb")) {
                    InterstitialAd _interstitial = new InterstitialAd(context, ad.getAdCode());
                    // The Facebook dismiss event is forwarded to listener.onAdClosed() and the load
                    // event to listener.onAdLoaded(). This lets one AdListener serve all three servers. Facebook
                    // errors are not forwarded.
                    _interstitial.setAdListener(new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            listener.onAdClosed();
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            listener.onAdLoaded();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    return _interstitial;
                }
            }
        }
        return null;
    }

    /**
     * Starts a load for whichever SDK type is held, adding consent extras for the two Google
     * types; Facebook's loadAd takes no request. Exceptions are printed and not rethrown.
     */
    public void loadInterstitial(Object interstitial) {
        try {
            if (LoginManager.getInstance().isAccountLocked()) {
                if (interstitial != null) {
                    if (interstitial instanceof com.google.android.gms.ads.InterstitialAd) {
                        AdRequest request = ((AdRequest.Builder) withConsentExtras(new AdRequest.Builder())).build();
                        ((com.google.android.gms.ads.InterstitialAd) interstitial).loadAd(request);
                    } else if (interstitial instanceof PublisherInterstitialAd) {
                        PublisherAdRequest request = ((PublisherAdRequest.Builder) withConsentExtras(new PublisherAdRequest.Builder())).build();
                        ((PublisherInterstitialAd) interstitial).loadAd(request);
                    } else if (interstitial instanceof InterstitialAd) {
                        ((InterstitialAd) interstitial).loadAd();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the three SDK types in turn and shows the one that reports loaded, returning true;
     * returns false when the account check fails, the object is null or the ad is not loaded. The
     * attempt counter rises even when nothing is shown.
     */
    public boolean showInterstitial(Object interstitial) {
        if (LoginManager.getInstance().isAccountLocked()) {
            if (interstitial != null) {
                showAttempts++;
                if (interstitial instanceof com.google.android.gms.ads.InterstitialAd
                        && ((com.google.android.gms.ads.InterstitialAd) interstitial).isLoaded()) {
                    // The marker is recorded with MainApplication just before the ad is shown.
                    MainApplication.getInstance().setUserId("InterstitialAd");
                    ((com.google.android.gms.ads.InterstitialAd) interstitial).show();
                    return true;
                }
                if (interstitial instanceof PublisherInterstitialAd
                        && (((PublisherInterstitialAd) interstitial).isLoaded())) {
                    MainApplication.getInstance().setUserId("InterstitialAd");
                    ((PublisherInterstitialAd) interstitial).show();
                    return true;
                }
                if (interstitial instanceof InterstitialAd
                        && ((InterstitialAd) interstitial).isAdLoaded()) {
                    MainApplication.getInstance().setUserId("InterstitialAd");
                    ((InterstitialAd) interstitial).show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts the request, then makes the same single check as tryShowInterstitial; it sets up no
     * later retry of its own.
     */
    public void scheduleInterstitial() {
        retryCount++;
        tryShowInterstitial();
    }

    /**
     * Shows the held interstitial once the app is active, the account check passes and more than
     * interstitialDelay ms have passed since lastLoadTime. Example: init at time T with a 30000 ms
     * delay; a call at T+20 s returns false, and a call at T+45 s shows the ad if it is loaded, or
     * else starts a load and returns false so a later call can show it.
     */
    public boolean tryShowInterstitial() {
        if (BaseApplication.getInstance().isActive() && LoginManager.getInstance().isAccountLocked()) {
            long timeElapsed = System.currentTimeMillis() - lastLoadTime;
            if ((interstitial != null) && (timeElapsed > interstitialDelay)) {
                if (interstitial instanceof com.google.android.gms.ads.InterstitialAd) {
                    if (((com.google.android.gms.ads.InterstitialAd) interstitial).isLoaded()) {
                        return showInterstitial(interstitial);
                    } else if (!((com.google.android.gms.ads.InterstitialAd) interstitial).isLoading()) {
                        loadInterstitial(interstitial);
                    }
                } else if (interstitial instanceof PublisherInterstitialAd) {
                    if (((PublisherInterstitialAd) interstitial).isLoaded()) {
                        return showInterstitial(interstitial);
                    } else if (!((PublisherInterstitialAd) interstitial).isLoading()) {
                        loadInterstitial(interstitial);
                    }
                } else if (interstitial instanceof InterstitialAd) {
                    if (((InterstitialAd) interstitial).isAdLoaded()) {
                        return showInterstitial(interstitial);
                    } else {
                        loadInterstitial(interstitial);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called when the interstitial listener's onAdClosed() fires. It restarts the clock and switches to the
     * longer gap, so later shows wait timeGap rather than the initial delay.
     */
    public void startCooldown() {
        lastLoadTime = System.currentTimeMillis();
        interstitialDelay = interstitialMaxDelay;
    }

    /**
     * With lastLoadTime at -1 the next tryShowInterstitial passes the time check at once;
     * interstitialDelay keeps its current value.
     */
    public void resetCooldown() {
        lastLoadTime = -1;
        retryCount = 0;
        showAttempts = 0;
    }

    /**
     * The clock starts here, so the first interstitial cannot show until interstitialDelay has
     * passed after init.
     */
    public void init(final Context context) {
        lastLoadTime = System.currentTimeMillis();
        loadConfig(context);
    }

    private static final String PREFF_AD_CONFIG = "PREFF_AD_CONFIG_V4";
    private static final String PREFF_AD_CONFIG_TIMESTAMP = "PREFF_AD_CONFIG_TIMESTAMP";

    /**
     * A stored config takes precedence over the bundled one; when nothing is stored, the bundled
     * file is parsed first so config is set before the fetch is requested.
     */
    private void loadConfig(final Context context) {
        String adConfig = AppSettings.getString(MainApplication.getInstance(), PREFF_AD_CONFIG);
        if (TextUtils.isEmpty(adConfig)) {
            loadBundledConfig();
            fetchAdConfig();
        } else {
            parseConfig(adConfig);
            long timestamp = AppSettings.getLong(MainApplication.getInstance(), PREFF_AD_CONFIG_TIMESTAMP, 0L);
            // refresh the stored config once a day
            if (System.currentTimeMillis() > (timestamp + 86400000L)) {
                fetchAdConfig();
            }
        }

        // Relies on config having been set by one of the parses above.
        ArrayList<String> testAdIds = config.getAdMobAdCodes();
        String[] testDevices = testAdIds.toArray(new String[testAdIds.size()]);

        // The status reported to this listener is not acted on; withConsentExtras later reads the
        // request location from the same ConsentInformation instance.
        ConsentInformation consentInformation = ConsentInformation.getInstance(MainApplication.getInstance());
        consentInformation.requestConsentInfoUpdate(testDevices, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
            }
        });

        // create interstitial
        interstitial = getInstance().createInterstitial(context, new AdListener() {
            // Attached to the interstitial built just above, after the config parse so
            // createInterstitial finds the "inter" entry; closing the ad starts the longer
            // cooldown through startCooldown.
            @Override
            public void onAdClosed() {
                AdManager.getInstance().startCooldown();

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdManager.getInstance().clearInterstitial(interstitial);
            }
        });

        // rewarded video ad
        rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        // This object receives the rewarded video callbacks, whose bodies below are empty.
        rewardedAd.setRewardedVideoAdListener(this);
    }

    private void fetchAdConfig() {
        // Requests the config through FeedLoader as a String response.
        FeedParams adConfigParams = new FeedParams(UrlBuilder.appendAppParams("https://feeds.example/feeds-1.0/ads/getAllAds"),
                String.class,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        if (response != null) {
                            try {
                                // parseConfig replaces config before the status check, so a
                                // response with any other status code is parsed, not stored, and
                                // then replaced by the bundled config.
                                parseConfig(response.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                loadBundledConfig();
                                return;
                            }
                            // Only a response with status code 2000 is persisted, together with
                            // the time that loadConfig's daily refresh check reads.
                            if (config != null && config.getStatusCode() == 2000) {
                                AppSettings.putString(MainApplication.getInstance(), PREFF_AD_CONFIG, response.toString());
                                AppSettings.putLong(MainApplication.getInstance(), PREFF_AD_CONFIG_TIMESTAMP, System.currentTimeMillis());
                            } else {
                                loadBundledConfig();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error keeps whatever config is already loaded and falls back to the
                // bundled file only when there is none.
                if (config == null) {
                    loadBundledConfig();
                }
            }
        });
        FeedLoader.getInstance().load(adConfigParams);
    }

    private void loadBundledConfig() {
        try {
            // A read or parse error is printed and leaves config as it was, since the assignment
            // in parseConfig is never reached.
            parseConfig(AppUtils.readStreamToString(MainApplication.getInstance().getResources().openRawResource(R.raw.ads_config)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads both intervals from the "inter" entry and restarts the clock. If the current delay
     * no longer equals the configured initial delay, as after startCooldown, the time gap is used;
     * otherwise the initial delay stays. Example: delay 30, gap 300 and a current delay of 300000
     * give a 300000 ms wait from now.
     */
    public void updateCooldown() {
        if (LoginManager.getInstance().isAccountLocked()) {
            AdsConfig.Ads ad = findAd("inter");
            if (ad != null) {
                interstitialMaxDelay = ad.getTimeGap() * 1000;
                if (interstitialDelay != (ad.getDelay() * 1000)) {
                    interstitialDelay = interstitialMaxDelay;
                } else {
                    interstitialDelay = ad.getDelay() * 1000;
                }
                lastLoadTime = System.currentTimeMillis();
            }
        }
    }

    private void parseConfig(String adConfig) {
        config = new Gson().fromJson(adConfig, AdsConfig.class);
        if (config != null) {
            // Goes through getInstance, which returns this same singleton, so it reads the config
            // just assigned.
            ArrayList<AdsConfig.Ads> ads = AdManager.getInstance().getAds("feed");
            if (ads != null) {
                for (AdsConfig.Ads ad : ads) {
                    // Values 1, 2 and 3 fill the three slots and other values are ignored; a later
                    // ad with the same value overwrites an earlier one, and slots are never
                    // cleared here, so a slot missing from a new config keeps its previous ad.
                    switch (ad.getFirstPlacementValue()) {
                        case 1:
                            primaryFeedAd = ad;
                            break;
                        case 2:
                            secondaryFeedAd = ad;
                            break;
                        case 3:
                            tertiaryFeedAd = ad;
                            break;
                    }
                }
            }
        }
    }

    public AdsConfig.Ads getPrimaryFeedAd() {
        if (primaryFeedAd != null) {
            return primaryFeedAd;
        }
        return null;
    }

    public AdsConfig.Ads getSecondaryFeedAd() {
        if (secondaryFeedAd != null) {
            return secondaryFeedAd;
        }
        return null;
    }

    public AdsConfig.Ads getTertiaryFeedAd() {
        if (tertiaryFeedAd != null) {
            return tertiaryFeedAd;
        }
        return null;
    }

    /**
     * The type comes from the second placement value, or -1 when there is no primary feed ad.
     */
    public int getPrimaryAdType() {
        if (primaryFeedAd != null) {
            return primaryFeedAd.getSecondPlacementValue();
        }
        return -1;
    }

    /**
     * Missing slots fall back down the chain tertiary, secondary, primary, -1; e.g. with only a
     * primary ad whose second value is 2, all three getters return 2.
     */
    public int getSecondaryAdType() {
        if (secondaryFeedAd != null) {
            return secondaryFeedAd.getSecondPlacementValue();
        }
        return getPrimaryAdType();
    }

    public int getTertiaryAdType() {
        if (tertiaryFeedAd != null) {
            return tertiaryFeedAd.getSecondPlacementValue();
        }
        return getSecondaryAdType();
    }

    // adds the non-personalized ads flag to a request builder when the user is in the EEA or unknown
    private Object withConsentExtras(Object builder) {
        // Takes and returns Object so one helper serves both AdRequest.Builder and
        // PublisherAdRequest.Builder; the same instance comes back, and any other type passes
        // through untouched.
        if (ConsentInformation.getInstance(MainApplication.getInstance()).isRequestLocationInEeaOrUnknown()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            if (builder instanceof PublisherAdRequest.Builder) {
                ((PublisherAdRequest.Builder) builder).addNetworkExtrasBundle(AdMobAdapter.class, extras);
            } else if (builder instanceof AdRequest.Builder) {
                ((AdRequest.Builder) builder).addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
        }
        return builder;
    }

    // rewarded ad

    public void loadRewardedAd() {
        if (LoginManager.getInstance().isAccountLocked()) {
            // Requests a load only when rewardedAd.isLoaded() is false. rewardedAd is null until init has
            // run.
            if (!rewardedAd.isLoaded()) {
                rewardedAd.loadAd("ca-app-pub-x/x", new AdRequest.Builder().build());
            }
        }
    }

    public RewardedVideoAd getRewardedAd() {
        return rewardedAd;
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    public void clearInterstitial(Object interstitial) {

    }
}
