/*
 * Shows the sticker store as a swipe-refresh list with a bottom promotion bar that sells a
 * subscription. onCreateView keeps one inflated view and calls fetchProducts. onResponse stores
 * the list and the promotional SKU, or fills emptyContainer with a network or generic error view,
 * and checkPurchaseStatus then asks PurchaseManager for prices of every sticker SKU plus the
 * promotional one. When prices arrive, refreshPromotion writes the price text, tags the bar and
 * may open the introductory purchase dialog. Tapping the bar asks for login, loads the
 * subscription status and launches the purchase, whose end calls onFinished to redraw.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.PurchaseAllowed;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.payment.SkuDetails;
import com.solderia.rippleeffectmaker.util.ApiRequestUtils;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.PurchaseDialog;
import com.solderia.rippleeffectmaker.view.StickerAdapter;
import com.solderia.rippleeffectmaker.view.lists.NativeAdAdapter;
import com.solderia.rippleeffectmaker.view.stickers.StickerList;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class StoreFragment extends BaseFeedFragment implements View.OnClickListener, PurchaseManager.FinishListener, ErrorStateView.RetryListener {

    private View fragmentView;
    /**
     * Error view built by the latest failed load, placed by showErrorView inside emptyContainer.
     */
    private View errorView;
    private LinearLayout emptyContainer;

    private ProgressBar progressBar;

    private StickerAdapter stickersAdapter;
    private NativeAdAdapter itemAdapter;

    /**
     * Set to true by pull-to-refresh and retry and passed as the refresh argument; the first load
     * passes false directly.
     */
    private boolean fetching = false;
    /**
     * Promotional SKU from the last StickerList; while it is empty or null, no promotion price can
     * be shown or bought.
     */
    private String productId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (fragmentView == null) {
            // Inflate the layout for this fragment
            fragmentView = this.inflater.inflate(R.layout.fragment_product_store,
                    container, false);

            emptyContainer = (LinearLayout) fragmentView.findViewById(R.id.llEmptyContent);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            recyclerView = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);
            if (fragmentView.findViewById(R.id.bottomView) != null)
                fragmentView.findViewById(R.id.bottomView).setVisibility(View.GONE);

            stickersAdapter = new StickerAdapter(hostActivity, this);
            itemAdapter = new NativeAdAdapter(hostActivity, this);
        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove fragmentView if the parent is not null.
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }
        }


        requestLoad();
        progressBar.setVisibility(View.VISIBLE);
        // Each onCreateView, including reuse of the kept view, starts a fresh non-refresh fetch
        // with the progress bar showing.
        fetchProducts(false);
        return fragmentView;
    }

    private void fetchProducts(boolean refresh) {
        LightxCommunity.fetchStickerList(this, this, refresh);
    }

    @Override
    public void onResponse(Object response) {

        recyclerView.stopRefreshing();
        progressBar.setVisibility(View.GONE);
        // The promotional SKU is stored before the items are checked, so an answer with no items
        // still keeps it for the price lookup below.
        if (response != null && response instanceof StickerList) {
            StickerList list = (StickerList) response;

            productId = list.getPromotionalSkuId();

            if (list.getItems() != null && list.getItems().size() > 0){
                items = list.getItems();
                // Non-empty list: remove any error view, fetch prices and size the adapter to the
                // new list.
                if (items != null && items.size() > 0) {
                    hideEmptyContainer();
                    clearLoggedInViews();
                    checkPurchaseStatus();
                    adapter.setCountAndRefresh(getItemCount());
                    return;
                }
            }

            // An error view is built only when no list has been loaded before; the connection
            // state picks the network or generic message.
            if (items == null) {
                ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);

                boolean conn = AppUtils.isNetworkConnected();
                if (conn) {
                    errorView = errorStateView.getGenericErrorView();
                } else {
                    errorView = errorStateView.getNetworkErrorView();
                }

                showErrorView();
            }
        }
        // Every path that did not return ends here, so items is not left null after an answer and
        // the promotional SKU price is still requested.
        items = new ArrayList<>();
        checkPurchaseStatus();
    }

    private void requestLoad() {
        initRecycler(false);
    }

    @Override
    public int getItemCount() {
        // Adds the base class's loading count to the item total; before any answer, null items
        // give 0 rows.
        if (items != null)
            return items.size() + loading;
        return 0;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        recyclerView.stopRefreshing();
        progressBar.setVisibility(View.GONE);

        // Every failed request builds an error view, but showErrorView drops it while a non-empty
        // list is shown.
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);

        boolean conn = AppUtils.isNetworkConnected();
        if (conn) {
            errorView = errorStateView.getGenericErrorView();
        } else {
            errorView = errorStateView.getNetworkErrorView();
        }

        showErrorView();

    }

    @Override
    public void onRefresh() {
        // Offline, the spinner is stopped at once and the activity shows its network error instead
        // of sending a request.
        if (AppUtils.isNetworkConnected()) {
            recyclerView.setRefreshing(true);
            fetching = true;
            fetchProducts(fetching);
        } else {
            recyclerView.stopRefreshing();

            hostActivity.showNetworkError();
        }
    }

    @Override
    public void onClick(View v) {
        int vID = v.getId();
        switch (vID) {
            case R.id.bottomPromotionView:
                if (AppUtils.isNetworkConnected()) {

                    Object tag = v.getTag();
                    // The intent is tracked before either branch, including the one that only
                    // opens the pro page.
                    PurchaseManager.getInstance().trackPurchaseIntent("Store","Store-Promotion");

                    // refreshPromotion sets the tag only once SkuDetails for productId exist, so a
                    // tagged bar with a SKU leads to login and purchase; otherwise the pro page
                    // opens through the deep-link extra.
                    if (tag != null && !TextUtils.isEmpty(productId)) {
                        hostActivity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                            @Override
                            public void onUserInfo(UserInfo userInfo) {
                                // startPurchase asks for login again itself before loading the
                                // subscription status.
                                startPurchase(productId);
                            }
                        }, Constants.LoginIntentType.START_PURCHASE);
                    } else {
                        Intent i = new Intent(hostActivity, LightxFragmentActivity.class);
                        i.putExtra("bundle_key_deeplink", R.id.ProPage);
                        hostActivity.startActivity(i);
                    }
                } else {
                    hostActivity.showNetworkError();
                }
                break;
            case R.id.btnBack:
                super.goBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRetryClicked() {
        // Retry restores the list area and refetches with the refresh flag set.
        progressBar.setVisibility(View.VISIBLE);
        hideEmptyContainer();

        fetching = true;
        recyclerView.setVisibility(View.VISIBLE);
        fetchProducts(fetching);
    }

    public void showErrorView() {
        // A non-empty list always wins over an error; otherwise the adapter is emptied and
        // emptyContainer holds only errorView.
        if (items != null && items.size() > 0)
            return;
        if (errorView != null) {
            if (adapter != null) {
                adapter.setCountAndRefresh(0);
            }
            emptyContainer.removeAllViews();
            emptyContainer.addView(errorView);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Refreshes the complete list (other than shown by adapter)
     */
    public void refreshList() {
        //will refresh promotion view
        refreshPromotion();

        //Check if fragment is attached before notifying relatedlist
        if (!isDetached() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void hideEmptyContainer() {
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 8) {
            return stickersAdapter.createViewHolder(parent, viewType);
        }

        return new NativeAdAdapter.AdViewHolder(inflater.inflate(R.layout.layout_ads, parent, false));
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {
        Base b = getItem(position);
        if (b instanceof Stickers) {
            stickersAdapter.bindStickerView(viewHolder, (Stickers) b, position);
        } else {
            itemAdapter.bindAd(viewHolder, b, position);
        }
    }

    @Override
    public int getItemType(int position) {
        Base s = getItem(position);
        if (s instanceof Stickers) {
            return 8;
        }
        return position + 9;
    }

    private void refreshPromotion() {
        // Needs an active host activity, a non-empty list and a view holding the promotion bar;
        // otherwise nothing changes.
        if (hostActivity != null && hostActivity.isActivityActive()){
            // refresh promotion
            if (items != null && items.size() != 0 && fragmentView != null && fragmentView.findViewById(R.id.bottomPromotionView) != null) {
                // Premium users never see the bar; others get it shown and clickable even before
                // any price is known.
                if (LoginManager.getInstance().isPremium()) {
                    fragmentView.findViewById(R.id.bottomPromotionView).setVisibility(View.GONE);
                } else {
                    fragmentView.findViewById(R.id.bottomPromotionView).setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(productId)) {
                        SkuDetails skuDetails = PurchaseManager.getInstance().getSkuDetails(productId);
                        if (skuDetails != null) {
                            String string1 = hostActivity.getResources().getString(R.string.access_all_features);
                            ((TextView) fragmentView.findViewById(R.id.text)).setText(string1);

                            // For example, a SKU lasting 12 months reads as 12, the months string,
                            // then "for" and its price.
                            String string2 = skuDetails.getDurationInMonths() + " " + hostActivity.getResources().getString(R.string.months) + " for " + skuDetails.getPrice();

                            // With an introductory period the main line shows that period and its
                            // price, and subtext1 adds the regular price billed yearly; without
                            // one, subtext1 is hidden.
                            if (!TextUtils.isEmpty(skuDetails.getIntroductoryPeriod())) {
                                //if offer exists
                                string2 = skuDetails.getIntroductoryPeriod() + " for " + skuDetails.getIntroductoryPrice();
                                fragmentView.findViewById(R.id.subtext1).setVisibility(View.VISIBLE);
                                String string3 = "then " + skuDetails.getPrice() + " " + "billed yearly";
                                ((TextView) fragmentView.findViewById(R.id.subtext1)).setText(string3);
                            } else {
                                fragmentView.findViewById(R.id.subtext1).setVisibility(View.GONE);
                            }
                            ((TextView) fragmentView.findViewById(R.id.subtext)).setText(string2);
                            // Tagging the bar with the SKU is what lets onClick take the purchase
                            // path.
                            fragmentView.findViewById(R.id.bottomPromotionView).setTag(productId);
                        }

                        // Called on every refresh that has a SKU; showIntroPopup itself checks for
                        // SkuDetails and the visit counter.
                        showIntroPopup(true);
                    }
                    fragmentView.findViewById(R.id.bottomPromotionView).setOnClickListener(this);
                }
            }
        }
    }

    public void showIntroPopup(boolean firstFlag) {
        // The popup is skipped in test mode, when sync is enabled, with no SKU or without its
        // SkuDetails.
        if (hostActivity.isActivityActive() && !Constants.isTestMode && !LoginManager.getInstance().isSyncEnabled()) {
            if (!TextUtils.isEmpty(productId)) {
                SkuDetails skuDetails = PurchaseManager.getInstance().getSkuDetails(productId);
                if (skuDetails != null) {
                    if (firstFlag) {
                        // the popup is shown on the second visit only
                        int count = AppSettings.getInt(hostActivity, "PREFF_INTRODUCTORY_POPUP_SHOWN_ONVISIT", -1);
                        // Counter steps: the stored default -1 becomes 0 on the first call with no
                        // dialog, 0 becomes 1 on the next call with the dialog shown, and from 1
                        // on nothing happens.
                        if (count < 1) {
                            if (count == 0) {
                                AppSettings.putInt(hostActivity, "PREFF_INTRODUCTORY_POPUP_SHOWN_ONVISIT", 1);
                                new PurchaseDialog(hostActivity, this, skuDetails).show();

                                // Setting isTestMode after showing makes the guard above reject
                                // every later call while it stays true.
                                Constants.isTestMode = true;
                            }else {
                                AppSettings.putInt(hostActivity, "PREFF_INTRODUCTORY_POPUP_SHOWN_ONVISIT", 0);
                            }
                        }

                    } else {
                        // This path ignores the visit counter, records its own flag and always
                        // shows the dialog once the guards pass.
                        AppSettings.putInt(hostActivity, "PREFF_INTRODUCTORY_POPUP_SHOWN_ONFAILURE", 1);

                        new PurchaseDialog(hostActivity, this, skuDetails).show();

                        Constants.isTestMode = true;
                    }
                }
            }
        }
    }

    @Override
    public void onTabSelected2(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    @Override
    public void onPrepare() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onSelectedChanged(boolean wasSelected) {
        super.onSelectedChanged(wasSelected);
        // Redraws the rows and the promotion bar whenever the selection state changes.
        onPrepare();
        refreshPromotion();
    }

    private void checkPurchaseStatus() {
        // Premium users need no prices, so nothing is fetched.
        if (!LoginManager.getInstance().isPremium()) {

            ArrayList<String> productIds = new ArrayList<>();
            // Only Stickers rows with a non-empty SKU are collected; ads and other items are
            // skipped.
            for (Object f : items) {
                if (f instanceof Stickers) {
                    String skuId = ((Stickers) f).getSkuId();
                    if (!TextUtils.isEmpty(skuId)) {
                        productIds.add(skuId);
                    }
                }
            }

            // The promotional SKU goes in a separate second list.
            ArrayList<String> productIds1 = new ArrayList<>();
            if (!TextUtils.isEmpty(productId)) {
                productIds1.add(productId);
            }
            PurchaseManager.getInstance().fetchProducts(hostActivity, productIds, productIds1, new PurchaseManager.Callback() {
                @Override
                public void onComplete() {
                    // Once prices are loaded, the rows are redrawn and the promotion bar can show
                    // its price text.
                    onPrepare();
                    refreshPromotion();
                }
            });

        }
    }

    @Override
    public void onFinished(int status) {
        //refresh list
        onPrepare();
        // Every status value gets the same redraw of the rows and the promotion bar.
        refreshPromotion();
    }

    /**
     * Requires login, then loads a PurchaseAllowed answer from the subscription service before
     * launching the purchase for the given SKU id, with a progress indicator covering the request.
     */
    public void startPurchase(final String skuDetails){
        hostActivity.requireLoginWithType(new LoginManager.UserInfoCallback() {
            @Override
            public void onUserInfo(UserInfo userInfo) {
                hostActivity.showDefaultProgress(true);
                FeedParams fp = new FeedParams("https://service.example/andor-login-1.0/subscription/systemUserSubscription", PurchaseAllowed.class, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        hostActivity.hideProgress();
                        PurchaseAllowed purchaseAllowedModel = (PurchaseAllowed) response;
                        if (purchaseAllowedModel != null) {
                            // Only status 0 launches the purchase; 2, 3 and 4 show the
                            // already-subscribed error, and only when a sync is pending; any other
                            // value does nothing.
                            switch (purchaseAllowedModel.getSystemUserSubscription()) {
                                case 0:
                                    PurchaseManager.getInstance().launchPurchase(hostActivity, StoreFragment.this, skuDetails);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    if (LoginManager.getInstance().isPendingSync()){
                                        hostActivity.showErrorResource(R.string.ALREADY_SUBSCRIBED);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the progress is hidden and a generic error is shown; no
                        // purchase starts.
                        hostActivity.hideProgress();
                        hostActivity.showErrorResource(R.string.generic_error);
                    }
                });
                // The request skips the cache and carries a signed form of the user's system
                // reference key as its page token.
                fp.setUseCache(false);
                fp.setPageToken(ApiRequestUtils.signSingle(LoginManager.getInstance().getUserInfo().getSystemRefKey()));
                FeedLoader.getInstance().load(fp);
            }
        }, Constants.LoginIntentType.START_PURCHASE);
    }
}
