/*
 * Shows a paged list of the users who follow a profile, or whom it follows, with pending follow
 * requests as extra rows at the top when a FollowerUsers response is received, and handles follow,
 * cancel, unfollow, unblock, approve and reject actions per row. onCreateView builds the views
 * once and calls loadUsers, which picks one of four fetch calls; the first-page result lands in
 * onResponse, which stores the lists and builds an ItemAdapter that calls back into
 * createViewHolder, getItemType and bindViewHolder. When the adapter reaches the end it calls
 * onProgress, which fetches the next page keyed by the last user's timestamp, and loadMoreListener
 * appends it. The fields userCount, pendingCount and loadingState together give the row count.
 * Between onStart and onStop the fragment is registered on the event bus, so an edit to the
 * logged-in user's profile reloads the list.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.ProgressCallback;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.dialog.OkCancelDialog;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.FollowUsers;
import com.solderia.rippleeffectmaker.models.FollowerUsers;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.ValueHolders.StringHolder;
import com.solderia.rippleeffectmaker.view.SyncingView;
import com.solderia.rippleeffectmaker.view.lists.LoadMoreHolder;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as its own pull-to-refresh listener, click listener, first-page Volley listener and
 * ItemAdapter callback, so every row's type, holder and binding are decided by this fragment.
 */
public class FollowListFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, Response.ErrorListener, Response.Listener, AdapterCallback, ProgressCallback {
    private View fragmentView;
    private SwipeRefreshRecyclerView recyclerView;
    /**
     * View id read from the "param" argument; R.id.followersView or R.id.followingView picks the
     * fetch call and the empty-list text, and any other value fetches nothing.
     */
    private int listType;
    /**
     * Taken from the "USER" argument and replaced by the logged-in user's own User when it is null
     * or has the same key.
     */
    private User profileUser;
    /**
     * Rows shown after the pending requests; replaced on each first-page response, appended to by
     * load-more, and possibly null.
     */
    private ArrayList<User> users;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ItemAdapter userAdapter;
    private String currentUserId;
    private boolean ownProfile;
    /**
     * Cached size of users, zero when users is null, used by getItemCount.
     */
    private int userCount;
    /**
     * Either 0 or 1; a value of 1 adds one trailing load-more row while the next page is being
     * fetched.
     */
    private int loadingState = 0;
    /**
     * Copied from isAvailable of the latest response; onProgress fetches another page only while
     * it is true.
     */
    private boolean hasMorePages = false;
    /**
     * Last sticky event instance that caused a reload, compared by identity so a redelivered event
     * does not reload again.
     */
    private StringHolder lastProfileEdit;
    private ActionBarGenericBack toolbarSpinner;
    private Toolbar toolbar;

    /**
     * Filled only from FollowerUsers responses; these rows take adapter positions 0 to
     * pendingCount - 1.
     */
    private ArrayList<User> pendingRequests;
    private int pendingCount;
    /**
     * Shared error path for all row actions: it clears the refresh spinner and the progress dialog
     * and shows a generic error toast.
     */
    public Response.ErrorListener actionErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            showRefreshing(false);
            hostActivity.hideProgress();
            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Result path for cancel-request, unfollow and unblock; it only hides the progress dialog and
     * shows the description when the status code is not 2000, and leaves the rows unchanged.
     */
    public Response.Listener actionListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            hostActivity.hideProgress();
            Base baseResponse = (Base) response;
            if (baseResponse.getStatusCode() != 2000) {
                Toast.makeText(hostActivity, baseResponse.getDescription(), Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is kept across onCreateView calls; the first call inflates it and starts the
        // first load, later calls reuse it without reloading.
        if (fragmentView == null) {
            fragmentView = this.inflater.inflate(R.layout.fragment_listing, container, false);
            recyclerView = fragmentView.findViewById(R.id.recyclerView);
            recyclerView.setOnRefreshListener(this);
            toolbar = fragmentView.findViewById(R.id.toolbar);
            toolbar.setContentInsetsAbsolute(0, 0);
            progressBar = fragmentView.findViewById(R.id.progressBar);
            emptyText = fragmentView.findViewById(R.id.tvEmptyContent);
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, emptyText);
            toolbar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // Not a refresh, so the toolbar title view gets added; 0 as previousId asks for the
            // first page.
            loadUsers(false, 0);
        } else {
            // A view can have only one parent, so the kept view is detached from its old container
            // before being returned again.
            if (fragmentView.getParent() != null)
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }

        return fragmentView;
    }

