/*
 * Shows a single post, chosen by the "param" argument, in a swipe-refresh list with a toolbar
 * title, a loading spinner and an error area. onCreateView inflates the layout once and reuses the
 * cached root view on later calls. setupViews then builds the adapter and starts the first fetch,
 * but only while adapter is null. loadFeed passes this fragment as both listeners, so the result
 * comes back through onResponse or onErrorResponse. Those hide the spinner and then either fill
 * items with the one post or show a generic or network error view. Fields such as rootView,
 * recyclerView, adapter, items, viewFactory and hasNextPage are inherited and shared with
 * BaseFeedFragment.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostDetail;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.PostFeedAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class FeedFragment extends BaseFeedFragment implements View.OnClickListener, ErrorStateView.RetryListener {
    private Toolbar toolbar;
    private ActionBarGenericBack titleView;
    private LinearLayout errorContainer;
    private ProgressBar loadingBar;
    private View errorView;
    private TextView emptyText;
    private String feedType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is cached, so a recreated view reuses the same widgets and does not fetch
        // again.
        if (rootView == null) {
            rootView = this.inflater.inflate(R.layout.fragment_feed, container, false);
            // The fragment must be created with arguments, or getArguments() returns null and this
            // line throws.
            feedType = getArguments().getString("param");
            recyclerView = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);
            emptyText = (TextView) rootView.findViewById(R.id.tvEmptyContent);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            loadingBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            errorContainer = (LinearLayout) rootView.findViewById(R.id.llEmptyContent);
            loadingBar.setVisibility(View.VISIBLE);
            viewFactory = new PostFeedAdapter(hostActivity, this);
            loggedInContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);

        } else {
            // A view can have only one parent, so it is detached from its previous container
            // before being returned for re-attachment.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // This runs on both paths; on a reused view setupViews takes its else branch and only
        // recounts.
        setupViews();
        return rootView;
    }


    @Override
    public void onClick(View v) {
        // Post items carry their Post as the view tag; clicks on any view whose tag is not a Post
        // do nothing.
        Object object = v.getTag();
        if (object instanceof Post) {
            hostActivity.openPost((Post) object);
        }
    }


    private void setupViews() {
        // A null adapter marks the first setup; list, toolbar and first fetch are all created only
        // here.
        if (adapter == null) {
            viewFactory = new PostFeedAdapter(hostActivity, this);
            adIndices = new ArrayList<>();
            LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new ItemAdapter();
            // The item count comes from getItemCount in the base class, and this fragment is the
            // adapter's callback.
            adapter.setItems(getItemCount(),this);
            recyclerView.setAdapter(adapter);
            setupScrollListener();
            setEmptyVisible(false);
            loadFeed();

            titleView = new ActionBarGenericBack(hostActivity, hostActivity.getResources().getString(R.string.post),this);
            // Zeroing the content insets lets the custom title view span the toolbar's full width.
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.addView(titleView);
        } else {
            onSelectedChanged(false);

        }

    }


    @Override
    public void onSelectedChanged(boolean selected) {
        super.onSelectedChanged(selected);
        if (adapter != null) {
            // Deselecting only recounts rows; selecting clears the items, makes a fresh
            // PostFeedAdapter and fetches the post again.
            if (!selected) {
                adapter.setCountAndRefresh(getItemCount());
            } else {
                if (items != null) items.clear();
                viewFactory = new PostFeedAdapter(hostActivity, this);
                adapter.setCountAndRefresh(getItemCount());
                loadFeed();
            }
        }
    }


    private void loadFeed() {
        LightxCommunity.fetchPostDetail(feedType, this, this);
    }

    private void setEmptyVisible(boolean visible) {
        if (emptyText != null) {
            if (visible) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResponse(Object response) {
        // The factory is given the root view's current height before any rows are rebuilt.
        viewFactory.setMaxHeight(rootView.getHeight());
        // A reply that is not a PostDetail, or one with no post, is handled like a failure: the
        // list is recounted and an error view is chosen by connectivity.
        if (!(response instanceof PostDetail) || ((PostDetail) response).getPost() == null) {
            stopLoading();
            adapter.setCountAndRefresh(getItemCount());
            adIndices = new ArrayList<>();
            ErrorStateView mErrorStateView = new ErrorStateView(hostActivity, this);
            if (AppUtils.isNetworkConnected()) {
                errorView = mErrorStateView.getGenericErrorView();
            } else {
                errorView = mErrorStateView.getNetworkErrorView();
            }
            showErrorView();

        } else {
            PostDetail p = (PostDetail) response;
            // On success items is replaced by a new list holding exactly one post.
            items = new ArrayList<>();
            items.add(p.getPost());
            stopLoading();
            hideErrorView();
            clearLoggedInViews();
            adapter.setItems(getItemCount(), this);
            // Refresh the list only after playback has stopped when a sticky item is shown
            if (getStickyPosition() >= 0) {
                viewFactory.stopPlaybackThen(new Callbacks.EmptyCallback() {
                    @Override
                    public void onTap() {
                        adapter.setCountAndRefresh(getItemCount());
                    }
                });
            } else {
                adapter.setCountAndRefresh(getItemCount());
            }
        }
    }

    private void stopLoading() {
        loadingBar.setVisibility(View.GONE);
        // Only while hasNextPage is true does this stop the refresh indicator and release ads;
        // clearing the flag makes later calls just hide the spinner.
        if (hasNextPage) {
            recyclerView.stopRefreshing();
            viewFactory.releaseAds();
            hasNextPage = false;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        ErrorStateView mErrorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected()) {
            errorView = mErrorStateView.getGenericErrorView();
        } else {
            errorView = mErrorStateView.getNetworkErrorView();
        }
        loadingBar.setVisibility(View.GONE);
        showErrorView();
        // Same as stopLoading, except that ads are not released on a network error.
        if (hasNextPage) {
            recyclerView.stopRefreshing();
            hasNextPage = false;
        }
    }

    public void showErrorView() {
        // A failure never covers content already loaded: with at least one item, or with no
        // errorView chosen, nothing is shown.
        if (items != null && items.size() > 0) return;
        if (errorView != null) {
            // Old children are removed first so the container holds at most one error view.
            errorContainer.removeAllViews();
            errorContainer.addView(errorView);
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideErrorView() {
        if (errorContainer != null) {
            errorContainer.removeAllViews();
            errorContainer.setVisibility(View.GONE);
        }
    }


    @Override
    public void onItemChanged(int pos) {
        if (adapter != null) adapter.notifyItemChanged(pos);
    }

    @Override
    public void initViews() {
        if(recyclerView != null) recyclerView.scrollToTop();
    }

    @Override
    public void onRetryClicked() {
        // Clearing errorView and setting hasNextPage means the next stopLoading also stops the
        // refresh indicator and releases ads.
        errorView = null;
        loadingBar.setVisibility(View.VISIBLE);
        hideErrorView();
        hasNextPage = true;
        loadFeed();
    }

    @Override
    public void onRefresh() {


    }

    @Override
    public void onRefresh2() {
        // A pull to refresh here only stops playback in the view factory; it does not refetch.
        viewFactory.stopPlayback();
    }
}
