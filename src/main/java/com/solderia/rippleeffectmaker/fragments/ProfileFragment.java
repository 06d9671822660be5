/*
 * Shows a user's profile as a scrolling feed: one header row (avatar, name, counts and a follow or
 * edit button) above that user's posts, or a login prompt with no header row when nobody is logged
 * in. setupViews decides whether the profile is the viewer's own and calls loadProfile, whose
 * first-page reply reaches onResponse (stores postList, copies user fields, refreshes the adapter)
 * or onErrorResponse (shows an error view in emptyContainer). The header row is bound lazily
 * through bindViewHolder and bindHeader, which keep headerHolder so that follow replies,
 * visibility changes and post-count changes can redraw it through updateHeaderViews. A newly
 * picked avatar is scaled, blurred into the header background and uploaded, with
 * ProfilePictureUploadCallback handling the reply. EventBus subscribers reload the profile after
 * matching profile events and start image picking or capture after permission events.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.actionbar.ActionBarProfile;
import com.solderia.rippleeffectmaker.activities.LightxFragmentActivity;
import com.solderia.rippleeffectmaker.activities.ManageDevicesActivity;
import com.solderia.rippleeffectmaker.activities.StoryzActivity;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.feed.adapter.ListTypeAdapterFactory;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.AvatarUploader;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.dialog.OkCancelDialog;
import com.solderia.rippleeffectmaker.login.dialog.PhotoOptionsDialog;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.managers.BlurUtils;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.models.UpdateProfilePic;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;
import com.solderia.rippleeffectmaker.util.InputHelper;
import com.solderia.rippleeffectmaker.util.ValueHolders;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.PostFeedAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import java.lang.reflect.Modifier;

/**
 * Acts as its own click listener, retry listener, refresh listener and Volley listener for
 * first-page loads, so one instance drives every callback on this screen.
 */
public class ProfileFragment extends BaseFeedFragment implements View.OnClickListener, ErrorStateView.RetryListener {

    /**
     * Hosts the ActionBarProfile view that setupViews adds as a child, with content insets set to
     * zero.
     */
    private Toolbar toolbar;
    /**
     * Toolbar content whose buttons are shown or hidden per profile owner and settings mode;
     * updateBadge writes the notification count into its badge view.
     */
    private ActionBarProfile headerView;
    /**
     * The profile being shown, read from the "USER" argument or, if that is absent, taken from the
     * logged-in user; for other users' profiles each PostList reply overwrites its name, username,
     * picture URL and follow status.
     */
    private User user;
    /**
     * Last first-page reply; null until the first load succeeds, and while it is null
     * updateHeaderViews shows "..." for every count and hides the follow button of other users'
     * profiles.
     */
    private PostList postList;
    private ProgressBar progressBar;
    /**
     * Set to true only in setupViews, when the shown user's systemRefKey equals the logged-in
     * user's; it selects fetchMyPosts over fetchUserPosts, the header layout and which toolbar
     * buttons appear.
     */
    private boolean isMyProfile;
    /**
     * Kept across onCreateView calls so that the view tree, adapter and loaded items survive the
     * view being recreated.
     */
    private View fragmentView;
    /**
     * True while a pull-to-refresh, retry or event-driven reload is in flight; it is passed to the
     * fetch calls, and onResponse or onErrorResponse reset it after stopping the refresh spinner.
     */
    private boolean isRefreshing;
    private LinearLayout emptyContainer;
    private LinearLayout loginContainer;
    private LinearLayout adContainer;
    /**
     * Background image behind the header, showing the blurred avatar or a fallback colour.
     */
    private ImageView headerImage;
    /**
     * Once non-null, setHeaderBitmap stops producing new blurs and only redisplays this bitmap, so
     * code that wants a new background must first set it back to null, as both image-pick paths
     * do.
     */
    private Bitmap headerBitmap;
    /**
     * Set when the avatar fails to load; from then on setHeaderBitmap only shows the fallback
     * colour.
     */
    private boolean headerLoadFailed;
    /**
     * View that showEmptyState places in emptyContainer; rebuilt on each error or empty reply.
     */
    private View errorView;
    /**
     * Compared by reference, not by text, so only a redelivery of the very same sticky event
     * instance is skipped.
     */
    private ValueHolders.StringHolder lastProfileEvent;
    /**
     * Set when a follow or unfollow request leaves this screen, so that the next matching profile
     * event takes the delayed, listener-less fetch in onProfileEdited instead of a visible reload.
     */
    private boolean followPending;
    /**
     * Stays -1 until setupViews registers the shown user's key with FollowManager; goBack passes
     * it to removeTag.
     */
    private int followIndex = -1;
    /**
     * Null until the header row is first bound; updateHeaderViews and onPrepare read its views
     * directly, while onSelectedChanged checks it for null first.
     */
    private ProfileHeaderViewHolder headerHolder;
    /**
     * 1 when logged in, so position 0 is the header row, and 0 when logged out; every position
     * passed between this class and the adapter is offset by it.
     */
    private int headerCount = 1;
    /**
     * Must be set through setSettingsMode before setupViews runs; it swaps the back button for
     * settings and the notification badge, and makes isBlocking return true.
     */
    private boolean isSettingsMode = false;