    /**
     * Guards against overlapping first-page loads; onResponse and onErrorResponse clear it, and
     * load-more requests never set it.
     */
    private boolean isLoading = false;

    /**
     * Reads the arguments on every call, settles ownProfile, then picks the fetch by list type and
     * by own or other profile; for another user's list both the viewer's key and the profile key
     * are sent. isRefresh is true from pull-to-refresh and profile edits, and in that case the
     * toolbar view is not added again.
     */
    private void loadUsers(boolean isRefresh, long previousId) {
        if (isLoading) {
            return;

        }

        isLoading = true;
        // The fragment must be created with arguments holding "param" and optionally "USER", since
        // the bundle is read without a null check.
        Bundle bundle = getArguments();
        listType = bundle.getInt("param");
        profileUser = (User) bundle.getSerializable("USER");
        currentUserId = LoginManager.getInstance().getUserInfo().getSystemRefKey();

        // Example: with no "USER" argument, or one whose key equals the logged-in key ignoring
        // case, ownProfile becomes true and the own-profile endpoints are used with the logged-in
        // user's key.
        if (profileUser == null || currentUserId.equalsIgnoreCase(profileUser.getSystemRefKey())) {
            ownProfile = true;
            profileUser = LoginManager.getInstance().getUserInfo().getUser();
        }

        String title = "";

        if (listType == R.id.followersView) {
            title = hostActivity.getResources().getString(R.string.followers);

            if (ownProfile) {
                LightxCommunity.fetchFollowers(previousId, profileUser.getSystemRefKey(), this, this, isRefresh);

            } else {
                LightxCommunity.fetchUserFollowers(previousId, LoginManager.getInstance().getUserInfo().getSystemRefKey(), profileUser.getSystemRefKey(), this, this, isRefresh);

            }
        } else if (listType == R.id.followingView) {
            title = hostActivity.getResources().getString(R.string.following);

            if (ownProfile) {
                LightxCommunity.fetchFollowing(previousId, profileUser.getSystemRefKey(), this, this, isRefresh);

            } else {
                LightxCommunity.fetchUserFollowing(previousId, LoginManager.getInstance().getUserInfo().getSystemRefKey(), profileUser.getSystemRefKey(), this, this, isRefresh);

            }
        }

        // Adding the title view only on the first load keeps refreshes from stacking copies of it
        // in the toolbar.
        if (!isRefresh) {
            toolbarSpinner = new ActionBarGenericBack(hostActivity, title, this);
            toolbar.addView(toolbarSpinner);
        }

    }

