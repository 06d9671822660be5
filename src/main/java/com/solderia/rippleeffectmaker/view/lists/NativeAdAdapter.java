/*
 * Fills ad rows of a RecyclerView with native ads from AdMob or Facebook Audience Network and
 * caches the result per list position. adStates maps a position to an AdState whose state is -1
 * while loading, 1 once loaded with its view stored, and 2 after a failure. bindAd starts a load
 * only for a position with no entry, using the configured server. A failed load tries the other
 * network once with isRetry set, so a position makes at most two requests until the map is
 * cleared. When a load succeeds and the row view still carries that position as its tag,
 * fragment.onTabSelected2 is called with the position. All of this runs only while LoginManager
 * reports the account locked; otherwise the row is emptied.
 */
package com.solderia.rippleeffectmaker.view.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.AdsConfig;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.EditToolView;

import java.util.concurrent.ConcurrentHashMap;

public class NativeAdAdapter extends EditToolView {
    /**
     * Keyed by adapter position, not by ad; after clearAdStates the next bind of each position
     * requests a new ad.
     */
    private ConcurrentHashMap<Integer, AdState> adStates;

    public NativeAdAdapter(Context context, ToolbarFragment fragment) {
        super(context, fragment);
        adStates = new ConcurrentHashMap<>();
    }

    public void clearAdStates() {
        if (adStates != null) {
            adStates.clear();
        }
    }

    @Override
    public View getPopulatedView() {
        return null;
    }

    /**
     * Items that are not AdsConfig.Ads return without touching the holder.
     */
    public void bindAd(RecyclerView.ViewHolder holder, Base base, int position) {
        if (!(base instanceof AdsConfig.Ads)) {
            return;
        }

        AdsConfig.Ads ads = (AdsConfig.Ads) base;

        final ViewGroup viewGroup = (ViewGroup) holder.itemView;

        if (LoginManager.getInstance().isAccountLocked()){
            AdState adState = adStates.get(position);
            AdViewHolder ad_holder = (AdViewHolder) holder;

            // The load callbacks compare this tag with their position to tell whether the row
            // still shows that position after recycling.
            ad_holder.itemView.setTag(position);
            // Recycled content is cleared unless this position has a loaded ad. A position in
            // state 2 therefore stays empty, and one in state -1 stays empty until its callback
            // fires.
            if (adState == null || adState.state != 1) viewGroup.removeAllViews();

            if (adState == null) {
                if (ads == null) return;
                // The entry is stored before the request so a second bind of the same position
                // sees a non-null state and starts no duplicate load; the listeners also read this
                // entry back.
                adStates.put(position, new AdState());
                String adServer = ads.getAdServer();
                // Any other server value leaves the entry at -1 with no request, so that position
                // stays empty until the states are cleared.
                if (adServer.equals("admob")) {
                    loadAdMob((ViewGroup) ad_holder.itemView, position, ads, false);
                } else if (adServer.equals("fb")) {
                    loadFacebookAd((ViewGroup) ad_holder.itemView, position, ads, false);
                }
            } else if (adState.state == 1) {

                View existingView = adState.adView;
                // Compares the row's first child with the stored ad view before rebuilding the row
                // around it.
                if (viewGroup.getChildAt(0) != existingView) {
                    ad_holder.itemView.setTag(position);
                    viewGroup.removeAllViews();
                    viewGroup.setVisibility(View.VISIBLE);


                    // An Android View may have only one parent, so the cached ad view is detached
                    // from its previous row before being added here.
                    if (adState.adView.getParent() != null)
                        ((ViewGroup) adState.adView.getParent()).removeAllViews();

                    // A wrapper layout is inflated for each attach, and the custom font is applied
                    // to every text view inside it, including the ad's own.
                    View adView = LayoutInflater.from(activity).inflate(R.layout.layout_nativead_parent, null);
                    ViewGroup parentLayout = (ViewGroup) adView.findViewById(R.id.parentAdLayout);
                    parentLayout.addView(adState.adView);
                    FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, adView);
                    viewGroup.addView(adView);
                }
            }

        }else {
            viewGroup.removeAllViews();
        }




    }

    private void loadAdMob(final ViewGroup viewGroup, final int position, final AdsConfig.Ads ads, final boolean isRetry) {
        if (LoginManager.getInstance().isAccountLocked()) {
            String adCode = ads.getAdMobCode();
            final NativeExpressAdView view;
            view = new NativeExpressAdView(activity);
            view.setAdUnitId(adCode);

            // The AdMob request uses a fixed 320 by 300 size.
            view.setAdSize(new AdSize(320, 300));
            view.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errCode) {
                    super.onAdFailedToLoad(errCode);
                    try {
                        AdState adState = adStates.get(position);
                        // Marks the position failed and, on a first attempt only, falls back to
                        // Facebook. If the entry has been cleared meanwhile, the null entry throws
                        // here and the catch ends the callback without a fallback.
                        adState.state = 2;
                        adStates.put(position, adState);
                        if (!isRetry) loadFacebookAd(viewGroup, position, ads, true);
                    } catch (Exception e) {
                        e.printStackTrace();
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
                        AdState adState = adStates.get(position);
                        adState.state = 1;
                        // The loaded view is only stored here; bindAd attaches it on a later bind
                        // of the position.
                        adState.adView = view;
                        adStates.put(position, adState);

                        if (LoginManager.getInstance().isAccountLocked()){
                            // The tag is stored as an Integer and unboxed by the cast. The
                            // fragment is notified only if this row still shows the same position.
                            if (viewGroup != null && (int) viewGroup.getTag() == position) {
                                fragment.onTabSelected2(position);
                            }
                        }else {
                            // If the account state changed while the ad was loading, the row is
                            // emptied instead.
                            viewGroup.removeAllViews();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // The request is asynchronous; the listener above receives the result.
            view.loadAd(new AdRequest.Builder().build());


        }



    }

    public void loadFacebookAd(final ViewGroup viewGroup, final int position, final AdsConfig.Ads ads, final boolean isRetry) {
        if (LoginManager.getInstance().isAccountLocked()){
            // Facebook uses getAdCode, while AdMob uses getAdMobCode from the same config.
            String adCode = ads.getAdCode();

            final NativeAd nativeAd = new NativeAd(activity, adCode);

            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onError(Ad octerOpage, AdError adError) {
                    try {
                        final AdState adState = adStates.get(position);
                        // Mirrors the AdMob failure path: mark state 2 and, on a first attempt
                        // only, fall back to AdMob.
                        adState.state = 2;
                        adStates.put(position, adState);
                        if (!isRetry) loadAdMob(viewGroup, position, ads, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        final AdState adState = adStates.get(position);
                        adState.state = 1;
                        // Render the ad into a view:
                        NativeAdView.Type type = NativeAdView.Type.HEIGHT_300;
                        // The ad is rendered into Facebook's fixed 300-high native template, and
                        // that view is cached as this position's ad.
                        adState.adView = NativeAdView.render(activity, nativeAd, type);
                        adStates.put(position, adState);
                        if (LoginManager.getInstance().isAccountLocked()){
                            if (viewGroup != null && (int) viewGroup.getTag() == position) {
                                fragment.onTabSelected2(position);
                            }

                        }else {
                            viewGroup.removeAllViews();
                        }


                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                }


            };
            nativeAd.setAdListener(nativeAdListener);


            // Asks the SDK to cache all media before onAdLoaded fires.
            nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);

        }



    }

    public static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AdState {
        /**
         * -1 means a load is pending; the listeners set 1 on success and 2 on failure.
         */
        private int state = -1;
        private View adView;
    }
}