    /**
     * Shared by the follow, unfollow, cancel-request and unblock calls; it stops the swipe
     * spinner, hides the progress overlay and shows a generic error toast.
     */
    Response.ErrorListener followErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            setRefreshing(false);
            hostActivity.hideProgress();
            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On status code 2000 it applies the returned follow status to user and changes the follower
     * count locally instead of refetching: with 10 followers an UNFOLLOW status gives 9, 0 stays
     * at 0, and any other status gives 11. Any other status code shows the server's message.
     */
    Response.Listener followResponseListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            hostActivity.hideProgress();
            FollowResponse followResponse = (FollowResponse) response;
            if (followResponse.getStatusCode() == 2000) {
                final int status = followResponse.getFollowStatus();
                user.setFollowStatus(status);
                int followers = postList.getFollowerCount();
                if (status == LightxCommunity.STATUS.UNFOLLOW.ordinal()) {
                    postList.setFollowerCount(followers > 0 ? followers - 1 : 0);
                } else postList.setFollowerCount(followers + 1);
                updateHeaderViews();
            } else hostActivity.showErrorMessage(followResponse.getMessage());
        }
    };

    /**
     * The first call inflates the layout and wires everything; later calls return the same view
     * after detaching it from its old parent, because a view that still has a parent cannot be
     * added to a new one.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (fragmentView == null) {
            // Uses the inflater field of the base class, not the inflater parameter;
            // super.onCreateView has already run at this point.
            fragmentView = this.inflater.inflate(R.layout.fragment_user_profile, container, false);
            Bundle args = getArguments();
            if (args != null) {
                // The key must match the one written by createArguments; without arguments user
                // stays null and setupViews falls back to the logged-in user.
                user = (User) args.getSerializable("USER");
            }
            adContainer = (LinearLayout) fragmentView.findViewById(R.id.llAdView);
            headerImage = (ImageView) fragmentView.findViewById(R.id.header_imageview);
            toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);

            recyclerView = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);

            emptyContainer = (LinearLayout) fragmentView.findViewById(R.id.llEmptyContent);
            loginContainer = (LinearLayout) fragmentView.findViewById(R.id.llLoginView);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            // Created before setupViews because setupViews calls setMyProfile on it.
            viewFactory = new PostFeedAdapter(hostActivity, this);
            setupViews();
        } else {
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }
        }
        // Rebinds rows when a kept view is returned again, so the header and posts show the
        // current state.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return fragmentView;
    }


    /**
     * Loads a banner into adContainer only when the fragment is not detached and LoginManager
     * reports the account as locked; nothing is logged here despite the name.
     */
    private void logScreenView() {
        if (!isDetached()) {
            if (LoginManager.getInstance().isAccountLocked()) {
                AdManager.getInstance().loadBanner(hostActivity, adContainer,
                        getClass().getName(), "home");
            }
        }
    }

    /**
     * Counterpart of the argument read in onCreateView; the same "USER" key must be used on both
     * sides.
     */
    public static Bundle createArguments(User user) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("USER", user);
        return bundle;
    }

    /**
     * Runs from onCreateView and again from the tvWatchMore click once a login completes.
     * Containers are cleared first so that an earlier login or error view does not remain visible
     * over the list.
     */
    private void setupViews() {
        clearContainers();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(hostActivity);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setOnRefreshListener(this);
        // A new adapter is made each time, so a second call replaces the list's adapter and its
        // row count.
        adapter = new ItemAdapter();
        adapter.setEndListener(this);
        if (LoginManager.getInstance().isLoggedIn()) {
            // headerCount is set before setItems because getItemCount includes the header row.
            headerCount = 1;
            adapter.setItems(getItemCount(), this);
            recyclerView.setAdapter(adapter);
            viewFactory.setMyProfile(isMyProfile);
            logScreenView();
            setupScrollListener();
            if (LoginManager.getInstance().isLoggedIn()) {
                progressBar.setVisibility(View.VISIBLE);
                // Falls back to the logged-in user so that the systemRefKey comparison and the
                // toolbar title always have a user to read.
                if (user == null) {
                    user = LoginManager.getInstance().getUserInfo().getUser();
                }
                if (user.getSystemRefKey().equals(LoginManager.getInstance().getUserInfo().getSystemRefKey())) {
                    isMyProfile = true;
                }
            }
            // Called only after isMyProfile is settled, since loadProfile uses it to choose
            // between the two endpoints.
            loadProfile();

            //Add toolbar as a view to rootview
            headerView = new ActionBarProfile(hostActivity, user.getUsername(), this);
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.addView(headerView);

            //Toolbar view
            if (!isMyProfile) {
                headerView.findViewById(R.id.btnSettings).setVisibility(View.GONE);
                headerView.findViewById(R.id.btnSync).setVisibility(View.GONE);
                headerView.findViewById(R.id.btnMoreOptions).setVisibility(View.GONE);
            } else {
                headerView.findViewById(R.id.btnNotification).setVisibility(View.VISIBLE);
                // In settings mode the own profile shows settings and the badge and hides back;
                // otherwise back stays visible.
                if (isSettingsMode) {
                    headerView.findViewById(R.id.btnSettings).setVisibility(View.VISIBLE);
                    updateBadge();
                    headerView.findViewById(R.id.btnBack).setVisibility(View.GONE);
                } else {
                    headerView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                }
            }
            // The returned index is kept for isTagAtOtherIndex in onProfileEdited and for
            // removeTag in goBack.
            if (user != null)
                followIndex = FollowManager.getInstance().addTag(user.getSystemRefKey());
        } else {
            // Logged out: no header row, only the login prompt placed in loginContainer, with
            // retry and click callbacks pointing back to this fragment.
            headerCount = 0;
            adapter.setItems(getItemCount(), this);
            recyclerView.setAdapter(adapter);
            ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
            errorView = errorStateView.getLoginView(this, true);
            loginContainer.removeAllViews();
            loginContainer.addView(errorView);
            loginContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position 0 counts as a non-post row even when headerCount is 0; every other position is left
     * to the base class.
     */
    @Override
    protected boolean isNonPost(int position) {
        if (position == 0)
            return true;
        return super.isNonPost(position);
    }

    /**
     * Requests the first page (id 0L) for the shown user or the logged-in account, with replies
     * routed to this fragment's onResponse and onErrorResponse; the "lt" value is passed through
     * unchanged.
     */
    private void loadProfile() {
        if (!isMyProfile) {
            LightxCommunity.fetchUserPosts(
                    0L, "lt", this, this, user.getSystemRefKey(), isRefreshing);
        } else {
            LightxCommunity.fetchMyPosts(0L, "lt",
                    this, this, isRefreshing);
        }
    }

    @Override
    protected int getHeaderCount() {
        return headerCount;
    }

    /**
     * Called for each binding of the header position. Any holder other than LoginButtonHolder is
     * cast to ProfileHeaderViewHolder, which createViewHolder returns for view type 3.
     */
    private void bindHeader(RecyclerView.ViewHolder holder) {
        if (holder instanceof PostFeedAdapter.LoginButtonHolder) {
            return;
        }
        this.headerHolder = (ProfileHeaderViewHolder) holder;
        updateHeaderViews();
        headerHolder.postView.setOnClickListener(this);
        headerHolder.followersView.setOnClickListener(this);
        headerHolder.followingView.setOnClickListener(this);
        final String imageUrl = user.getThumbnailUrl();
        // For the own profile the application's cached bitmap seeds headerBitmap, so the
        // setHeaderBitmap(null) call below only redisplays it and later avatar bitmaps are
        // ignored.
        if (isMyProfile) {
            headerBitmap = MainApplication.getInstance().getFourthBitmap();
        }
        // With no seeded bitmap and no earlier failure, this shows a white placeholder on API
        // levels above KitKat until the avatar bitmap arrives.
        setHeaderBitmap(null);
        // The avatar is loaded once for the image view, and on success the same URL is loaded
        // again as a Bitmap for the blur, because the drawable callback does not hand over a
        // bitmap.
        hostActivity.loadAvatarWithListener(headerHolder.profileImage, user.getUsername(), imageUrl, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        Target<Drawable> target, boolean isFirstResource) {
                headerLoadFailed = true;
                updateHeaderImage();
                // Returning false lets Glide go on with its normal handling of the target in both
                // callbacks.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                           DataSource dataSource, boolean isFirstResource) {
                hostActivity.loadBitmap(imageUrl, new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource,
                                     @Nullable Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            setHeaderBitmap(resource);
                        }
                    }
                });
                return false;
            }
        });
    }

    /**
     * Own profile: the name comes from the logged-in UserInfo (the User's display name, or the
     * info's name when there is no User), the edit icon is shown, and the follow button is styled
     * but ends hidden. Other users' profiles get a follow button whose text, background and text
     * colour follow the follow status, but only once postList exists. Counts are shown in compact
     * form, or as "..." before the first load.
     */
    private void updateHeaderViews() {
        if (isMyProfile) {
            UserInfo info = LoginManager.getInstance().getUserInfo();
            headerHolder.editProfileButton.setVisibility(View.VISIBLE);
            headerHolder.profileImage.setOnClickListener(this);
            headerHolder.editProfileButton.setOnClickListener(this);
            if (info.getUser() == null) {
                headerHolder.nameText.setText(info.getName());
            } else {
                headerHolder.nameText.setText(info.getUser().getDisplayName());
            }
            headerHolder.profileImage.setOnClickListener(this);
            headerHolder.followButton.setText(hostActivity.getResources().getString(R.string.string_edit_profile));
            headerHolder.followButton.setVisibility(View.VISIBLE);
            headerHolder.followButton.setBackgroundResource(R.drawable.bg_rounded_corner);
            headerHolder.followButton.setOnClickListener(this);
            headerHolder.followButton.setTextColor(hostActivity.getResources().getColor(R.color.generic_text_color));
            headerHolder.followButton.setVisibility(View.GONE);
            // Subscription text appears only when sync is enabled: the lifetime label, or the
            // expiry label followed by the formatted expiry date.
            if (LoginManager.getInstance().isSyncEnabled()) {
                headerHolder.userStatusText.setVisibility(View.VISIBLE);
                if (LoginManager.getInstance().getUserInfo().isLifetimeSubscription()) {
                    headerHolder.userStatusText.setText(
                            hostActivity.getResources().getString(R.string.string_lifetime));
                } else {
                    long expiryDate =
                            LoginManager.getInstance().getUserInfo().getSubscriptionExpiryDate();
                    headerHolder.userStatusText.setText(
                            hostActivity.getResources()
                                    .getString(R.string.message_subs_expiry_date) + " "
                                    + InputHelper.formatDate(expiryDate));
                }
            } else {
                headerHolder.userStatusText.setVisibility(View.GONE);
            }

        } else {
            headerHolder.editProfileButton.setVisibility(View.GONE);
            headerHolder.nameText.setText(user.getDisplayName());
            headerHolder.profileImage.setOnClickListener(this);
            if (postList != null) {
                headerHolder.followButton.setVisibility(View.VISIBLE);
                headerHolder.followButton.setOnClickListener(this);
                headerHolder.followButton.setText(
                        LightxCommunity.getFollowStatusText(
                                user.getFollowStatusValue()));
                headerHolder.followButton.setBackgroundResource(
                        LightxCommunity.getFollowButtonBackground(
                                user.getFollowStatusValue()));
                headerHolder.followButton.setTextColor(
                        hostActivity.getResources().getColor(
                                LightxCommunity.getFollowTextColor(
                                        user.getFollowStatusValue())));
            }
        }
        if (postList != null) {
            // cardView is made visible here but never hidden again.
            headerHolder.cardView.setVisibility(View.VISIBLE);
            headerHolder.followersCountText.setText(AppUtils.formatCompactNumber((double) postList.getFollowerCount()));
            headerHolder.followingCountText.setText(AppUtils.formatCompactNumber((double) postList.getFollowingCount()));
            headerHolder.postCountText.setText(AppUtils.formatCompactNumber((double) postList.getPostCount()));
        } else {
            headerHolder.followersCountText.setText("...");
            headerHolder.followingCountText.setText("...");
            headerHolder.postCountText.setText("...");
        }
    }

    /**
     * Shows headerBitmap when it is set, otherwise a solid dark blue drawable from resources.
     */
    private void updateHeaderImage() {
        if (headerBitmap != null) {
            headerImage.setImageBitmap(headerBitmap);
        } else {
            headerImage.setImageDrawable(new ColorDrawable(
                    hostActivity.getResources().getColor(R.color.holo_blue_dark)));
        }
    }

    /**
     * The blur runs on a new thread and writes headerBitmap there, then posts updateHeaderImage to
     * the main looper because views may only be touched on the main thread. On API levels up to
     * KitKat a new bitmap is never blurred or shown, and a null bitmap shows plain white. Example:
     * bindHeader seeds the own profile's bitmap, so the avatar bitmap delivered later returns
     * through the first branch and only redisplays the seed.
     */
    public void setHeaderBitmap(final Bitmap bitmap) {
        if (headerBitmap != null || headerLoadFailed) {
            updateHeaderImage();
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if (bitmap != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        headerBitmap = BlurUtils.stackBlur(bitmap);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                updateHeaderImage();
                            }
                        });
                    }
                }).start();
            } else {
                headerImage.setImageDrawable(new ColorDrawable(Color.WHITE));
            }
        }
    }

    /**
     * Handles first-page replies only, since onLoadMore routes later pages to the base class
     * listeners. A refresh stops the spinner and releases ads before the new items replace the old
     * ones.
     */
    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);

        if (isRefreshing) {
            recyclerView.stopRefreshing();
            viewFactory.releaseAds();
            isRefreshing = false;
        }
        viewFactory.setMaxHeight(fragmentView.getHeight());
        if (response instanceof PostList) {
            progressBar.setVisibility(View.GONE);

            postList = (PostList) response;
            // The viewer's own user object comes from LoginManager, so only other users' profiles
            // copy these fields from the reply.
            if (!isMyProfile) {
                user.setName(postList.getName());
                user.setUsername(postList.getUsername());
                user.setProfilePicUrl(postList.getProfilePicUrl());
                user.setFollowStatus(postList.getFollowStatus());
            }
            // A non-empty page is cached, any error or login view is cleared, and the row count is
            // refreshed. When a sticky row is playing, the refresh waits until playback has
            // stopped.
            items = postList.getItems();
            if (items != null && items.size() > 0) {
                cachePosts(postList);
                clearContainers();
                clearLoggedInViews();
                if (getStickyPosition() > 0) {
                    viewFactory.stopPlaybackThen(new Callbacks.EmptyCallback() {
                        @Override
                        public void onTap() {
                            adapter.setCountAndRefresh(getItemCount());
                        }
                    });
                } else {
                    adapter.setCountAndRefresh(getItemCount());
                }
                return;
            }
        }
        // Reached for an empty page or a reply that is not a PostList: the count is refreshed,
        // adIndices is reset, and an error view chosen by connectivity is shown in place of the
        // list.
        adapter.setCountAndRefresh(getItemCount());
        adIndices = new ArrayList<>();
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);

        if (AppUtils.isNetworkConnected()) {
            errorView = errorStateView.getGenericErrorViewSmall();
        } else {
            errorView = errorStateView.getNetworkErrorViewSmall();
        }
        showEmptyState();
    }

    /**
     * Exposes the base class's stickyPosition, which onResponse uses to decide whether playback
     * must stop before the list is refreshed.
     */
    @Override
    public int getStickyPosition() {
        return stickyPosition;
    }

    /**
     * A failed load shows the same small error view as an empty result. isRefreshing is reset to
     * false on this path too.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // Unlike onResponse, this path neither refreshes the adapter count nor releases ads.
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected()) {
            errorView = errorStateView.getGenericErrorViewSmall();
        } else {
            errorView = errorStateView.getNetworkErrorViewSmall();
        }
        progressBar.setVisibility(View.GONE);

        showEmptyState();
        if (isRefreshing) {
            recyclerView.stopRefreshing();
            isRefreshing = false;
        }
    }

    /**
     * Nothing is shown when items is non-empty or errorView is null. onRetryClicked nulls errorView to
     * clear a stale error.
     */
    public void showEmptyState() {
        // A null items list counts as empty just like a list of size 0.
        if ((null == items || items.size() <= 0)) {
            if (errorView != null) {
                emptyContainer.removeAllViews();
                emptyContainer.addView(errorView);
                emptyContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Empties and hides both the error and login containers; the null checks let it be called
     * before the views have been looked up.
     */
    public void clearContainers() {
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
        if (loginContainer != null) {
            loginContainer.removeAllViews();
            loginContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Drives only the swipe spinner; followErrorListener calls it to stop the spinner after a
     * failed follow request.
     */
    public void setRefreshing(boolean loading) {
        if (recyclerView != null) {
            recyclerView.setRefreshing(loading);
        }
    }

    /**
     * Loads the page after getLastPostId through the base class's load-more listeners, so this
     * class's onResponse never sees these pages.
     */
    @Override
    protected void onLoadMore() {
        if (!isMyProfile) {
            LightxCommunity.fetchUserPosts(
                    getLastPostId(), "lt", loadMoreListener, loadMoreErrorListener, user.getSystemRefKey(), isRefreshing);
        } else {
            LightxCommunity.fetchMyPosts(getLastPostId(), "lt",
                    loadMoreListener, loadMoreErrorListener, isRefreshing);
        }
    }

    /**
     * Maps a position in the feed to an adapter row by skipping the header: position 2 becomes row
     * 3 when logged in, and stays 2 when logged out.
     */
    @Override
    public void onTabSelected2(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position + headerCount);
        }
    }

    @Override
    public void initViews() {
        if (recyclerView != null) {
            recyclerView.scrollToTop();
        }
    }

    /**
     * errorView is cleared so that an empty-state call before the new reply cannot show the old
     * error again; isRefreshing makes onResponse stop the spinner and release ads.
     */
    @Override
    public void onRetryClicked() {
        errorView = null;
        progressBar.setVisibility(View.VISIBLE);
        clearContainers();
        isRefreshing = true;
        loadProfile();
    }

    @Override
    public void onRefresh2() {
        viewFactory.stopPlayback();
    }

    /**
     * Shows the unread count on the toolbar badge, capped at 99 (150 shows "99"). A count of 0
     * leaves the badge as it is; the notification click is what hides it and resets the counter.
     */
    public void updateBadge() {
        if (isMyProfile) {
            if (hostActivity.isActivityActive()) {
                int count = MainApplication.getInstance().getSelectedIndex();
                if (count > 0) {
                    if (count > 99) {
                        count = 99;
                    }
                    TextView badge = (TextView) headerView
                            .findViewById(R.id.badge);
                    badge.setText(String.valueOf(count));
                    badge.setVisibility(View.VISIBLE);
                    FontUtils.applyFont(hostActivity,
                            FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{badge});
                }
            }
        }
    }

    /**
     * Positions below headerCount go to bindHeader; with headerCount 0 every row goes to the base
     * class.
     */
    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        if (position < headerCount) {
            bindHeader(holder);
        } else {
            super.bindViewHolder(position, holder);
        }
    }

    /**
     * View type 3 is the header type returned by getItemType; the layout is inflated without a
     * parent.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            return new ProfileHeaderViewHolder(LayoutInflater.from(hostActivity).inflate(
                    R.layout.layout_profile_header, null));
        }
        return super.createViewHolder(parent, viewType);
    }

    @Override
    public int getItemType(int position) {
        if (position < headerCount) return 3;
        return super.getItemType(position);
    }

    /**
     * Refreshes only the follow button text from the current follow status; headerHolder must
     * already be bound.
     */
    @Override
    public void onPrepare() {
        headerHolder.followButton.setText(
                LightxCommunity.getFollowStatusText(
                        user.getFollowStatusValue()));
    }

    /**
     * Pull-to-refresh only reloads when logged in, marking the load as a refresh so that
     * onResponse stops the spinner.
     */
    @Override
    public void onRefresh() {
        if (LoginManager.getInstance().isLoggedIn()) {
            this.isRefreshing = true;
            setRefreshing(true);
            loadProfile();
        }
    }

    /**
     * One listener serves the toolbar buttons, header views, login prompt and post rows; views
     * with other ids fall through to the default branch, which opens a post found in the view's
     * tag.
     */
    @Override
    public void onClick(final View v) {
        final int viewId = v.getId();
        switch (viewId) {
            // After login succeeds, setupViews runs again to replace the login prompt with the
            // full profile.
            case R.id.tvWatchMore: {
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo info) {
                        setupViews();
                    }
                });
                break;
            }
            case R.id.btnSync: {
                if (AppUtils.isNetworkConnected()) {
                    syncUser();
                } else {
                    hostActivity.showNetworkError();
                }
                break;
            }
            case R.id.btnMoreOptions: {
                if (AppUtils.isNetworkConnected()) {
                    showOptionsMenu(v);
                } else {
                    hostActivity.showNetworkError();
                }
                break;
            }
            case R.id.btnBack: {
                hostActivity.onBackPressed();
                break;
            }
            // Clears the badge and resets the application's counter to 0, so updateBadge shows
            // nothing until the count rises again.
            case R.id.btnNotification: {
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo info) {
                        headerView.findViewById(R.id.badge).setVisibility(View.GONE);
                        MainApplication.getInstance().setSelectedIndex(0);
                        NotificationsFragment fragment = new NotificationsFragment();
                        hostActivity.attachFragment((BaseFragment) fragment);
                        if (hostActivity instanceof StoryzActivity) {
                            ((StoryzActivity) hostActivity).setNotificationBadgeVisible(false);
                        }
                    }
                });
                break;
            }
            case R.id.btnSettings: {
                hostActivity.openSettings();
                break;
            }
            // Both count views share one handler; the tapped view's id goes under "param" along
            // with the shown user.
            case R.id.followersView:
            case R.id.followingView: {
                if (!AppUtils.isNetworkConnected()) {
                    hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                    return;
                }
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo info) {
                        FollowListFragment fragment = new FollowListFragment();
                        Bundle args = new Bundle();
                        args.putInt("param", viewId);
                        args.putSerializable("USER", user);
                        fragment.setArguments(args);
                        hostActivity.attachFragment((BaseFragment) fragment);
                    }
                });

                break;
            }
            // Only the own profile opens photo options; the chosen image comes back through
            // imageLoadListener.
            case R.id.imgEditProfile:
            case R.id.profileImage: {
                if (isMyProfile) {
                    new PhotoOptionsDialog(hostActivity, imageLoadListener).show();
                }
                break;
            }
            case R.id.imgCreateStoryz: {
                hostActivity.showUpgradeDialog();
                break;
            }
            // Both inner branches end in break, so the network error below is reached only when
            // offline. For the own profile this button opens profile editing instead of following.
            case R.id.tvFollow: {
                if (AppUtils.isNetworkConnected()) {
                    if (!isMyProfile) {
                        hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                            @Override
                            public void onUserInfo(UserInfo info) {

                                final int followStatus = user.getFollowStatusValue();
                                // A neutral status follows at once; followPending is set so the
                                // follow event that comes back does not trigger a visible reload.
                                if (LightxCommunity.isNeutralStatus(followStatus)) {
                                    hostActivity.showProgress(true,
                                            hostActivity.getResources().getString(R.string.string_loading));
                                    followPending = true;
                                    FollowManager.getInstance().followUser(followResponseListener, followErrorListener,
                                            user.getSystemRefKey());
                                } else if (followStatus == LightxCommunity.STATUS.REQUEST.ordinal()) {
                                    new OkCancelDialog.Builder(hostActivity)
                                            .setMessage(hostActivity.getResources()
                                                    .getString(R.string.message_cancel_follow_request))
                                            .setOkText(hostActivity.getResources()
                                                    .getString(R.string.cancel_request))
                                            .setListener(new OkCancelDialog.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    hostActivity.showProgress(true,
                                                            hostActivity.getResources().getString(R.string.string_loading));
                                                    LightxCommunity.sendUnrequestFollow(followResponseListener,
                                                            followErrorListener, user.getSystemRefKey());
                                                }
                                            })
                                            .show(user);
                                } else if (followStatus == LightxCommunity.STATUS.ACCEPT.ordinal()) {
                                    new OkCancelDialog.Builder(hostActivity)
                                            .setMessage(hostActivity.getResources()
                                                    .getString(R.string.unfollow) + " " + user.getUsername() + "?")
                                            .setOkText(hostActivity.getResources()
                                                    .getString(R.string.unfollow))
                                            .setListener(new OkCancelDialog.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    hostActivity.showProgress(true,
                                                            hostActivity.getResources().getString(R.string.string_loading));
                                                    followPending = true;
                                                    FollowManager.getInstance().unfollowUser(followResponseListener,
                                                            followErrorListener, user.getSystemRefKey());
                                                }
                                            })
                                            .show(user);

                                } else if (followStatus == LightxCommunity.STATUS.BLOCK.ordinal()) {
                                    new OkCancelDialog.Builder(hostActivity)
                                            .setMessage(hostActivity.getResources()
                                                    .getString(R.string.unblock) + " " + user.getUsername() + "?")
                                            .setOkText(hostActivity.getResources()
                                                    .getString(R.string.unblock))
                                            .setListener(new OkCancelDialog.ConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    hostActivity.showProgress(true,
                                                            hostActivity.getResources().getString(R.string.string_loading));
                                                    LightxCommunity.sendUnblockRequest(followResponseListener,
                                                            followErrorListener, user.getSystemRefKey());
                                                }
                                            })
                                            .show(user);
                                }
                            }
                        });
                        break;
                    } else {
                        // Playback stops and a forced rebind is requested before leaving for the
                        // edit screen, so rows are rebound on return.
                        viewFactory.stopPlayback();
                        viewFactory.setForceBind(true);
                        EditProfileFragment fragment = new EditProfileFragment();
                        hostActivity.attachFragment((BaseFragment) fragment);
                        break;
                    }
                }
                hostActivity.showNetworkError();
                break;
            }
            default: {
                Object tag = v.getTag();
                if (tag instanceof Post) {
                    hostActivity.openPost((Post) tag);
                }
            }
        }
    }


    //Shows option menu in profile view
    public void showOptionsMenu(View v) {
        // Menu items are inflated only for the own profile; for anyone else the popup opens with
        // no items.
        PopupMenu popupMenu = new PopupMenu(hostActivity, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        if (isMyProfile) {
            inflater.inflate(
                    R.menu.actions_profile, popupMenu.getMenu());
        }
        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Subscribers open device management with request code 1012; others
                            // are sent to the pro page.
                            case R.id.menu_item_managedevices: {
                                if (LoginManager.getInstance().getUserInfo().getUser()
                                        .isSubscribed()) {
                                    Intent intent =
                                            new Intent(hostActivity, ManageDevicesActivity.class);
                                    hostActivity.startActivityForResult(intent,
                                            1012);
                                } else {
                                    hostActivity.openProPage();
                                }
                                break;
                            }
                            case R.id.menu_item_logout: {
                                confirmLogout();
                                break;
                            }
                            case R.id.menu_item_draft: {
                                DraftsFragment fragment = new DraftsFragment();
                                Bundle args = new Bundle();
                                args.putBoolean("param", true);
                                fragment.setArguments(args);
                                hostActivity.attachFragment((BaseFragment) fragment);
                                break;
                            }
                            case R.id.menu_item_sync_user: {
                                syncUser();
                                break;
                            }
                            // Started from the fragment, not the activity, with request code 1011
                            // and view mode 3 for the password screen.
                            case R.id.menu_item_changepassword: {
                                Intent intent = new Intent(hostActivity, LightxFragmentActivity.class);
                                intent.putExtra("bundle_key_deeplink",
                                        R.id.PasswordFragment);
                                intent.putExtra("VIEW_MODE", 3);
                                startActivityForResult(intent, 1011);
                                break;
                            }
                            case R.id.menu_item_edit_profile: {
                                viewFactory.stopPlayback();
                                viewFactory.setForceBind(true);
                                EditProfileFragment fragment = new EditProfileFragment();
                                hostActivity.attachFragment((BaseFragment) fragment);
                                break;
                            }
                            // The server's message is shown whatever the status; on status code
                            // 2000 the screen closes through goBack, which also removes the follow
                            // tag.
                            case R.id.menu_item_block: {
                                hostActivity.showDefaultProgress(true);
                                LightxCommunity.sendBlockRequest(
                                        new Response.Listener() {
                                            @Override
                                            public void onResponse(Object object) {
                                                hostActivity.hideProgress();
                                                if (null != object && object instanceof FollowResponse) {
                                                    FollowResponse response = (FollowResponse) object;
                                                    hostActivity.showErrorMessage(response.getMessage());
                                                    if (response.getStatusCode() == 2000) {
                                                        goBack();
                                                    }
                                                } else {
                                                    hostActivity.showErrorResource(R.string.generic_error);
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                hostActivity.hideProgress();
                                                hostActivity.showErrorResource(R.string.generic_error);
                                            }
                                        }, user.getSystemRefKey());
                                break;
                            }
                        }
                        // Returning false reports every item as not consumed.
                        return false;
                    }
                });
        popupMenu.show();
    }

    /**
     * Shows a progress dialog while the user details are fetched; on success it rebinds every row
     * so the header shows the refreshed subscription details. The callback parameter hides the
     * user field inside the callback.
     */
    private void syncUser() {
        hostActivity.showProgressDialog(
                false,
                true,
                hostActivity.getResources().getString(R.string.syncing_user_details));
        LoginManager.getInstance().fetchUserDetail(new LoginManager.UserDetailCallback() {
            @Override
            public void onUserDetailLoaded(UserInfo user) {
                hostActivity.hideProgress();
                if (user != null) {
                    Toast.makeText(hostActivity, hostActivity.getResources()
                            .getString(R.string.sync_successful), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                } else {
                    hostActivity.showErrorMessage(hostActivity.getResources()
                            .getString(R.string.generic_error));
                }
            }
        });
    }

    /**
     * On confirmation it logs out, pops the whole back stack, restarts StoryzActivity with
     * CLEAR_TOP and finishes the host; cancel just closes the dialog.
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity, R.style
                .CustomDialogTheme);
        builder.setMessage(hostActivity.getString(R.string.logout_warning_message));
        builder.setPositiveButton(
                hostActivity.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LoginManager.getInstance().logout();
                        Toast.makeText(hostActivity,
                                hostActivity.getResources().getString(R.string.logged_out_successfully),
                                Toast.LENGTH_SHORT).show();
                        hostActivity.getSupportFragmentManager().popBackStack(null,
                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        Intent intent = new Intent(hostActivity, StoryzActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        hostActivity.startActivity(intent);
                        hostActivity.finish();
                    }
                });
        builder.setNegativeButton(hostActivity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // ignore cancel
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Redraws the header whenever the selection changes, but only after the header row has been
     * bound.
     */
    @Override
    public void onSelectedChanged(boolean visible) {
        super.onSelectedChanged(visible);
        if (headerHolder != null) {
            updateHeaderViews();
        }
    }

    /**
     * A single instance acts as both the success and the error listener of one upload; isAdded
     * guards both paths because the reply can arrive after the fragment has been removed.
     */
    private class ProfilePictureUploadCallback implements Response.ErrorListener, Response.Listener<String> {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (isAdded()) {
                hostActivity.hideProgress();
                hostActivity.showErrorMessage(hostActivity.getResources()
                        .getString(R.string.generic_error));
            }


        }

        @Override
        public void onResponse(String response) {
            if (isAdded()) {
                // Fields that are static or protected are skipped during parsing.
                Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC, Modifier.PROTECTED)
                        .registerTypeAdapterFactory(new ListTypeAdapterFactory()).create();
                final UpdateProfilePic updateProfilePic =
                        gson.fromJson(response, UpdateProfilePic.class);
                String profilePicUrl = updateProfilePic.getProfilePicUrl();
                // Success requires status 2000 and a non-empty picture URL, which LoginManager
                // stores as the user's picture before the avatar is reloaded.
                if (updateProfilePic.getStatusCode() == 2000 && !TextUtils.isEmpty(profilePicUrl)) {
                    LoginManager.getInstance().setLoginToken(profilePicUrl);
                    user.setProfilePicUrl(profilePicUrl);

                    // The avatar is reloaded from the new URL, and progress is hidden either on
                    // failure or when the bitmap arrives. If the blur started at pick time has
                    // already set headerBitmap, setHeaderBitmap below only redisplays it.
                    hostActivity.loadAvatarWithListener(headerHolder.profileImage, user.getUsername(), user.getThumbnailUrl(), new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                Target<Drawable> target, boolean isFirstResource) {
                            hostActivity.hideProgress();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            hostActivity.loadBitmap(user.getThumbnailUrl(), new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource,
                                        @Nullable Transition<? super Bitmap> transition) {
                                    hostActivity.hideProgress();
                                    if (resource != null) {
                                        setHeaderBitmap(resource);
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                        Toast.makeText(hostActivity, hostActivity.getResources()
                                                .getString(R.string.image_uploaded_success), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            return false;
                        }
                    });
                } else {
                    // Any other status code, or an empty URL, hides progress and shows the
                    // server's message.
                    hostActivity.hideProgress();
                    hostActivity.showErrorMessage(updateProfilePic.getMessage());
                }
            }

        }
    }

    /**
     * Two entry points, a content URI from the picker and a bitmap from the camera, both scale the
     * image with a budget of 230400, show it in the avatar view, clear the application's cached
     * bitmap and headerBitmap, then blur and upload it. headerBitmap must be nulled before
     * setHeaderBitmap, or the new image would be ignored.
     */
    private Callbacks.ImageLoadListener imageLoadListener = new Callbacks.ImageLoadListener() {
        @Override
        public void onUriName(Uri uri, String filePath) {
            if (uri != null) {
                try {
                    // The stream is closed in finally even when decoding throws; a close failure
                    // is ignored.
                    InputStream inputStream = hostActivity.getContentResolver().openInputStream(uri);
                    Bitmap rawImageBitmap;
                    try {
                        rawImageBitmap =
                                BitmapUtils.scaleToPixelBudget(BitmapFactory.decodeStream(
                                        inputStream),
                                        230400);
                    } finally {
                        try {
                            if (inputStream != null) inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // A null result is reported as a corrupted image, and nothing is uploaded.
                    if (rawImageBitmap != null) {
                        hostActivity.loadBitmap(headerHolder.profileImage, rawImageBitmap);
                        MainApplication.getInstance().setFourthBitmap((Bitmap) null);
                        headerBitmap = null;
                        setHeaderBitmap(rawImageBitmap);
                        ProfilePictureUploadCallback uploadCallback =
                                new ProfilePictureUploadCallback();
                        // The callback object is passed twice, as the success listener and the
                        // error listener.
                        AvatarUploader.uploadProfilePicture(
                                "https://api.example/andor-uploads-1.0/social/uploadProfilePicture",
                                rawImageBitmap,
                                uploadCallback,
                                uploadCallback);
                        hostActivity.showProgress(
                                true,
                                hostActivity.getResources().getString(R.string.uploading));
                    } else {
                        hostActivity.showErrorResource(R.string.image_corrupted);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    hostActivity.showErrorResource(R.string.image_corrupted);
                }
            }
        }

        @Override
        public void onBitmap(Bitmap head) {
            // A null camera bitmap is reported as a corrupted image.
            if (head != null) {
                Bitmap bit =
                        BitmapUtils.scaleToPixelBudget(head, 230400);
                hostActivity.loadBitmap(headerHolder.profileImage, bit);
                MainApplication.getInstance().setFourthBitmap((Bitmap) null);
                headerBitmap = null;
                setHeaderBitmap(bit);
                ProfilePictureUploadCallback uploadCallback = new ProfilePictureUploadCallback();
                AvatarUploader.uploadProfilePicture(
                        "https://api.example/andor-uploads-1.0/social/uploadProfilePicture", bit, uploadCallback,
                        uploadCallback);
                hostActivity.showProgress(
                        true,
                        hostActivity.getResources()
                                .getString(R.string.uploading));
            } else hostActivity.showErrorResource(R.string.image_corrupted);
        }
    };

    /**
     * Looks up every header view once per holder; nameText is in both font lists, and the semibold
     * call runs second.
     */
    public static class ProfileHeaderViewHolder extends
            RecyclerView.ViewHolder {
        /**
         * The fields are private, but the enclosing fragment reads them directly, which Java
         * allows for nested classes.
         */
        private ImageView profileImage;
        private ImageView editProfileButton;
        private TextView nameText;
        private TextView userStatusText;
        private TextView followersCountText;
        private TextView followingCountText;
        private View postView;
        private View followersView;
        private View followingView;
        private TextView followersLabel;
        private TextView followingsLabel;
        private TextView postsLabel;
        private TextView postCountText;
        private TextView followButton;
        private View cardView;

        public ProfileHeaderViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            followersCountText = (TextView) itemView.findViewById(R.id.tvFollowers);
            followingCountText = (TextView) itemView.findViewById(R.id.tvFollowing);
            followersLabel = (TextView) itemView.findViewById(R.id.followers);
            postsLabel = (TextView) itemView.findViewById(R.id.posts);
            followingsLabel = (TextView) itemView.findViewById(R.id.followings);
            postCountText = (TextView) itemView.findViewById(R.id.tvPostCount);
            followButton = (TextView) itemView.findViewById(R.id.tvFollow);
            cardView = itemView.findViewById(R.id.cardView);
            userStatusText = (TextView) itemView.findViewById(R.id.tvUserStatus);
            editProfileButton = (ImageView) itemView.findViewById(R.id.imgEditProfile);
            followingView = itemView.findViewById(R.id.followingView);
            postView = itemView.findViewById(R.id.postView);
            followersView = itemView.findViewById(R.id.followersView);
            FontUtils.applyFont(itemView.getContext(),
                    FontUtils.Fonts.CUSTOM_FONT_REGULAR,
                    new TextView[]{nameText, followersLabel, postsLabel,
                            followButton, followingsLabel, userStatusText});
            FontUtils.applyFont(itemView.getContext(),
                    FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD,
                    new TextView[]{postCountText, followersCountText, followingCountText, nameText});
        }
    }

    /**
     * Must be called before the view is created, because setupViews reads the flag only while
     * building the toolbar.
     */
    public void setSettingsMode(boolean isSettingsMode) {
        this.isSettingsMode = isSettingsMode;
    }

    /**
     * True in settings mode; onProfileEdited also uses it to decide whether to post the event
     * again.
     */
    @Override
    public boolean isBlocking() {
        return isSettingsMode;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers itself as the current fragment only when hosted by LightxFragmentActivity.
        if (hostActivity instanceof LightxFragmentActivity) {
            hostActivity.setCurrentFragment(this);
        }
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to LoginManager first; code 99 is then consumed here and all other
        // codes go to the base class.
        LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            return true;
        } else {
            return super.handleActivityResult(requestCode, resultCode, data);

        }
    }

    /**
     * Being sticky, the event is also delivered when the fragment registers, so the reference
     * check skips an instance that was already handled. Only events whose text equals the shown
     * user's systemRefKey are handled: with no follow pending the profile reloads as a refresh
     * through onResponse; with one pending the flag is cleared and, 2000 ms later, the first page
     * is fetched with null listeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onProfileEdited(ValueHolders.StringHolder stringHolder) {
        if (lastProfileEvent == stringHolder) {
            return;
        }
        String userId = stringHolder.getText();
        if (!TextUtils.isEmpty(userId) && userId.equals(user.getSystemRefKey())) {
            lastProfileEvent = stringHolder;
            if (!followPending) {
                isRefreshing = true;
                loadProfile();
            } else {
                followPending = false;
                // The follow change came from this screen; refresh the cached feed quietly
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDetached()) {
                            if (!isMyProfile) {
                                LightxCommunity.fetchUserPosts(
                                        0L, "lt", null, null, user.getSystemRefKey(), true);
                            } else {
                                LightxCommunity.fetchMyPosts(0L, "lt", null, null, true);
                            }
                        }
                    }
                }, 2000);
            }
            // The event is posted again as sticky when FollowManager reports the key at an index
            // other than followIndex, or in settings mode; this fragment's own reference check
            // then ignores the same instance.
            if (FollowManager.getInstance().isTagAtOtherIndex(userId, followIndex) || isBlocking()) {
                EventBusHelper.getInstance().postSticky(stringHolder);
            }
        }
    }

    /**
     * The event's payload is unused; it only starts image picking, and the result goes to
     * imageLoadListener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(final Holders.ActiveHolder holder) {
        hostActivity.pickImage(imageLoadListener);
    }

    /**
     * As with storage, only the event type matters; capture results go to imageLoadListener.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cameraPermisisonChanged(final Holders.FlagHolder holder) {
        hostActivity.captureImage(imageLoadListener);
    }

    /**
     * Removes this screen's follow tag before leaving; the block menu's success path also comes
     * through here.
     */
    @Override
    public void goBack() {
        FollowManager.getInstance().removeTag(followIndex);
        super.goBack();
    }

    /**
     * Each data change takes one post off the header count, floored at 0 (1 becomes 0, 0 stays 0),
     * but only once both postList and items exist; the header is then redrawn, which needs
     * headerHolder.
     */
    @Override
    public void onDataChanged() {
        super.onDataChanged();
        if (postList != null && items != null) {
            int count = postList.getPostCount() - 1;
            postList.setPostCount(count < 0 ? 0 : count);
        }
        updateHeaderViews();
    }

    /**
     * Fixed category name returned for this screen.
     */
    @Override
    public String getScreenCategory() {
        return "ProfileScreen";
    }
}