    /**
     * User rows index users by position minus pendingCount; for example, with 2 pending requests,
     * position 5 binds users.get(3).
     */
    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        if (holder instanceof UserViewHolder) {
            User user = users.get(position - pendingCount);
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            loadAvatar(userViewHolder.avatar, user.getUsername(), user.getThumbnailUrl());
            userViewHolder.itemView.setTag(user);
            userViewHolder.itemView.setOnClickListener(this);
            userViewHolder.userNameText.setText(user.getUsername());
            userViewHolder.nameText.setText(user.getDisplayName());
            userViewHolder.followButton.setTag(user);
            // On the own following list the button is hidden outright; elsewhere it is hidden for
            // the viewer's own row and for ACCEPT status, and otherwise its text, background and
            // color all come from the status value.
            if (ownProfile && listType == R.id.followingView) {
                userViewHolder.followButton.setVisibility(View.GONE);
            } else {
                if (!user.getSystemRefKey().equals(currentUserId)) {
                    int status = user.getFollowStatusValue();

                    if (status != LightxCommunity.STATUS.ACCEPT.ordinal()) {
                        userViewHolder.followButton.setVisibility(View.VISIBLE);
                        userViewHolder.followButton.setText(LightxCommunity.getFollowStatusText(status));
                        userViewHolder.followButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(status));
                        userViewHolder.followButton.setTextColor(hostActivity.getResources().getColor(LightxCommunity.getFollowTextColor(status)));
                        // Button and row both carry the User tag, which onClick reads to know
                        // which user was tapped.
                        userViewHolder.followButton.setOnClickListener(this);
                    } else {
                        userViewHolder.followButton.setVisibility(View.GONE);
                    }
                } else {
                    userViewHolder.followButton.setVisibility(View.GONE);

                }
            }
        } else if (holder instanceof ApproveViewHolder) {
            // Pending rows occupy the first positions, so the position indexes pendingRequests
            // directly.
            User user = pendingRequests.get(position);
            ApproveViewHolder approveViewHolder = (ApproveViewHolder) holder;
            loadAvatar(approveViewHolder.avatar, user.getUsername(), user.getThumbnailUrl());
            // Tapping the avatar reaches the last branch of onClick and opens that user's profile.
            approveViewHolder.avatar.setOnClickListener(this);
            // Falls back to the username when the display name is null or empty.
            if (!TextUtils.isEmpty(user.getDisplayName()))
                approveViewHolder.nameText.setText(user.getDisplayName());
            else
                approveViewHolder.nameText.setText(user.getUsername());

            approveViewHolder.approveButton.setTag(user);
            approveViewHolder.rejectButton.setTag(user);
            approveViewHolder.avatar.setTag(user);
            approveViewHolder.approveButton.setOnClickListener(this);
            approveViewHolder.rejectButton.setOnClickListener(this);
        } else if (holder instanceof SyncingView.SyncingViewHolder) {
            ((SyncingView) holder.itemView).bindViewHolder(holder);
        }
    }

    /**
     * Both Glide callbacks return false, so Glide still applies its own default handling to the
     * target on success and on failure.
     */
    private void loadAvatar(ImageView view, String label, String url) {
        hostActivity.loadAvatarWithListener(view, label, url, new RequestListener<Drawable>() {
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


    /**
     * Type 0 builds a user row, 1 a pending-request row, 2 the load-more row; any other type
     * returns null.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new UserViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_user_listing, null));
        } else if (viewType == 1) {
            return new ApproveViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_approve_request, null));
        } else if (viewType == 2) {
            return new LoadMoreHolder(inflater.inflate(R.layout.layout_load_more, parent, false));
        }

        return null;
    }

    // Pending requests come first, then the users, then the load-more row.
    @Override
    public int getItemType(int position) {
        // Example: with 2 pending and 3 users, positions 0 to 1 give 1, 2 to 4 give 0, and
        // position 5 gives 2, which exists only while loadingState is 1.
        if (position < pendingCount) {
            return 1;
        } else if (position < pendingCount + users.size()) {
            return 0;
        }

        return 2;
    }

    /**
     * Every clickable view carries a User tag set in bindViewHolder, and the id picks the action:
     * the follow button, approve, reject, or any other view, which opens a profile.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        final User user = (User) view.getTag();

        if (id == R.id.tvButton) {
            // The follow button first needs a network connection and then a logged-in user; the
            // status is read inside the login callback once login resolves.
            if (AppUtils.isNetworkConnected()) {
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo user2) {
                        final int status = user.getFollowStatusValue();

                        // A neutral status follows at once; REQUEST, ACCEPT and BLOCK each ask for
                        // confirmation first, and any other status does nothing.
                        if (LightxCommunity.isNeutralStatus(status)) {
                            hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                            // FOLLOW falls to the last branch of FollowActionListener, which
                            // copies the returned follow status onto the user and rebinds.
                            FollowManager.getInstance().followUser(new FollowActionListener(user, LightxCommunity.STATUS.FOLLOW), actionErrorListener, user.getSystemRefKey());
                        } else if (status == LightxCommunity.STATUS.REQUEST.ordinal()) {

                            new OkCancelDialog.Builder(hostActivity).setMessage(hostActivity.getResources().getString(R.string.message_cancel_follow_request)).setOkText(hostActivity.getResources().getString(R.string.cancel_request)).setListener(new OkCancelDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                                    // The result goes to actionListener, which does not change the
                                    // row, so the shown status stays until the next load.
                                    LightxCommunity.sendUnrequestFollow(actionListener, actionErrorListener, user.getSystemRefKey());
                                }
                            }).show(user);
                        } else if (status == LightxCommunity.STATUS.ACCEPT.ordinal()) {
                            new OkCancelDialog.Builder(hostActivity).setMessage(hostActivity.getResources().getString(R.string.unfollow) + " " + user.getUsername() + "?").setOkText(hostActivity.getResources().getString(R.string.unfollow)).setListener(new OkCancelDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                                    FollowManager.getInstance().unfollowUser(actionListener, actionErrorListener, user.getSystemRefKey());
                                }
                            }).show(user);
                        } else if (status == LightxCommunity.STATUS.BLOCK.ordinal()) {
                            new OkCancelDialog.Builder(hostActivity).setMessage(hostActivity.getResources().getString(R.string.unblock) + " " + user.getUsername() + "?").setOkText(hostActivity.getResources().getString(R.string.unblock)).setListener(new OkCancelDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                                    LightxCommunity.sendUnblockRequest(actionListener, actionErrorListener, user.getSystemRefKey());
                                }
                            }).show(user);
                        }
                    }
                });
            } else {
                hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
            }

        } else if (id == R.id.tvApprove) {
            hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
            // APPROVE makes FollowActionListener move the user from the pending rows to the top of
            // the user rows.
            LightxCommunity.sendAcceptFollow(new FollowActionListener(user, LightxCommunity.STATUS.APPROVE), actionErrorListener, user.getSystemRefKey());
        } else if (id == R.id.tvReject) {
            hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
            // REJECT makes FollowActionListener remove the pending row on success.
            LightxCommunity.sendRejectFollow(new FollowActionListener(user, LightxCommunity.STATUS.REJECT), actionErrorListener, user.getSystemRefKey());
        } else {

            // Any other tagged view, such as a user row or a pending avatar, opens ProfileFragment
            // with that user under the same "USER" key this fragment reads.
            ProfileFragment profileFragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("USER", user);
            profileFragment.setArguments(bundle);
            hostActivity.attachFragment(profileFragment);
        }
    }

    public void showRefreshing(boolean isRefreshing) {
        recyclerView.setRefreshing(isRefreshing);
    }

    /**
     * Example: 2 pending requests, 10 users and the load-more row give 13 rows.
     */
    private int getItemCount() {
        return userCount + pendingCount + loadingState;
    }

    /**
     * Handles first-page and refresh results: it replaces the lists rather than appending, clears
     * isLoading, and hides both progress indicators.
     */
    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);
        isLoading = false;

        showRefreshing(false);

        // A FollowUsers response holds one list of users. A FollowerUsers response splits accepted
        // users from pending requests. A null list counts as empty.
        if (response != null) {
            if (response instanceof FollowUsers) {
                FollowUsers users = (FollowUsers) response;
                hasMorePages = users.isAvailable();

                this.users = users.getUsers();
            } else {
                FollowerUsers users = (FollowerUsers) response;
                hasMorePages = users.isAvailable();

                this.users = users.getRequestAcceptedList();
                pendingRequests = users.getRequestPendingList();

                pendingCount = pendingRequests != null ? pendingRequests.size() : 0;
            }

            boolean isEmpty = true;

            userCount = this.users != null ? this.users.size() : 0;

            // An empty result means no pending and no user rows, since loadingState is normally 0
            // at this point.
            if (getItemCount() > 0) {
                isEmpty = false;

            }

            // An existing adapter is shrunk to the new count so old rows disappear behind the
            // empty text.
            if (isEmpty) {
                if (userAdapter != null && !isDetached()) {
                    userAdapter.setCountAndRefresh(getItemCount());
                }
                updateEmptyView(true);
            } else {
                updateEmptyView(false);
                recyclerView.setVisibility(View.VISIBLE);
                // Each non-empty response builds a new layout manager and ItemAdapter sized by
                // getItemCount, with this fragment as the end listener that triggers onProgress.
                LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
                recyclerView.setLayoutManager(layoutManager);
                userAdapter = new ItemAdapter();
                userAdapter.setItems(getItemCount(), this);
                userAdapter.setEndListener(this);
                recyclerView.setAdapter(userAdapter);
            }
        }

    }

    /**
     * The text defaults to no_content; with "param" set to the followers id it reads "0 " plus the
     * followers string, and likewise for following.
     */
    private void updateEmptyView(boolean isEmpty) {
        if (emptyText != null) {
            if (isEmpty) {
                emptyText.setVisibility(View.VISIBLE);
                Bundle bundle = getArguments();
                String emptyListMessage = hostActivity.getString(R.string.no_content);
                if (bundle != null) {
                    int listType = bundle.getInt("param");
                    if (listType == R.id.followersView) {
                        emptyListMessage = "0 " + hostActivity.getResources().getString(R.string.followers);
                    } else if (listType == R.id.followingView) {
                        emptyListMessage = "0 " + hostActivity.getResources().getString(R.string.following);
                    }
                }
                emptyText.setText(emptyListMessage);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing isLoading lets a later refresh start again; the lists already shown stay as they
     * were.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        isLoading = false;
        showRefreshing(false);
        Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRefresh() {
        showRefreshing(true);
        // A refresh asks for the first page again, and onResponse then replaces the lists.
        loadUsers(true, 0l);
    }

    /**
     * As a sticky subscriber, it gets the last posted StringHolder on every register, which is
     * each onStart, so the identity check skips an event it already handled. It reloads only for
     * the own profile when the key matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onProfileEdited(StringHolder holder) {
        if (lastProfileEdit == holder) {
            return;
        }

        String profileID = holder.getText();

        if (ownProfile && !TextUtils.isEmpty(profileID) && profileID.equals(profileUser.getSystemRefKey())) {
            lastProfileEdit = holder;
            loadUsers(true, 0l);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
        setEventBusRegistered(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setEventBusRegistered(false);
    }

    /**
     * Paired with onStart and onStop, so events are delivered only while the fragment is started.
     */
    public void setEventBusRegistered(boolean val) {
        if (val == true) {
            EventBusHelper.getInstance().register(this);
        } else {
            EventBusHelper.getInstance().unregister(this);
        }

    }

    /**
     * Keeps the tapped user and the action so a success, status code 2000, can update the local
     * lists without fetching again; any other code shows the response description as an error.
     */
    public class FollowActionListener implements Response.Listener {
        private User user;
        private LightxCommunity.STATUS action;

        public FollowActionListener(User user, LightxCommunity.STATUS action) {
            this.user = user;
            this.action = action;
        }

        @Override
        public void onResponse(Object response) {
            hostActivity.hideProgress();
            FollowResponse followResponse = (FollowResponse) response;
            if (followResponse.getStatusCode() == 2000) {
                if (action == LightxCommunity.STATUS.REJECT) {
                    // The index is taken before removal; pending rows start at position 0, so the
                    // list index equals the adapter position.
                    int position = pendingRequests.indexOf(user);
                    pendingRequests.remove(user);
                    pendingCount = pendingRequests.size();
                    // The adapter count is lowered before notifyItemRemoved so the adapter agrees
                    // with the removal.
                    userAdapter.setCount(getItemCount());
                    userAdapter.notifyItemRemoved(position);

                } else if (action == LightxCommunity.STATUS.APPROVE) {
                    pendingRequests.remove(user);
                    pendingCount = pendingRequests.size();

                    if (users == null) {
                        users = new ArrayList<User>();
                    }

                    // Total rows stay the same: 3 pending and N users become 2 pending and N + 1
                    // users, with the approved user at position 2, so only a full rebind is
                    // needed.
                    users.add(0, user);
                    userCount = users.size();
                    userAdapter.notifyDataSetChanged();
                } else {
                    // Covers FOLLOW: the status the server returns becomes the user's new status.
                    int status = followResponse.getFollowStatus();
                    user.setFollowStatus(status);
                    userAdapter.notifyDataSetChanged();
                }

            } else {
                hostActivity.showErrorMessage(followResponse.getDescription());
            }

        }
    }

    /**
     * Called by the adapter's end listener; a load-more starts only when more pages exist, users
     * is non-empty, and no load-more is already running.
     */
    @Override
    public void onProgress(int pageNo) {
        if (hasMorePages) {

            if ((users != null && users.size() != 0) && loadingState <= 0) {
                // adds the load-more row while the next page loads
                loadingState = 1;
                // Posted so the count change runs after the current RecyclerView pass rather than
                // inside it.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        userAdapter.setCountAndRefresh(getItemCount());
                    }
                });
                // The last user's timestamp is the cursor for the next page.
                long user_id = clearLoggedInViews();
                fetchMoreUsers(false, user_id);
            }
        }

    }

    /**
     * Returns the timestamp of the last user in users, or 0 when users is null; onProgress calls
     * it only when users is non-empty.
     */
    public long clearLoggedInViews() {
        if (users != null) {
            User user = users.get(users.size() - 1);
            return user.getTimestamp();
        }

        return 0l;
    }

    /**
     * Makes the same four-way choice as loadUsers, but sends results to the load-more listeners
     * and does not touch isLoading or the toolbar.
     */
    private void fetchMoreUsers(boolean isRefresh, long previousId) {
        if (listType == R.id.followersView) {
            if (ownProfile) {
                LightxCommunity.fetchFollowers(previousId, profileUser.getSystemRefKey(), loadMoreListener, loadMoreErrorListener, isRefresh);

            } else {
                LightxCommunity.fetchUserFollowers(previousId, LoginManager.getInstance().getUserInfo().getSystemRefKey(), profileUser.getSystemRefKey(), loadMoreListener, loadMoreErrorListener, isRefresh);

            }
        } else if (listType == R.id.followingView) {
            if (ownProfile) {
                LightxCommunity.fetchFollowing(previousId, profileUser.getSystemRefKey(), loadMoreListener, loadMoreErrorListener, isRefresh);

            } else {
                LightxCommunity.fetchUserFollowing(previousId, LoginManager.getInstance().getUserInfo().getSystemRefKey(), profileUser.getSystemRefKey(), loadMoreListener, loadMoreErrorListener, isRefresh);

            }
        }

    }

    /**
     * Drops the load-more row; hasMorePages is unchanged, so reaching the end again retries.
     */
    Response.ErrorListener loadMoreErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            loadingState = 0;
            userAdapter.setCountAndRefresh(getItemCount());
        }
    };

    /**
     * Appends the next page; a FollowerUsers page adds only accepted users, so pending rows come
     * only from the first page. Example: 20 users plus a page of 20 gives userCount 40, and with
     * loadingState back at 0 there are 40 rows plus the pending ones.
     */
    Response.Listener loadMoreListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            loadingState = 0;
            if (response != null) {
                ArrayList<User> availableUsers;
                if(response instanceof FollowUsers) {
                    FollowUsers users2 = (FollowUsers) response;
                    hasMorePages = users2.isAvailable();
                    availableUsers = users2.getUsers();
                    if (availableUsers != null) {
                        users.addAll(availableUsers);
                    }
                } else {
                    FollowerUsers users2 = (FollowerUsers) response;
                    hasMorePages = users2.isAvailable();
                    availableUsers = users2.getRequestAcceptedList();
                    if (availableUsers != null) {
                        users.addAll(availableUsers);
                    }
                }

                userCount = users.size();
            }

            userAdapter.setCountAndRefresh(getItemCount());
        }
    };

    /**
     * Holds one pending-request row with avatar, name, approve and reject views, which
     * bindViewHolder fills and tags.
     */
    public static class ApproveViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText, approveButton, rejectButton;
        private ImageView avatar;

        public ApproveViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imgProfile);
            nameText = itemView.findViewById(R.id.tvName);
            approveButton = itemView.findViewById(R.id.tvApprove);
            rejectButton = itemView.findViewById(R.id.tvReject);

        }

    }

    /**
     * Starts with the follow button hidden; bindViewHolder decides whether to show it.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        private TextView userNameText, nameText, followButton;
        private ImageView avatar;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.imgProfile);
            followButton = itemView.findViewById(R.id.tvButton);
            nameText = itemView.findViewById(R.id.tvName);
            userNameText = itemView.findViewById(R.id.tvUserName);
            itemView.findViewById(R.id.tvButton).setVisibility(View.GONE);

            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, userNameText, nameText, followButton);
        }
    }

}
