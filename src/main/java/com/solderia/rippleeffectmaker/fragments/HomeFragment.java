/*
 * Shows the trending-story feed. Row 0 is a header of type 2, the stories follow, and for
 * logged-out users one ad row comes after the stories. loadTrending requests the list through
 * FeedLoader and onResponse stores items and refreshes the adapter. Failures build an error view,
 * which showEmptyState puts on screen only when there are no items and the view factory reports
 * that its story load failed. getItemCount computes both the row count and the ad position, so
 * getItemType and isNonPost depend on it having run for the current items. The refreshing flag
 * makes the next request bypass the cache and is cleared by its response.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.AppSettings;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.PostFeedAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class HomeFragment extends DeferredLoadFragment implements ErrorStateView.RetryListener {

    /**
     * Number of rows before the first story; toDataIndex, refreshItem and getHeaderCount all
     * offset by it.
     */
    private int startIndex = 1;
    private ProgressBar progressBar;
    private boolean refreshing = false;
    private LinearLayout emptyContainer;
    private View errorView;

    /**
     * When there are more stories than this, the list is cut at 13 stories before the ad row.
     */
    private final int adThreshold = 10;

    /**
     * Row of the ad, or -1 when there is none; getItemCount rewrites it whenever it computes an ad
     * row.
     */
    private int adPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = this.inflater.inflate(R.layout.fragment_feed, null);

        recyclerView = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);
        // Pull to refresh calls onRefresh on this fragment.
        recyclerView.setOnRefreshListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyContainer = (LinearLayout) rootView.findViewById(R.id.llEmptyContent);
        initRecycler(false);
        setupScrollListener();
        loggedInContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);

        progressBar.setVisibility(View.VISIBLE);

        if (!AppUtils.isNetworkConnected())
            activity.showNetworkError();

        loadTrending();

        // The banner request is also made at creation, independent of the feed response.
        sendImpression();

        return rootView;
    }

    private void sendImpression() {
        if(!isDetached() && LoginManager.getInstance().isAccountLocked()) {
            AdManager.getInstance().loadBanner(activity, loggedInContainer, this.getClass().getName(), "home");
        }
    }

    @Override
    protected boolean isNonPost(int position) {
        // Row 0 is never treated as a non-post. Any other row is a non-post if the base class says
        // so or if it holds the ad.
        return position != 0 && (super.isNonPost(position) || position == adPosition);
    }

    private void loadTrending() {
        // Fetches the first 99 trending stories as a single page.
        requestTrending( 0, 99, this);
    }

    private void requestTrending(int start, int rows, com.android.volley.Response.Listener listener) {
        String url = "https://backend.example/andor-search-1.0/engagement/trendingStories?start="+start+"&rows="+rows;
        FeedParams params = new FeedParams(url, PostList.class, listener, this);
        params.setForceRefresh(refreshing);
        FeedLoader.getInstance().load(params);
    }

    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);

        if (refreshing) {
            recyclerView.stopRefreshing();
            // A refresh drops the ads held by the view factory so that new ones go with the new
            // list.
            viewFactory.releaseAds();
            refreshing = false;
        }

        // The factory receives the current root height as its maximum height.
        viewFactory.setMaxHeight(rootView.getHeight());

        if (response instanceof PostList) {
            PostList postList = (PostList) response;
            items = postList.getItems();

            if(items != null && items.size() > 0) {
                cachePosts(postList);
                clearEmptyState();
                clearLoggedInViews();

                // When a sticky row is set, playback is stopped first and the adapter refreshed
                // only afterwards. Otherwise rows from 1 onward are updated, leaving header row 0
                // as it is.
                if(getStickyPosition() > 0) {
                    viewFactory.stopPlaybackThen(new Callbacks.EmptyCallback() {
                        @Override
                        public void onTap() {
                            adapter.setCountAndRefresh(getItemCount());
                            showCoachmark();
                        }
                    });
                } else {
                    adapter.notifyRangeChanged(1, getItemCount());
                    showCoachmark();
                }

                return;
            }
        }

        // On failure the count is refreshed from whatever items holds and ad slots are cleared
        // before the error view is built.
        adapter.setCountAndRefresh(getItemCount());

        adIndices = new ArrayList<>();
        ErrorStateView errorStateView = new ErrorStateView(activity, this);
        if (AppUtils.isNetworkConnected()) {
            errorView = errorStateView.getGenericErrorView();
        } else {
            errorView = errorStateView.getNetworkErrorView();
        }

        showEmptyState();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // items is left unchanged, so after a failed refresh of a loaded list, showEmptyState
        // returns early and the old rows remain.
        ErrorStateView errorStateView = new ErrorStateView(activity, this);

        if (AppUtils.isNetworkConnected()) {
            errorView = errorStateView.getGenericErrorView();
        } else {
            errorView = errorStateView.getNetworkErrorView();
        }

        progressBar.setVisibility(View.GONE);
        showEmptyState();

        if (refreshing) {
            recyclerView.stopRefreshing();
            refreshing = false;
        }
    }

    public void showEmptyState() {
        // An error panel is never placed over a list that has items.
        if(items != null && items.size() > 0) {
            return;
        }

        // The panel appears only after a failure has built errorView and the view factory also
        // reports that its story load failed.
        if(errorView != null && viewFactory.isStoryLoadFailed()) {
            emptyContainer.removeAllViews();
            emptyContainer.addView(errorView);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isStickyPosition(int position) {
        // A row counts as sticky only while this fragment is visible.
        return visible && position == stickyPosition;
    }

    @Override
    protected int toDataIndex(int position) {
        // With startIndex 1, row 1 maps to item 0 and row 0 maps to -1.
        return position - startIndex;
    }

    @Override
    public int getItemType(int position) {
        // Row 0 gets type 2 and the ad row type 6; the ad check relies on getItemCount having set
        // adPosition.
        if (position < startIndex) {
            return 2;
        }
        if (position == adPosition) {
            return 6;
        }
        return super.getItemType(position);
    }

    private void showCoachmark() {
        if(!MainApplication.getInstance().isPremium){
            if(hostActivity.getCurrentFragment() instanceof StoryzHomeFragment){
                // Show the bottom bar coachmark at most twice.
                int count = AppSettings.getInt(activity, "PREF_HOME_BOTTOMBAR_COACHMARK", 0);
                // The counter rises after each display, so the third call reads 2 and shows
                // nothing.
                if(count < 2) {
                    hostActivity.showCoachmarks(((StoryzActivity)activity).getBottomNavigation(),((StoryzActivity)activity).getAddButton(), count);
                    count++;
                    AppSettings.putInt(activity, "PREF_HOME_BOTTOMBAR_COACHMARK", count);
                }
            }
        }
    }

    @Override
    protected int getItemCount() {
        int position, count;
        // With no items, only the header row is counted.
        if (items == null || items.size() == 0) {
            return startIndex;
        }
        adPosition = -1;
        count = items.size();
        // Logged-in users get no ad row: the count is the header plus one row per item.
        if (LoginManager.getInstance().isLoggedIn())
            return count + startIndex;

        int threshold = adThreshold;

        int dataCount = count - adIndices.size();
        // For example, 30 items with no ad indices gives 30 > 10, so 13 stories, the ad at row 14
        // and 15 rows in all. 5 items gives 5 stories, the ad at row 6 and 7 rows.
        position = dataCount > threshold ? Math.min(13, count) : count;
        adPosition = position + startIndex;
        return position + startIndex + 1;
    }

    @Override
    public void onRefresh() {
        if(AppUtils.isNetworkConnected()) {
            refreshing = true;
            // The old error is dropped, so a new failure must build it again before the panel can
            // appear.
            errorView = null;
            clearEmptyState();
            // The story of the day is reloaded with the refresh flag alongside the trending list.
            viewFactory.loadStoryOfDay(refreshing);
            loadTrending();
        } else {
            recyclerView.stopRefreshing();
            activity.showNetworkError();
        }
    }

    @Override
    public void onSelectedChanged(boolean visible) {
        super.onSelectedChanged(visible);

        if(adapter!=null) {
            // Hiding only refreshes the count. Showing clears the items, replaces the view factory
            // with a new PostFeedAdapter and reloads the trending list, so each selection of the
            // tab starts from a fresh feed.
            if(!visible) {
                adapter.setCountAndRefresh(getItemCount());
            } else {
                if(items!=null) {
                    items.clear();
                }
                viewFactory = new PostFeedAdapter(activity, this);
                adapter.setCountAndRefresh(getItemCount());
                loadTrending();
            }
        }
    }

    @Override
    public int getStickyPosition() {
        return stickyPosition;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sticky row is rebound on start through the same check that is used when the fragment
        // is shown.
        onDeferredShow();
    }

    @Override
    protected void onDeferredShow() {
        // Requires the fragment to be visible, the adapter and items to exist, and a sticky row to
        // be set (not negative).
        if (visible && adapter != null && items != null && stickyPosition >= 0) {
            adapter.notifyItemChanged(stickyPosition);
        }
    }

    @Override
    public void refreshItem(int position) {
        if(adapter!=null) {
            // The position is a data index, and adding startIndex turns it into a row; for
            // example, item 0 is row 1.
            adapter.notifyItemChanged(position + startIndex);
        }
    }

    @Override
    public void initViews() {
        if (recyclerView != null) {
            recyclerView.scrollToTop();
        }
    }

    @Override
    public void onRetryClicked() {
        errorView = null;
        progressBar.setVisibility(View.VISIBLE);
        clearEmptyState();

        // Setting the flag makes the retried request bypass the cache.
        refreshing = true;

        loadTrending();
    }

    @Override
    public void stopPlayback() {
        // Playback is stopped only while this fragment is visible.
        if (visible) {
            viewFactory.stopPlayback();
        }
    }

    /** The story-of-the-day list (row 0, bound by the adapter): only its like states are kept. */
    public void appendPosts(PostList list) {
        cachePosts(list);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void clearEmptyState() {
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getHeaderCount() {
        return startIndex;
    }

    @Override
    public String getScreenCategory() {
        return "HomeScreen";
    }
}
