/*
 * Lists upload competitions in a swipe-to-refresh feed under an events toolbar. onCreateView
 * builds the view tree once and then reuses it, and every call requests the feed through
 * FeedLoader. onResponse fills items or replaces the list area with an error view, while
 * onErrorResponse shows the error view alone. A CompetitionAdapter creates and binds the rows, and
 * positions map one to one onto items with no header row. The refreshing flag, set by pull to
 * refresh or by the retry button, makes the next request bypass the cache and is cleared when its
 * response arrives.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarEvents;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.CompetitionList;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.CompetitionAdapter;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class EventsFragment extends BaseFeedFragment implements ErrorStateView.RetryListener {

    private ProgressBar progressBar;
    private LinearLayout emptyContainer;
    private ActionBarEvents actionBarView;
    /**
     * Creates and binds every row; the base adapter only forwards to it through createViewHolder
     * and bindViewHolder.
     */
    private CompetitionAdapter itemBinder;
    private boolean refreshing = false;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view tree is built only on the first call; later calls reuse it.
        if (rootView == null) {
            rootView = this.inflater.inflate(R.layout.fragment_feed, container, false);

            recyclerView = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            emptyContainer = (LinearLayout) rootView.findViewById(R.id.llEmptyContent);
            loggedInContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);

            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            actionBarView = new ActionBarEvents(activity);
            actionBarView.setActionBarTitle(activity.getResources().getString(R.string.string_events));

            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.addView(actionBarView);

            initRecycler(false);
            itemBinder = new CompetitionAdapter(activity, this);
            // The adapter is set only after itemBinder exists, since creating or binding any row
            // goes through it.
            recyclerView.setAdapter(adapter);

            progressBar.setVisibility(View.VISIBLE);

        } else {
            // A reused view that is still attached to its old container must be removed from it
            // first, because a view can have only one parent.
            if(rootView.getParent() != null) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        }

        if (!AppUtils.isNetworkConnected())
            activity.showNetworkError();

        // The feed is requested on every onCreateView, including when the view tree was reused.
        loadFeed();

        AnalyticsManager.getInstance().trackScreenView(activity, getScreenCategory());

        return rootView;
    }

    private void loadFeed() {
        // Fetches the first 50 competitions as a single page.
        requestFeed(0, 50, this);
    }

    private void requestFeed(int start, int rows, com.android.volley.Response.Listener listener) {
        String url = "https://backend.example/andor-feeds-1.0/engagement/uploadCompetitions?start="+start+"&rows="+rows;

        FeedParams params = new FeedParams(url, CompetitionList.class, listener, this);
        params.setForceRefresh(refreshing);
        FeedLoader.getInstance().load(params);
    }

    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);

        // A refresh also asks the binder to reload its ads before the new list is shown.
        if (refreshing) {
            recyclerView.stopRefreshing();
            itemBinder.refreshAds();
            refreshing = false;
        }

        if (response instanceof CompetitionList) {
            CompetitionList competitionList = (CompetitionList) response;

            items = competitionList.getItems();
            // Here an empty list counts as a failure, just like a null list, and leads to the
            // error view.
            if (items != null && items.size() > 0) {
                clearLoggedInViews();
                adapter.setCountAndRefresh(getItemCount());
                sendImpression();
                return;
            }
        }

        // On failure, ad slots are cleared and the count refreshed so the old rows disappear
        // before the error view is added.
        adIndices = new ArrayList<>();
        adapter.setCountAndRefresh(getItemCount());
        // Show the error state.
        emptyContainer.removeAllViews();
        ErrorStateView errorStateView = new ErrorStateView(activity, this);

        View view;

        // The generic error is shown when a connection exists and the network error otherwise;
        // connectivity is checked at response time.
        if(AppUtils.isNetworkConnected()){
            view = errorStateView.getGenericErrorView();
        } else {
            view = errorStateView.getNetworkErrorView();
        }

        emptyContainer.addView(view);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    private void sendImpression() {
        if(!isDetached() && LoginManager.getInstance().isAccountLocked()) {
            AdManager.getInstance().loadBanner(activity, loggedInContainer, this.getClass().getName(), "home");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // Unlike the failure path of onResponse, this leaves the adapter count alone, so rows from
        // an earlier load stay under the error view.
        if (refreshing) {
            recyclerView.stopRefreshing();
            refreshing = false;
        }

        ErrorStateView errorStateView = new ErrorStateView(activity, this);

        View view;

        if(AppUtils.isNetworkConnected()){
            view = errorStateView.getGenericErrorView();
        } else {
            view = errorStateView.getNetworkErrorView();
        }

        progressBar.setVisibility(View.GONE);

        emptyContainer.removeAllViews();
        emptyContainer.addView(view);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        itemBinder.onBindItem(holder, getItemAt(position), toDataIndex(position));
    }

    /**
     * Returns null for a negative data index; with the identity toDataIndex below, that happens
     * only for a negative position.
     */
    private Base getItemAt(int position) {
        int adjustedPosition = toDataIndex(position);
        if (adjustedPosition >= 0) {
            return (Base) items.get(adjustedPosition);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return itemBinder.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemType(int position) {

        if (getItemAt(position) instanceof Competition) {
            // All competitions share type 4. Any other item, or null, gets position + 9, a type
            // unique to its row; for example, position 2 gives 11.
            return 4;
        }

        return position + 9;
    }

    @Override
    public int getItemCount() {
        // No header or ad rows are added, so the count is just the number of items.
        if (items == null)
            return 0;

        return items.size();
    }

    @Override
    public void onRefresh() {
        if (AppUtils.isNetworkConnected()) {
            refreshing = true;
            loadFeed();
        } else {
            recyclerView.stopRefreshing();
            activity.showNetworkError();
        }
    }

    @Override
    public void onSelectedChanged(boolean visible) {
        // On a tab change all rows are rebound and the toolbar's go-pro item is updated.
        super.onSelectedChanged(visible);

        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }

        if(actionBarView != null) {
            actionBarView.updateGoProVisibility();
        }
    }

    @Override
    public void refreshItem(int position) {
        if(adapter!=null) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    protected int toDataIndex(int position) {
        // Positions map straight onto item indices because this feed has no header rows.
        return position;
    }

    @Override
    public void initViews() {
        if (recyclerView != null) {
            recyclerView.scrollToTop();
        }
    }

    @Override
    public void stopPlayback() {
    }

    @Override
    public void onRetryClicked() {
        progressBar.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        emptyContainer.removeAllViews();

        // Setting the flag makes the retried request bypass the cache.
        refreshing = true;

        recyclerView.setVisibility(View.VISIBLE);
        loadFeed();
    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public String getScreenCategory() {
        return "EventsScreen";
    }
}
