/*
 * Shows a feed of posts for one hashtag, either fetched by feed id or found by searching the
 * hashtag text. onCreateView inflates the layout once and reuses the cached rootView afterwards,
 * then initFeed either builds the list and toolbar header and starts the first load, or just
 * refreshes the existing adapter. Replies arrive through onResponse and onErrorResponse, which
 * hide the spinner, show an error view when there is nothing to list, and hand the item count to
 * the adapter. onLoadMore fetches further pages through the separate load-more listeners, and the
 * inherited hasNextPage flag is set before a refresh or retry and cleared once a reply stops the
 * refresh indicator.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.PostFeedAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class HashtagFeedFragment extends BaseFeedFragment
		implements View.OnClickListener, ErrorStateView.RetryListener {

	private TextView emptyView;
	/**
	 * Read from the "param" argument; initFeed makes sure it contains a '#' before it is shown in
	 * the header.
	 */
	private String hashtag;
	/**
	 * Read from the "param1" argument; when it is empty, loadFeed and onLoadMore search by the
	 * hashtag text instead of fetching a feed.
	 */
	private String feedId;
	private ProgressBar progressBar;
	private View errorView;
	private LinearLayout emptyContainer;
	private Toolbar toolbar;
	private ActionBarGenericBack hashtagHeader;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view is cached; on a later call it is taken out of its old parent first,
		// because adding a view that still has a parent fails.
		if (rootView == null) {
			rootView = this.inflater.inflate(R.layout.fragment_feed, container, false);
			hashtag = getArguments().getString("param");
			feedId = getArguments().getString("param1");
			recyclerView = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);
			emptyView = (TextView) rootView.findViewById(R.id.tvEmptyContent);
			toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
			emptyContainer = (LinearLayout) rootView.findViewById(R.id.llEmptyContent);
			// The spinner stays up until the first reply reaches hideLoading or onErrorResponse.
			progressBar.setVisibility(View.VISIBLE);

			viewFactory = new PostFeedAdapter(hostActivity, this);
			loggedInContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);

		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		// Runs both on first creation and on reuse, and initFeed tells the two apart by whether
		// the adapter exists yet.
		initFeed();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		Object clickTarget = v.getTag();
		if (clickTarget instanceof Post) {
			hostActivity.openPost((Post) clickTarget);
		}
	}

	private void initFeed() {
		if (adapter == null) {
			initRecycler(true);
			setupScrollListener();
			setEmptyViewVisible(false);
			loadFeed();
			// For example "travel" becomes "#travel" for the header, and loadFeed strips the '#'
			// again so the search still sees "travel"; contains rather than startsWith leaves
			// "a#b" unchanged.
			if (!hashtag.contains("#")) {
				hashtag = "#"+hashtag;
			}
			hashtagHeader = new ActionBarGenericBack(hostActivity, hashtag, this);
			toolbar.setContentInsetsAbsolute(0, 0);
			toolbar.setVisibility(View.VISIBLE);
			toolbar.addView(hashtagHeader);
		} else {
			onSelectedChanged(false);
		}
	}

	@Override
	public void onSelectedChanged(boolean enabled) {
		super.onSelectedChanged(enabled);
		if (adapter != null) {
			if (!enabled) {
				// Deselecting keeps the loaded items and only resends the count; selecting clears
				// them, replaces the view factory and reloads from the first page.
				adapter.setCountAndRefresh(getItemCount());
			} else {
				if (items != null) {
					items.clear();
				}
				viewFactory = new PostFeedAdapter(hostActivity, this);
				adapter.setCountAndRefresh(getItemCount());
				loadFeed();
			}
		}
	}

	// Without a feed id the posts are searched by the hashtag text.
	private void loadFeed() {
		if (TextUtils.isEmpty(feedId)) {
			// Offset 0 starts at the first page; onLoadMore passes getLastPostId instead.
			LightxCommunity.searchPosts(hashtag.replace("#", ""), 0, this, this, hasNextPage);
		} else {
			LightxCommunity.fetchPostList(feedId, this, this, hasNextPage);
		}
	}

	private void setEmptyViewVisible(boolean visible) {
		if (emptyView != null) {
			if (visible) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRefresh() {
		// When logged out a pull-to-refresh does nothing, and no refresh indicator is started.
		if (LoginManager.getInstance().isLoggedIn()) {
			hasNextPage = true;
			recyclerView.setRefreshing(true);
			loadFeed();
		}
	}

	@Override
	public void onResponse(Object response) {
		viewFactory.setMaxHeight(rootView.getHeight());
		// The assignment inside the condition replaces items with the reply's list even when it is
		// empty; a reply that is not a PostList leaves items unchanged, so showErrorView still
		// returns early if older posts exist.
		if (!(response instanceof PostList && (items = ((PostList) response).getItems())!= null && items.size()>0)) {
			hideLoading();
			adapter.setCountAndRefresh(getItemCount());
			adIndices = new ArrayList<>();
			ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
			if (AppUtils.isNetworkConnected()) {
				errorView = errorStateView.getGenericErrorView();
			} else {
				errorView = errorStateView.getNetworkErrorView();
			}
			showErrorView();
		} else {
			hideLoading();
			hideErrorView();
			clearLoggedInViews();
			adapter.setItems(getItemCount(), this);
			// With a sticky position, the count refresh waits until playback has stopped and runs
			// from the callback.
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

	private void hideLoading() {
		progressBar.setVisibility(View.GONE);
		// hasNextPage is true only on the refresh or retry path, so only then is the indicator
		// stopped and ads released before the flag is cleared.
		if (hasNextPage) {
			recyclerView.stopRefreshing();
			viewFactory.releaseAds();
			hasNextPage = false;
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
		if (AppUtils.isNetworkConnected()) {
			errorView = errorStateView.getGenericErrorView();
		} else {
			errorView = errorStateView.getNetworkErrorView();
		}
		progressBar.setVisibility(View.GONE);
		showErrorView();
		// Unlike hideLoading, this path does not release ads.
		if (hasNextPage) {
			recyclerView.stopRefreshing();
			hasNextPage = false;
		}
	}

	public void showErrorView() {
		// An error view appears only when nothing is listed, so a failed refresh leaves the
		// earlier posts on screen.
		if (items != null && items.size() > 0)
			return;
		if (errorView != null) {
			emptyContainer.removeAllViews();
			emptyContainer.addView(errorView);
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideErrorView() {

		if (emptyContainer != null) {
			emptyContainer.removeAllViews();
			emptyContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onTabSelected2(int index) {
		if (adapter != null) {
			adapter.notifyItemChanged(index);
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
		// Dropping the old view means showErrorView does nothing until a new reply builds a fresh
		// one.
		errorView = null;
		progressBar.setVisibility(View.VISIBLE);
		hideErrorView();
		hasNextPage = true;
		loadFeed();
	}

	public String getHashtag() {
		return hashtag;
	}

    @Override
    public void onRefresh2() {
        viewFactory.stopPlayback();
    }

    @Override
    protected void onLoadMore() {
        if (TextUtils.isEmpty(feedId)) {
            // Search pages continue from the last post id, while the feed-id call passes no
            // position and relies on hasNextPage alone.
            LightxCommunity.searchPosts(hashtag.replace("#", ""), getLastPostId(), loadMoreListener, loadMoreErrorListener, hasNextPage);

        } else {
            LightxCommunity.fetchPostList(feedId, loadMoreListener, loadMoreErrorListener, hasNextPage);
        }
    }
}
