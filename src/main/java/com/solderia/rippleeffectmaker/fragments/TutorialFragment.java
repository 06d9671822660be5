/*
 * Loads a list of video tutorials from a fixed feed URL through `FeedLoader` and shows them in its
 * own recycler, built with `TutorialAdapter`. The inherited `recyclerView` and `adapter` are not
 * used. Feed ads are spliced in by the inherited `clearLoggedInViews`. `toDataIndex`,
 * `getItemCount` and an empty `onProgress` are overridden, so there are no header rows, no loader
 * row and no paging. Pull-to-refresh and retry set `refreshing`, which forces a fresh load and
 * makes the response stop the spinner and release old ads. An empty or failed load shows an error
 * view in `emptyContent`.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.Tutorial;
import com.solderia.rippleeffectmaker.models.Tutorials;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.Holders;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.adapter.TutorialAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TutorialFragment extends BaseFeedFragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener, Response.Listener,
        Callbacks.AdapterCallback, Callbacks.ProgressCallback, ErrorStateView.RetryListener {

    private SwipeRefreshRecyclerView tutorialList;
    private TutorialAdapter tutorialViewFactory;
    private ItemAdapter tutorialAdapter;
    private ProgressBar progressBar;
    /**
     * When true, the next request is made with force refresh, and the next response stops the pull
     * spinner.
     */
    private boolean refreshing = false;
    private LinearLayout adContainer;
    private View errorView;
    private LinearLayout emptyContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = this.inflater.inflate(R.layout.fragment_tutorial, container, false);
        // The view is inflated again on every `onCreateView`, and each time it starts a new load.
        adContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);
        tutorialList = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);
        tutorialList.setOnRefreshListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyContent = (LinearLayout) rootView.findViewById(R.id.llEmptyContent);

        tutorialViewFactory = new TutorialAdapter(hostActivity, this);

        // This must be set before any response: `clearLoggedInViews` and `getPostCount` rely on it
        // not being null.
        adIndices = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
        tutorialList.setVisibility(View.VISIBLE);
        tutorialList.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) tutorialList.getItemAnimator()).setSupportsChangeAnimations(false);

        tutorialAdapter = new ItemAdapter();
        // `items` is still null here, so the adapter starts with zero rows.
        tutorialAdapter.setItems(getItemCount(), this);
        tutorialList.setAdapter(tutorialAdapter);

        progressBar.setVisibility(View.VISIBLE);

        // Without a network only the host's error is shown. The request below is still sent and
        // may be answered by the loader, or fail into `onErrorResponse`.
        if (!AppUtils.isNetworkConnected()) {
            hostActivity.showNetworkError();
        }

        loadTutorials();

        return rootView;
    }

    @Override
    public void loadData() {

    }

    private void loadTutorials() {
        fetchTutorials(this);
    }

    private void fetchTutorials(Response.Listener listener) {
        // The fragment is both the success and error listener; only `onLoadMore`-style paging is
        // absent.
        FeedParams feedParams = new FeedParams("https://feeds.example/andor-feeds-1.0/notifications/videoTutorials", Tutorials.class, listener, this);
        feedParams.setForceRefresh(refreshing);
        FeedLoader.getInstance().load(feedParams);
    }

    @Override
    protected int toDataIndex(int position) {
        // There are no header rows here, so adapter positions equal `items` indexes.
        return position;
    }

    @Override
    public int getItemCount() {
        // Before the first response there are no rows. Inserted ads are already part of items.
        if (items == null) {
            // Before the first response there are no rows; ads already sit inside `items`, and no
            // loader row is ever added.
            return 0;
        }
        return items.size();
    }

    @Override
    public void onProgress(int position) {

    }

    @Override
    public void onRetryClicked() {
        // Clears the old error view so an error from this attempt builds a new one. Unlike
        // `onRefresh`, a retry does not check the network first.
        errorView = null;
        progressBar.setVisibility(View.VISIBLE);
        emptyContent.setVisibility(View.GONE);
        emptyContent.removeAllViews();
        refreshing = true;
        loadTutorials();
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isNetworkConnected()) {
            refreshing = true;
            errorView = null;
            emptyContent.setVisibility(View.GONE);
            emptyContent.removeAllViews();
            loadTutorials();
        } else {
            // Offline, the spinner is stopped at once and the current list stays as it is.
            tutorialList.stopRefreshing();
            hostActivity.showNetworkError();
        }
    }

    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);

        if (refreshing) {
            tutorialList.stopRefreshing();
            // On a refresh, ads in the old rows are released before the list is replaced.
            tutorialViewFactory.releaseAds();
            refreshing = false;
        }

        if (response instanceof Tutorials) {
            Tutorials ret = (Tutorials) response;
            // The whole list is replaced by the response, so ad positions must be computed again
            // from scratch.
            items = ret.getItems();

            if (items != null && items.size() > 0) {
                // Inserts ads into the new list, resets `adIndices`, and posts the banner refresh
                // event.
                clearLoggedInViews();
                tutorialAdapter.setCountAndRefresh(getItemCount());
            } else {
                adIndices = new ArrayList<>();

                ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
                if (AppUtils.isNetworkConnected()) {
                    // An empty result shows the generic error when online and the network error
                    // otherwise.
                    errorView = errorStateView.getGenericErrorView();
                } else {
                    errorView = errorStateView.getNetworkErrorView();
                }
                showErrorView();
            }
        }
    }

    public void showErrorView() {
        // An error view never covers a list that already has rows, so a failed refresh keeps the
        // old tutorials visible.
        if (items != null && items.size() > 0) {
            return;
        }

        if (errorView != null) {
            // Removing old children first keeps a second error from stacking under the first.
            emptyContent.removeAllViews();
            emptyContent.addView(errorView);
            emptyContent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected()) {
            // The error view is built either way, but `showErrorView` only displays it when there
            // are no rows.
            errorView = errorStateView.getGenericErrorView();
        } else {
            errorView = errorStateView.getNetworkErrorView();
        }

        progressBar.setVisibility(View.GONE);
        showErrorView();
        if (refreshing) {
            tutorialList.stopRefreshing();
            refreshing = false;
        }
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        // The factory receives the data index, which here is the same as the position.
        tutorialViewFactory.bindViewHolder(holder, getTutorialItem(position), toDataIndex(position));
    }

    private Base getTutorialItem(int position) {
        int index = toDataIndex(position);
        // Returns null for positions past the list; `items` must not be null when this is called.
        if (index >= 0 && !(index >= items.size()))
            return (Base) items.get(index);
        return null;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        return tutorialViewFactory.createViewHolder(parent, type);
    }

    @Override
    public int getItemType(int i) {
        // Tutorials share type 0. Any other row, such as an inserted ad, gets its own type `i +
        // 1`, so its holder is not reused at another position.
        if (getTutorialItem(i) instanceof Tutorial) {
            return 0;
        } else {
            return i + 1;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adRefreshEvent(Holders.Spacer spacer) {
        if (isDetached())
            return;

        // Banners are loaded into this fragment's own `llAdView` container, keyed by the class
        // name.
        if (LoginManager.getInstance().isAccountLocked())
            AdManager.getInstance().loadBanner(hostActivity, getAdContainer(), getClass().getName(), "home");
    }

    @Override
    public ViewGroup getAdContainer() {
        return adContainer;
    }
}
