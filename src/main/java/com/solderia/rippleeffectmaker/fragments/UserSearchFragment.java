/*
 * Shows a refreshable list of suggested users under a search toolbar, with a follow button on each
 * row and a banner slot. onCreateView builds the view once, gives this fragment to ItemAdapter as
 * the source of its rows, and calls loadTags. loadTags clears the list and requests follow
 * recommendations, with this fragment as both the response listener and the error listener.
 * onResponse and onErrorResponse then set tagList, tagCount and headerCount, which together drive
 * getItemCount and the row layout, or they show a network error view when the device is offline
 * and there is nothing to display. Pull to refresh and the retry button set pendingRefresh before
 * reloading, so the refresh indicator is stopped when the reply arrives.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.solderia.rippleeffectmaker.actionbar.ActionBarSearch;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.SyncingView;
import com.solderia.rippleeffectmaker.fragments.HeaderListFragment.HeaderViewHolder;
import com.solderia.rippleeffectmaker.view.lists.TrendingHashtagsAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class UserSearchFragment extends BaseFeedFragment implements View.OnClickListener,ErrorStateView.RetryListener {
    /**
     * Holds the size of tagList from the last response and is reset to zero at the start of each
     * load.
     */
    private int tagCount = 0;
    // number of rows shown above the user list
    private int headerCount = 2;
    private ItemAdapter userAdapter;
    private LinearLayout emptyContentLayout;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private View networkErrorView;
    /**
     * Set when pull to refresh or retry started the load; the reply handlers stop the refresh
     * indicator and then clear this flag.
     */
    private boolean pendingRefresh;
    private View fragmentView;
    private SwipeRefreshRecyclerView userList;
    private SyncingView suggestionAdapter;
    private TrendingHashtagsAdapter feedAdapter;
    /**
     * Indexed by row position minus headerCount, so the user rows follow the leading rows in the
     * list.
     */
    private ArrayList<Tags.Tag> tagList;

    /**
     * Handles errors from follow requests only: it clears the refresh indicator and the progress
     * dialog, then shows a generic error toast.
     */
    Response.ErrorListener errorListener3 = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            setRefreshing(false);
            hostActivity.hideProgress();
            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is built once and then reused, so the list, the adapters and the first load
        // are set up only on the first call.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_feed, container, false);
            userList = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);
            toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);

            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setVisibility(View.VISIBLE);
            // ActionBarSearch gets this fragment as its click listener, and onClick handles its
            // searchParent view id.
            toolbar.addView(new ActionBarSearch(hostActivity, this));

            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            emptyContentLayout = (LinearLayout) fragmentView.findViewById(R.id.llEmptyContent);

            progressBar.setVisibility(View.GONE);
            userList.setVisibility(View.VISIBLE);

            LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
            userList.setLayoutManager(layoutManager);
            userList.setOnRefreshListener(this);
            userAdapter = new ItemAdapter();
            // The item count is headerCount plus tagCount, so before any reply arrives the list
            // holds only the two leading rows.
            userAdapter.setItems(getItemCount(), this);
            userList.setAdapter(userAdapter);
            loggedInContainer = (LinearLayout) fragmentView.findViewById(R.id.llAdView);

            // This SyncingView is itself the row view for type 0, and onDestroyView unregisters it
            // from the bus.
            suggestionAdapter = new SyncingView(hostActivity, this);

            initFeedAdapter();
            loadTags();

            trackSearchView();
        } else {
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        return fragmentView;
    }

    public void trackSearchView() {
        if (!isDetached()) {
            // The banner is requested only when the account is locked and the container was found
            // in the layout.
            if (LoginManager.getInstance().isAccountLocked() && loggedInContainer != null) {
                AdManager.getInstance().loadBanner(hostActivity, loggedInContainer, getClass().getName(), "user_search");
            }
        }
    }

    private void initFeedAdapter() {
        feedAdapter = new TrendingHashtagsAdapter(hostActivity, this);
    }

    private void loadTags() {
        if (userAdapter != null) {
            // The list and the count are emptied before the request, so while it runs the adapter
            // shows only the leading rows and bindViewHolder reads no stale entries.
            tagList = new ArrayList<Tags.Tag>();
            tagCount = 0;
            userAdapter.setCountAndRefresh(getItemCount());

        }

        setEmptyVisible(false);
        progressBar.setVisibility(View.VISIBLE);
        // This fragment serves as both the success listener and the error listener, so the reply
        // lands in onResponse or in onErrorResponse; the pendingRefresh flag is passed along with
        // the request.
        LightxCommunity.fetchFollowRecommendations(0, this, this, pendingRefresh);
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {

        if (viewHolder instanceof UserViewHolder) {

            // With headerCount 3, the first user row sits at position 3 and maps to tagList index
            // 0.
            Tags.Tag tag = tagList.get(position - headerCount);
            UserViewHolder holder = (UserViewHolder) viewHolder;
            loadProfileImage(holder.avatar, tag.getUsername(), tag.getProfilePicUrl());
            holder.itemView.setTag(tag);
            holder.itemView.setOnClickListener(this);

            holder.nameView.setText(tag.getName());
            holder.userNameView.setText(tag.getUsername());

            holder.followButton.setTag(tag);

            // no follow button for the logged in user's own entry
            if (!LoginManager.getInstance().isLoggedIn() || !tag.getDisplayId().equals(LoginManager.getInstance().getUserInfo().getSystemRefKey())) {
                int status = tag.getLocalUserId();
                // A user whose status equals the ACCEPT ordinal gets no button; any other status
                // takes its text, background and text colour from LightxCommunity for that status.
                if (status != LightxCommunity.STATUS.ACCEPT.ordinal()) {
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.followButton.setText(LightxCommunity.getFollowStatusText(status));
                    holder.followButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(status));
                    holder.followButton.setTextColor(hostActivity.getResources().getColor(LightxCommunity.getFollowTextColor(status)));
                    holder.followButton.setOnClickListener(this);
                    // Returning here skips the hide below, so that both paths set the visibility
                    // of the button explicitly on recycled rows.
                    return;
                }
            }
            // Reached for the user's own entry or for an ACCEPT status, and it also hides any
            // button left visible by an earlier bind of this recycled view.
            holder.followButton.setVisibility(View.GONE);

        } else if (viewHolder instanceof TrendingHashtagsAdapter.TrendingViewHolder) {
            feedAdapter.bindTrendingHashtags(viewHolder);
        } else if (viewHolder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) viewHolder).headerText.setText(R.string.suggested);
        } else if (viewHolder instanceof SyncingView.SyncingViewHolder) {
            ((SyncingView) viewHolder.itemView).bindViewHolder(viewHolder);
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        // The type numbers match getItemType: each position below headerCount returns its own
        // index, so positions 0, 1 and 2 are the syncing, trending and header rows, and every
        // later position is a user row.
        switch (type) {
            case 0: // syncing row
                return new SyncingView.SyncingViewHolder(suggestionAdapter);
            case 1: // trending hashtags row
                return feedAdapter.createViewHolder(parent, type);
            case 2: // header row
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_textview_15, null));
                FontUtils.applyFontRecursively(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, headerViewHolder.itemView);
                return headerViewHolder;
            case 3: // user row
                UserViewHolder userViewHolder = new UserViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_user_listing, null));
                return userViewHolder;

        }
        // Types outside 0 to 3 produce no holder.
        return null;
    }

    @Override
    public int getItemType(int position) {
        // Example with headerCount 3: position 1 gives type 1 and position 7 gives type 3. With
        // headerCount 2, every position from 2 on gives type 2, the header row.
        if (position < headerCount) return position;
        return headerCount;
    }

    /**
     * Copies the identifying fields of a list entry into a User for opening a profile or for a
     * follow request.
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

        // The follow button (tvButton) and each user row both carry their Tags.Tag as the view
        // tag, set in bindViewHolder. Any click not matched by id is treated as a row click.
        switch (v.getId()) {
            case R.id.searchParent:
                pushFragment(new SocialSearchFragment());
                break;
            case R.id.tvButton:
                // When offline, the click only shows a network error message and no login is
                // requested.
                if (AppUtils.isNetworkConnected()) {

                    final User user = toUser((Tags.Tag) v.getTag());

                    // The follow runs inside the login callback, so a user who is not logged in is
                    // asked to log in first.
                    hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(UserInfo userInfo) {
                            // Only a neutral status starts a follow request; for any other status
                            // the click does nothing further after login.
                            if (LightxCommunity.isNeutralStatus(user.getLocalUserId())) {
                                hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                                FollowManager.getInstance().followUser(new Response.Listener() {
                                    @Override
                                    public void onResponse(Object o) {
                                        hostActivity.hideProgress();
                                        FollowResponse response1 = (FollowResponse) o;
                                        // Status code 2000 marks success, and in that case the
                                        // returned follow status is stored on the User and the
                                        // whole list is rebound.
                                        if (response1.getStatusCode() == 2000) {
                                            int status = response1.getFollowStatus();
                                            user.setFollowStatus(status);
                                            userAdapter.notifyDataSetChanged();
                                        } else {
                                            hostActivity.showErrorMessage(response1.getDescription());
                                        }
                                    }
                                }, errorListener3, user.getSystemRefKey());
                            }
                        }
                    });

                } else {
                    hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                }
                break;
            // Row clicks reach this case because the row view id matches neither case above; the
            // view tag set in bindViewHolder supplies the user to open.
            default:
                User user = toUser((Tags.Tag) v.getTag());
                hostActivity.openProfile(user);
                break;
        }
    }

    private void loadProfileImage(final ImageView imageView, final String username, final String profilePicUrl) {

        // Both Glide callbacks return false, so Glide keeps its default handling of the loaded
        // image or of the failure.
        hostActivity.loadAvatarWithListener(imageView, username, profilePicUrl, new RequestListener<Drawable>() {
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
    protected int getItemCount() {
        // Example: 5 tags with headerCount 3 give 8 rows.
        return tagCount + headerCount;
    }

    @Override
    public void onResponse(Object response) {
        // headerCount is reset to 2 for a null reply and becomes 3 once a reply object arrives,
        // which adds the suggested header row.
        headerCount = 2;
        progressBar.setVisibility(View.GONE);
        if (pendingRefresh) {
            userList.stopRefreshing();
            pendingRefresh = false;
        }
        if (response != null) {
            Tags tags = (Tags) response;
            tagList = tags.getItems();
            // A reply without items leaves tagCount at the zero that loadTags set.
            if (tagList != null)
                tagCount = tagList.size();

            // Example: 4 tags with headerCount 3 give 7 rows, and the suggested header row sits at
            // position 2.
            if (getItemCount() > 0) {
                headerCount = 3;
                userList.setVisibility(View.VISIBLE);
                userAdapter.setCountAndRefresh(getItemCount());
                return;
            }


        }
        // For a null reply, the list is resized to the two leading rows before the network check.
        if (userAdapter != null)
            userAdapter.setCountAndRefresh(getItemCount());
        adIndices = new ArrayList<Integer>();
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);

        // When online, the list stays visible with whatever rows exist; when offline, an error
        // view is built and shown through showNetworkError.
        if (AppUtils.isNetworkConnected()) {

            if (userAdapter != null) {
                userList.setVisibility(View.VISIBLE);
                userAdapter.setCountAndRefresh(getItemCount());
            }

        } else {
            networkErrorView = errorStateView.getNetworkErrorView();
            showNetworkError();
        }

    }

    private void setEmptyVisible(boolean visible) {
        if (emptyContentLayout != null) {
            if (visible) {
                emptyContentLayout.setVisibility(View.VISIBLE);
            } else {
                emptyContentLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProgress(int progress) {

    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Follows the same steps as the null reply path in onResponse, but leaves headerCount and
        // tagCount as they are.
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);

        if (AppUtils.isNetworkConnected()) {

            if (userAdapter != null) {
                userList.setVisibility(View.VISIBLE);
                userAdapter.setCountAndRefresh(getItemCount());
            }

        } else {
            networkErrorView = errorStateView.getNetworkErrorView();
            showNetworkError();
        }

        // The progress bar and the pull to refresh indicator are cleared whether or not the device
        // is online.
        progressBar.setVisibility(View.GONE);
        if (pendingRefresh) {
            userList.stopRefreshing();
            pendingRefresh = false;
        }
    }

    public void showNetworkError() {
        // An error view never replaces a list that already has entries.
        if (tagList != null && tagList.size() > 0)
            return;
        // networkErrorView is null unless an offline reply set it, and onRetryClicked clears it.
        if (networkErrorView != null) {
            emptyContentLayout.removeAllViews();
            emptyContentLayout.addView(networkErrorView);
            emptyContentLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyContent() {
        if (emptyContentLayout != null) {
            emptyContentLayout.removeAllViews();
            emptyContentLayout.setVisibility(View.GONE);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (userList != null) {
            userList.setRefreshing(refreshing);
        }

    }

    @Override
    public void onRefresh() {
        // Marking the load as a refresh makes the reply handlers stop the pull indicator; the
        // trending row is also marked for reload.
        pendingRefresh = true;
        if (feedAdapter != null)
            feedAdapter.markForReload();
        loadTags();

    }

    @Override
    public boolean isBlocking() {
        return true;
    }

    @Override
    public void onRetryClicked() {
        // Dropping the stored error view and clearing the empty area lets the next offline reply
        // build and show a fresh error view.
        networkErrorView = null;
        progressBar.setVisibility(View.VISIBLE);
        hideEmptyContent();
        pendingRefresh = true;
        if (feedAdapter != null)
            feedAdapter.markForReload();
        loadTags();
    }


    @Override
    public void initViews() {
        if (userList != null) {
            // Scrolls back to the first row, which is the syncing row.
            userList.scrollToTop();
        }
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView nameView;
        public TextView followButton;
        public TextView userNameView;

        /**
         * Looks up the views of the view_user_listing layout; tvButton is the id that onClick
         * matches for the follow button.
         */
        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imgProfile);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
            userNameView = (TextView) itemView.findViewById(R.id.tvUserName);
            followButton = (TextView) itemView.findViewById(R.id.tvButton);

            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{nameView, followButton, userNameView});
        }
    }

    @Override
    public void onDestroyView() {
        // The view is unregistered before the parent teardown, while the layout itself stays
        // cached in fragmentView.
        if (suggestionAdapter != null)
            suggestionAdapter.unregisterFromBus();
        super.onDestroyView();
    }
}
