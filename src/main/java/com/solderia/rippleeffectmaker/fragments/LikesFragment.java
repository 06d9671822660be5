/*
 * Shows the users who liked the item named by the "param" argument, with pull-to-refresh, paging
 * at the end of the list, follow buttons and opening of profiles. A full load goes from loadLikes
 * to this fragment's own onResponse or onErrorResponse, which reset the paging state and build a
 * fresh ItemAdapter whose rows are bound through the AdapterCallback methods here. Scrolling
 * reports to onProgress, which adds a load-more row and calls loadMore; the page it returns passes
 * a generation check and then reaches loadMoreListener, which appends to tagList. The row count
 * always comes from loadedCount, offset and pendingLoads through clearLoggedInViews, so those
 * fields must be updated before each adapter refresh.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.LikeList;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.LoadMoreHolder;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

/**
 * The fragment is its own listener for refresh, clicks, the full-load response and error, row
 * binding, scroll progress and retry, so all of these callbacks work on the shared fields below.
 */
public class LikesFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, Response.ErrorListener, Response.Listener,
    Callbacks.AdapterCallback, Callbacks.ProgressCallback,
    ErrorStateView.RetryListener {

    private SwipeRefreshRecyclerView swipeRecycler;
    private View fragmentView;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private LinearLayout emptyContainer;

    /**
     * Read once from the fragment arguments and sent with every fetch, first page and later pages
     * alike.
     */
    private String itemId;
    /**
     * Backs the user rows, indexed by row position minus offset; stays null until the first full
     * response creates it, which is why readers check for null.
     */
    private ArrayList<Tags.Tag> tagList;
    private boolean isRefreshing;
    private ItemAdapter adapter;
    private View emptyView;
    private int offset = 0;
    /**
     * Either 0 or 1: set to 1 while a page is in flight so the load-more row is counted, and back
     * to 0 when the page or its error arrives.
     */
    private int pendingLoads = 0;
    /**
     * Mirrors tagList.size() after each full load or appended page, and feeds the row count.
     */
    private int loadedCount;
    /**
     * Taken from isAvailable() on each page; while false, onProgress asks for no more pages.
     */
    private boolean hasMore = false;
    /**
     * Incremented on every full reload, so a page requested for an older list is dropped.
     */
    private int listGeneration = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so coming back to this fragment reuses the view and its
        // list instead of loading again.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_contact_recc, container, false);
            swipeRecycler = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);

            // Hides the soft keyboard on any touch in the list; returning false lets the
            // RecyclerView still handle the touch and scroll.
            swipeRecycler.getRecyclerView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
            });
            swipeRecycler.setOnRefreshListener(this);
            toolbar = ((Toolbar) fragmentView.findViewById(R.id.toolbar));
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.addView(new ActionBarGenericBack(hostActivity, hostActivity.getResources().getString(R.string.likes), this));
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            emptyContainer = (LinearLayout) fragmentView.findViewById(R.id.llEmptyContent);

            itemId = getArguments().getString("param");
            // Stays visible until the first response or error hides it.
            progressBar.setVisibility(View.VISIBLE);
            loadLikes();
        } else {
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }

        return fragmentView;
    }

    private void loadLikes() {
        // Passes 0 as the position for the first page, where loadMore passes the last item's
        // timestamp; the isRefreshing flag is passed along as well.
        LightxCommunity.fetchLikes(itemId, 0, this, this, isRefreshing);
    }

    @Override
    public void bindViewHolder(final int position, RecyclerView.ViewHolder holder) {
        if (holder instanceof UserViewHolder) {
            // With offset at 0, position 3 reads tagList.get(3); the load-more row never gets here
            // because its holder is not a UserViewHolder.
            final Tags.Tag tag = tagList.get(position - offset);
            final UserViewHolder userHolder1 = (UserViewHolder) holder;
            // Visibility is set on every bind because recycled holders may keep the state of
            // another row.
            userHolder1.avatar.setVisibility(View.VISIBLE);
            userHolder1.spacerView.setVisibility(View.GONE);

            userHolder1.userNameText.setText(tag.getUsername());
            userHolder1.nameText.setText(tag.getName());
            hostActivity.loadAvatarWithInitials(userHolder1.avatar, tag.getUsername(), tag.getProfilePicUrl());

            userHolder1.itemView.setTag(tag);
            userHolder1.itemView.setOnClickListener(this);
            userHolder1.followButton.setTag(tag);

            //hide button for self user
            if (LoginManager.getInstance().isLoggedIn() && tag.getDisplayId().equals(LoginManager.getInstance().getUserInfo().getSystemRefKey())) {
                userHolder1.followButton.setVisibility(View.GONE);
                return;
            }
            // The follow status is read from getLocalUserId(); an ACCEPT status hides the button.
            final int followStatus = tag.getLocalUserId();
            if (followStatus == LightxCommunity.STATUS.ACCEPT.ordinal()) {
                userHolder1.followButton.setVisibility(View.GONE);
            } else {
                // Text, background and text color all come from LightxCommunity for this status,
                // so one status value keeps the button's look consistent.
                userHolder1.followButton.setVisibility(View.VISIBLE);

                userHolder1.followButton.setText(LightxCommunity.getFollowStatusText(followStatus));
                userHolder1.followButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(followStatus));
                userHolder1.followButton.setTextColor(hostActivity.getResources().getColor(LightxCommunity.getFollowTextColor(followStatus)));
                userHolder1.followButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a user row and type 1 the load-more row, matching getItemType; any other type
        // gets null.
        switch (viewType) {
            case 0:
                return new LikesFragment.UserViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_user_listing, null));
            case 1:
                return new LoadMoreHolder(inflater.inflate(R.layout.layout_load_more,
                    parent, false));
        }
        return null;
    }

    @Override
    public int getItemType(int position) {
        // With 20 tags and pendingLoads at 1 the count is 21, so positions 0 to 19 return 0 and
        // position 20 returns 1.
        if (position < tagList.size()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onClick(View v) {
        // The row and its follow button both carry the tag; the view id tells which was tapped.
        final Tags.Tag tag = (Tags.Tag) v.getTag();
        if (tag != null) {
            if (v.getId() == R.id.tvButton) {
                // The network check comes before login, so with no connection only the error
                // message shows.
                if (AppUtils.isNetworkConnected()) {
                    final User user = toUser((Tags.Tag) v.getTag());
                    hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(UserInfo user1) {
                            // Only a neutral status sends a follow request; other statuses do
                            // nothing once the user is logged in.
                            if (LightxCommunity.isNeutralStatus(user.getLocalUserId())) {
                                hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                                FollowManager.getInstance().followUser(new Response.Listener() {
                                    @Override
                                    public void onResponse(Object object) {
                                        hostActivity.hideProgress();
                                        FollowResponse followResponse = (FollowResponse) object;
                                        // 2000 is handled as success: the new status is set on the
                                        // User built from the tag and the adapter rebinds every
                                        // row. Other codes show the server's description.
                                        if (followResponse.getStatusCode() == 2000) {
                                            int followStatus = followResponse.getFollowStatus();
                                            user.setFollowStatus(followStatus);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            hostActivity.showErrorMessage(followResponse.getDescription());
                                        }

                                    }}, errorListener, user.getSystemRefKey());
                            }

                        }
                    });
                } else {
                    hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                }
            } else {
                // Any other tapped view with a tag is a row: after login, the profile opens with a
                // User built from the tag's fields.
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo user) {
                        User user1 = new User();
                        user1.setSystemRefKey(tag.getDisplayId());
                        user1.setUsername(tag.getUsername());
                        user1.setName(tag.getName());
                        user1.setProfilePicUrl(tag.getProfilePicUrl());
                        hostActivity.openProfile(user1);
                    }});
            }
        }
    }

    private User toUser(Tags.Tag tag) {
        User user = new User();
        user.setSystemRefKey(tag.getDisplayId());
        user.setUsername(tag.getUsername());
        user.setName(tag.getName());
        user.setProfilePicUrl(tag.getProfilePicUrl());
        return user;
    }

    // Total adapter item count: loaded items plus offset and the pending load-more row
    protected int clearLoggedInViews() {
        // For example 20 loaded items, offset 0 and one pending page give 21 rows.
        int count = loadedCount + offset + pendingLoads;
        return count;
    }

    @Override
    public void onResponse(Object object) {
        // Paging state is reset and the generation raised first, so any in-flight page from
        // loadMore is ignored and a leftover load-more row is dropped.
        offset = 0;
        pendingLoads = 0;
        listGeneration++;
        progressBar.setVisibility(View.GONE);
        // Only a pull-to-refresh needs its spinner stopped.
        if (isRefreshing) {
            swipeRecycler.stopRefreshing();
            isRefreshing = false;
        }

        if (object != null) {
            LikeList likeList = (LikeList) object;
            ArrayList<Tags.Tag> tags = likeList.getItems();
            hasMore = likeList.isAvailable();
            if (tagList == null) {
                tagList = new ArrayList<>();
            }
            // The list is cleared and refilled rather than replaced; a null item list leaves it
            // empty.
            tagList.clear();
            if (tags != null) {
                tagList.addAll(tags);
            }
            loadedCount = tagList.size();
            // With at least one row, a new layout manager and adapter are set on each full load,
            // which puts the list back at the top; the early return keeps the empty view hidden.
            if (clearLoggedInViews() > 0) {
                hideEmptyView();
                swipeRecycler.setVisibility(View.VISIBLE);
                LinearLayoutManager manager = new LinearLayoutManager(hostActivity);
                swipeRecycler.setLayoutManager(manager);

                adapter = new ItemAdapter();
                adapter.setItems(clearLoggedInViews(), this);
                adapter.setEndListener(this);
                swipeRecycler.setAdapter(adapter);
                return;
            }
        }

        // No result or empty list
        if (adapter != null) {
            // With no rows, an existing adapter shrinks to zero before the empty message is shown.
            adapter.setCountAndRefresh(clearLoggedInViews());
        }
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected())
            emptyView = errorStateView.getMessageView(R.string.no_likes_yet);
        else {
            emptyView = errorStateView.getMessageView(R.string.no_likes_yet);
        }
        showEmptyView();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Paging state and the loaded list are left as they are, so after a failed refresh
        // showEmptyView keeps the current rows and shows the error only when none are loaded.
        if (isRefreshing) {
            swipeRecycler.stopRefreshing();
            isRefreshing = false;
        }

        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected())
            emptyView = errorStateView.getMessageView(R.string.generic_error);
        else {
            emptyView = errorStateView.getMessageView(R.string.NETWORK_ERROR_MESSAGE);
        }

        progressBar.setVisibility(View.GONE);
        showEmptyView();
    }

    public void showEmptyView() {
        // A loaded list always wins over the empty or error view.
        if (tagList != null && tagList.size() > 0) {
            return;
        }
        // Nothing is shown while emptyView is null, which onRetryClicked sets before reloading.
        if (emptyView != null) {
            emptyContainer.removeAllViews();
            emptyContainer.addView(emptyView);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmptyView() {
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRetryClicked() {
        // Retry clears the old message, shows the progress bar and loads the first page again.
        emptyView = null;
        progressBar.setVisibility(View.VISIBLE);
        hideEmptyView();
        loadLikes();
    }

    @Override
    public void onRefresh() {
        // Both full-load handlers read this flag to stop the spinner.
        isRefreshing = true;
        swipeRecycler.setRefreshing(true);
        loadLikes();
    }

    @Override
    public void onProgress(int dy) {
        // A page is requested only when the server reported more, rows exist and no page is
        // pending; pendingLoads acts as the lock until one of the load-more listeners clears it.
        if (!hasMore || tagList == null || tagList.size() == 0) {
            return;
        }
        else if (pendingLoads > 0) {
            return;
        } else {
            // Raising pendingLoads grows the count by one so the load-more row appears; the
            // adapter update is posted so it runs after the current scroll callback returns.
            pendingLoads = 1;
            swipeRecycler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setCountAndRefresh(clearLoggedInViews());
                }
            });
            loadMore();
        }
    }

    public long getLastItemId() {
        if (tagList != null) {
            // Scans from the end, skipping entries that are not Tags.Tag, including null; with
            // three tags it returns the timestamp at index 2, and it returns 0 for a null or empty
            // list.
            int tagSize = tagList.size() - 1;
            for (int i = tagSize; i >= 0; i--) {
                Base tag = tagList.get(i);
                if (tag instanceof Tags.Tag) {
                    return tag.getTimestamp();
                }
            }
        }
        return 0;
    }

    private void loadMore() {
        // If generation 4 is captured here and a refresh response then raises listGeneration to 5,
        // this page's callback sees 4 != 5 and drops the page.
        final int generation = listGeneration;
        LightxCommunity.fetchLikes(itemId,getLastItemId(),new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                // A page requested before the last full reload belongs to the old list.
                if (generation == listGeneration) {
                    loadMoreListener.onResponse(object);
                }
            }
        }, loadMoreErrorListener, isRefreshing);

    }

    /**
     * Used for follow requests: hides the blocking progress shown before the follow and shows a
     * generic error toast.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            hostActivity.hideProgress();
            Toast.makeText(hostActivity, hostActivity.getResources().
                getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    };

    Response.ErrorListener loadMoreErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Clearing the lock removes the load-more row and lets the next scroll retry; hasMore
            // is left unchanged.
            pendingLoads = 0;
            adapter.setCountAndRefresh(clearLoggedInViews());
        }
    };

    Response.Listener loadMoreListener = new Response.Listener() {
        @Override
        public void onResponse(Object object) {
            // The lock is cleared even for a null or unexpected response, so the load-more row
            // always goes away; 20 rows plus a page of 20 give a loadedCount of 40.
            pendingLoads = 0;
            if (object != null && object instanceof LikeList) {
                LikeList communityList = (LikeList) object;
                hasMore = communityList.isAvailable();
                if (communityList.getItems() != null) {
                    tagList.addAll(communityList.getItems());
                    loadedCount = tagList.size();
                }
            }
            adapter.setCountAndRefresh(clearLoggedInViews());
        }
    };

    /**
     * Holds the views of one user row; fonts are applied once when the holder is created, so
     * binding only sets content and visibility.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        private TextView userNameText;
        private TextView nameText;
        private ImageView avatar;
        private TextView followButton;
        private View spacerView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imgProfile);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            userNameText = (TextView) itemView.findViewById(R.id.tvUserName);
            followButton = (TextView) itemView.findViewById(R.id.tvButton);
            spacerView = itemView.findViewById(R.id.dummyView);

            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{userNameText, nameText, followButton});
        }
    }
}
