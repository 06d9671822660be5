/*
 * Shows the logged-in user's "lt" post feed and, when that feed comes back empty, switches the
 * same list to suggested users to follow under a header row. loadContent starts things: a
 * logged-out user gets a login view in the empty container, and a logged-in one gets the spinner,
 * the refresh and end listeners and a first fetch. onResponse binds the posts, calls loadTags for
 * an empty list, or shows an error; loadTags replaces items with Tags entries and installs an
 * adapter callback where position 0 is the header and headerOffset shifts the other rows.
 * Follow-button clicks go through requireLogin and FollowManager, while other clicks open the post
 * or profile stored in the view's tag.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.PostFeedAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class SuggestedUsersFragment extends DeferredLoadFragment implements View.OnClickListener, ErrorStateView.RetryListener {

	/**
	 * Set by onRefresh and onRetryClicked, passed along to every fetch, and cleared by hideLoading
	 * or onErrorResponse after the refresh indicator stops.
	 */
	private boolean isRefreshing;
	private View errorView;
	private LinearLayout emptyContainer;
	private ProgressBar progressBar;
	/**
	 * 0 while posts are listed, 1 while suggested users are listed under a header; getHeaderCount
	 * reports it to the base class.
	 */
	private int headerOffset = 0;

    @Override
	protected int getHeaderCount() {
		return headerOffset;
	}

    @Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Same reuse as other feed fragments: inflate once, and on later calls detach the cached
		// view from its old parent.
		if (rootView == null) {
			rootView = this.inflater.inflate(R.layout.fragment_feed, container, false);
			recyclerView = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
			emptyContainer = (LinearLayout) rootView.findViewById(R.id.llEmptyContent);
			// loadContent runs before setupAds; both rely on rootView already being inflated.
			loadContent();
			setupAds();
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		return rootView;
	}

	private void setupAds() {
		// A banner is loaded only when the user is logged in, the fragment is attached and
		// isAccountLocked returns true; loggedInContainer is assigned only on that path.
		if (LoginManager.getInstance().isLoggedIn() && (!isDetached())) {
			if (LoginManager.getInstance().isAccountLocked()) {
				loggedInContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);
				AdManager.getInstance().loadBanner(hostActivity, loggedInContainer, this.getClass().getName(), "home");
			}
		}
	}

	/**
	 * Copies the tag's display id into the system reference key, which followUser receives and
	 * openProfile gets with the rest of the User.
	 */
	private User toUser(Tags.Tag tag) {
		User user = new User();
		user.setSystemRefKey(tag.getDisplayId());
		user.setUsername(tag.getUsername());
		user.setName(tag.getName());
		user.setProfilePicUrl(tag.getProfilePicUrl());
		return user;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvButton:
			if (AppUtils.isNetworkConnected()) {
				// The follow button's tag is set to the Tags.Tag in bindViewHolder, and this cast
				// depends on it.
				final User user = toUser((Tags.Tag) v.getTag());
				hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
					@Override
					public void onUserInfo(UserInfo userInfo) {
						// The follow request is sent only when the status read from this User is
						// neutral; otherwise the login callback does nothing.
						if (LightxCommunity.isNeutralStatus(user.getLocalUserId())) {
							hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
							FollowManager.getInstance().followUser(new Response.Listener() {
								@Override
								public void onResponse(Object response) {
									// The reply can arrive after the fragment is detached. In that
									// case hostActivity and the adapter are left alone.
									if (!isAdded()) {
										return;
									}
									hostActivity.hideProgress();
									FollowResponse followResponse = (FollowResponse) response;
									// A status code of 2000 rebinds the list; any other code shows
									// the reply's own description.
									if (followResponse.getStatusCode() == 2000) {
										adapter.notifyDataSetChanged();
									} else {
										hostActivity.showErrorMessage(followResponse.getDescription());
									}
								}
							}, errorListener2, user.getSystemRefKey());
						}
					}
				});
			} else {
				hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
			}
			break;
		case R.id.tvWatchMore:
			hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
				@Override
				public void onUserInfo(UserInfo userInfo) {
					// Reloads content after login, so a logged-out user who signs in from the
					// login view gets the feed.
					loadContent();
				}
			});
			break;
		default:
			// Rows carry their Tags.Tag from bindViewHolder, so tapping a suggested user opens
			// that profile.
			Object clickTarget = v.getTag();
			if (clickTarget instanceof Post) {
				hostActivity.openPost((Post) clickTarget);
			} else if (clickTarget instanceof Tags.Tag) {
				hostActivity.openProfile(toUser((Tags.Tag)clickTarget));
			}
			break;
		}

	}

	private void loadContent() {
		// The container is cleared first, so a stale login or error view does not stay over the
		// list.
		hideEmptyContainer();
		initRecycler(false);
		if (LoginManager.getInstance().isLoggedIn()) {
			progressBar.setVisibility(View.VISIBLE);
			setupScrollListener();
			recyclerView.setOnRefreshListener(this);
			adapter.setEndListener(this);
			loadFeed();
		} else {
			// No fetch happens for a logged-out user; the login view is the only content.
			errorView = new ErrorStateView(hostActivity, this).getLoginView(this, false);
			emptyContainer.removeAllViews();
			emptyContainer.addView(errorView);
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

	private void loadFeed() {
		// Always starts at offset 0, so refresh and retry reload the feed from the first page.
		LightxCommunity.fetchPosts(0, "lt", this, this, isRefreshing);
	}

	private void hideLoading() {
		progressBar.setVisibility(View.GONE);
		if (isRefreshing) {
			recyclerView.stopRefreshing();
			// Ads are released only on the refresh path, where the whole list is about to be
			// replaced.
			viewFactory.releaseAds();
			isRefreshing = false;
		}
	}

	@Override
	public void onResponse(Object response) {
		viewFactory.setMaxHeight(rootView.getHeight());
		// A non-empty list binds posts, an empty list switches to suggestions and returns without
		// an error view, and a non-PostList reply or a null list falls through to the error view.
		if (response instanceof PostList) {
			ArrayList<Post> posts = ((PostList) response).getItems();
			if (posts != null) {
				if (posts.size() > 0) {
					items = posts;
					// Reset because an earlier suggestions list may have left it at 1.
					headerOffset = 0;
					hideLoading();
					hideEmptyContainer();
					clearLoggedInViews();
					adapter.setItems(getItemCount(), this);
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
				} else {
					// An empty feed shows users to follow instead.
					loadTags();
				}
				return;
			}
		}
		// items is not touched here, so showErrorView skips the error view when earlier entries
		// are still listed.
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
	}

	private void loadTags() {
		LightxCommunity.fetchFollowRecommendations(0, new Response.Listener() {
			@Override
			public void onResponse(Object response) {
				// The spinner and refresh state are cleared before the reply is checked, so they
				// end on every outcome.
				hideLoading();
				if (response != null) {
					// From here items holds Tags.Tag entries rather than posts, which the cast in
					// bindViewHolder relies on.
					items = ((Tags)response).getItems();
					if (getItemCount() > 0) {
						// Position 0 holds the header row.
						headerOffset = 1;
						hideEmptyContainer();
						recyclerView.setVisibility(View.VISIBLE);
						// Removes the end listener that loadContent set while the list shows
						// suggestions instead of posts.
						adapter.setEndListener(null);
						adapter.setItems(getItemCount(), new Callbacks.AdapterCallback() {
							@Override
							public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
								if (holder instanceof UserSearchFragment.UserViewHolder) {
									// With headerOffset 1, position 3 reads items index 2;
									// position 0 is the header type and is not a UserViewHolder.
									Tags.Tag tag = (Tags.Tag) items.get(position - headerOffset);
									UserSearchFragment.UserViewHolder userViewHolder = (UserSearchFragment.UserViewHolder) holder;
									loadImage(userViewHolder.avatar, tag.getUsername(), tag.getProfilePicUrl());
									userViewHolder.itemView.setTag(tag);
									userViewHolder.itemView.setOnClickListener(SuggestedUsersFragment.this);
									userViewHolder.nameView.setText(tag.getName());
									userViewHolder.userNameView.setText(tag.getUsername());
									userViewHolder.followButton.setTag(tag);
									// The button stays visible only for another user whose status
									// is not the ACCEPT ordinal; it is styled for that status and
									// the method returns before the hide line, while the logged-in
									// user's own entry and accepted users fall through and are
									// hidden.
									if (!(LoginManager.getInstance().isLoggedIn () && tag.getDisplayId().equals(LoginManager.getInstance().getUserInfo().getSystemRefKey()))) {
										int followStatus = tag.getLocalUserId();
										if (followStatus != LightxCommunity.STATUS.ACCEPT.ordinal()) {
											userViewHolder.followButton.setVisibility(View.VISIBLE);
											userViewHolder.followButton.setText(LightxCommunity.getFollowStatusText(followStatus));
											userViewHolder.followButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(followStatus));
											userViewHolder.followButton.setTextColor(hostActivity.getResources().getColor(LightxCommunity.getFollowTextColor(followStatus)));
											userViewHolder.followButton.setOnClickListener(SuggestedUsersFragment.this);
											return;
										}
									}
									userViewHolder.followButton.setVisibility(View.GONE);
								}
							}

							@Override
							public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int itemType) {
								switch (itemType) {
									case 9: {
										// Type 9 is the header row and type 10 a user row; any
										// other type returns null.
										return new SuggestedHeaderViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.create_your_network, null));
									}

									case 10: {
										return new UserSearchFragment.UserViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_user_listing, null));
									}

									default:
										return null;
								}
							}

							@Override
							public int getItemType(int position) {
								// Only position 0 is the header, so every other position is a user
								// row.
								if(position == 0){
									return 9;
								}
								return 10;
							}
						});
						recyclerView.setAdapter(adapter);
						return;
					}
				}
				// A null reply or an empty suggestions list ends here with the error view.
				if (adapter != null) {
					adapter.setCountAndRefresh(getItemCount());
				}
				adIndices = new ArrayList<>();
				ErrorStateView errorStateView = new ErrorStateView(hostActivity, SuggestedUsersFragment.this);
				if (AppUtils.isNetworkConnected()) {
					errorView = errorStateView.getGenericErrorView();
				} else {
					errorView = errorStateView.getNetworkErrorView();
				}
				showErrorView();
			}
		}, this, isRefreshing);
	}

	private void loadImage(final ImageView imageHolder, String displayName, String imageURL) {
		// Both methods return false, which lets Glide put the image into the view itself.
		hostActivity.loadAvatarWithListener(imageHolder, displayName, imageURL, new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						return false;
					}
				});
	}

	@Override
	public int getStickyPosition() {
		return stickyPosition;
	}

	@Override
	protected boolean isStickyPosition(int position) {
		// A row counts as sticky only while the fragment is visible.
		return visible && position == stickyPosition;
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
		if (isRefreshing) {
			recyclerView.stopRefreshing();
			isRefreshing = false;
		}
	}

	public void showErrorView() {
		if (items != null && items.size() > 0)
			return;
		if (errorView != null) {
			emptyContainer.removeAllViews();
			emptyContainer.addView(errorView);
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideEmptyContainer() {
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
		// Retry reloads the post feed; if it is still empty, onResponse fetches the suggestions
		// again.
		errorView = null;
		progressBar.setVisibility(View.VISIBLE);
		hideEmptyContainer();
		isRefreshing = true;
		loadFeed();
	}

	@Override
	public void onRefresh() {
		if (LoginManager.getInstance().isLoggedIn()) {
			isRefreshing = true;
			recyclerView.setRefreshing(true);
			loadFeed();
		}
	}

    @Override
    public void onRefresh2() {
        // Playback is stopped only while the fragment is visible.
        if (visible) {
            viewFactory.stopPlayback();
        }
    }

	/**
	 * Header row for the suggestions list; fonts are applied once when the holder is created.
	 */
	public static class SuggestedHeaderViewHolder extends RecyclerView.ViewHolder {
		TextView headerText;
		TextView suggestedText;
		TextView subtextView;

		public SuggestedHeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.tvHeader);
			subtextView = (TextView) itemView.findViewById(R.id.tvSubtext);
			suggestedText = (TextView) itemView.findViewById(R.id.tvSuggested);
			FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, subtextView);
			FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, headerText, suggestedText);
		}
	}

	@Override
	public void onSelectedChanged(boolean enabled) {
		super.onSelectedChanged(enabled);
		if (adapter != null) {
			if (!enabled) {
				adapter.setCountAndRefresh(getItemCount());
			} else {
				if (items != null) {
					items.clear();
				}
				// Selecting clears the items and replaces the view factory before reloading;
				// headerOffset keeps its value until the next reply sets it.
				viewFactory = new PostFeedAdapter(hostActivity, this);
				adapter.setCountAndRefresh(getItemCount());
				loadFeed();
			}
		}
	}

	/**
	 * Used only by follow requests: it clears loading and the progress dialog and shows a toast,
	 * leaving the list and error view unchanged.
	 */
	Response.ErrorListener errorListener2 = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			hideLoading();
			hostActivity.hideProgress();
			Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Each start calls onDeferredShow, which rebinds the sticky row when it is shown.
		onDeferredShow();
	}

	@Override
	protected void onDeferredShow() {
		// Rebinds only when the fragment is visible, has an adapter and items, and a sticky
		// position is set.
		if (visible && adapter != null && items != null && stickyPosition >= 0) {
			adapter.notifyItemChanged(stickyPosition);
		}
	}

    @Override
    protected void onLoadMore() {
        // Continues the same "lt" feed from the last post id, reporting through the load-more
        // listeners instead of onResponse.
        LightxCommunity.fetchPosts(getLastPostId(), "lt", loadMoreListener, loadMoreErrorListener, isRefreshing);
    }
}
