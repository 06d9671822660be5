/*
 * Shows the signed-in user's notifications in a swipe-to-refresh list and sends taps to profiles,
 * posts or a follow request. onCreateView builds the view once and calls loadNotifications. The
 * reply arrives in onResponse, which stores the items, the last-seen time and the item count, then
 * creates an ItemAdapter that calls back into createViewHolder and bindViewHolder. bindViewHolder
 * picks for each row whether a post thumbnail, a play icon or a follow button shows, and
 * bindNotificationText turns the message into clickable spans. Pulling to refresh repeats the
 * fetch with forceRequest set; clicks reach onClick or the two span classes, which attach
 * ProfileFragment or FeedFragment to the host activity.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.HighlightSpan;
import com.solderia.rippleeffectmaker.managers.SpanLinkMovementMethod;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Notification;
import com.solderia.rippleeffectmaker.models.NotificationList;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

/**
 * Implementing both Response.Listener and Response.ErrorListener lets this fragment receive the
 * notification fetch result itself, while follow requests report failures to the separate
 * errorListener field.
 */
public class NotificationsFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterCallback,
        View.OnClickListener, Response.ErrorListener, Response.Listener {

    private SwipeRefreshRecyclerView refreshRecycler;
    private View fragmentView;
    private ItemAdapter notificationAdapter;
    /**
     * Replaced whole on each response and read by position in bindViewHolder, so it must hold at
     * least as many items as the count given to the adapter.
     */
    private ArrayList<Notification> notifications;
    /**
     * Last-seen time from the server; rows with a strictly newer timestamp are tinted as unread.
     */
    private long lastReadTime;
    /**
     * System ref key of the signed-in user, set in onCreateView only when someone is logged in;
     * while null, no notification's key equals it in bindViewHolder.
     */
    private String currentUsername;

    private TextView emptyText;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Back action bar added to the toolbar on the non-forced load only.
     */
    ActionBarGenericBack headerView;
    /**
     * Item count from the latest response, zero when the item list is null; it sizes the adapter.
     */
    private int notificationCount;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated only once and kept. A later call detaches the kept view from its
        // old parent so the new container can add it, since a view can have only one parent.
        if (fragmentView == null) {
            fragmentView = this.inflater.inflate(R.layout.fragment_listing, container, false);
            refreshRecycler = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);
            refreshRecycler.setOnRefreshListener(this);
            toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
            toolbar.setContentInsetsAbsolute(0, 0);
            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            emptyText = (TextView) fragmentView.findViewById(R.id.tvEmptyContent);
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, emptyText);
            toolbar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if (LoginManager.getInstance().isLoggedIn()) {
                currentUsername = LoginManager.getInstance().getUserInfo().getSystemRefKey();
            }
            // The first load passes false, so the back header is added to the toolbar here and not
            // on refreshes.
            loadNotifications(false);

        } else if (fragmentView.getParent() != null) {
            ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        // Rebinds any existing rows whenever the view is handed out again.
        if(notificationAdapter!=null) notificationAdapter.notifyDataSetChanged();
        return fragmentView;
    }


    /**
     * Starts the fetch with 0L as the first argument and this fragment as both success and error
     * listener. forceRequest goes on to LightxCommunity and also decides the header: only a
     * non-forced load adds the back bar, so a refresh does not stack a second copy in the toolbar.
     */
    private void loadNotifications(boolean forceRequest) {

        String title = hostActivity.getResources().getString(R.string.notifications);
        LightxCommunity.fetchNotifications(0L, this, this, forceRequest);
        if (!forceRequest) {
            headerView = new ActionBarGenericBack(hostActivity, title, this);
            toolbar.addView(headerView);
        }
    }

    /**
     * Adapter callback for each row. Fills the avatar and message, hides every optional view, then
     * shows either the post views or a follow button. The reset comes first because holders are
     * recycled and would otherwise keep views shown for an earlier item.
     */
    @Override
    public void bindViewHolder(int pos, RecyclerView.ViewHolder holder) {
        if (holder instanceof NotificationViewHolder) {
            final Notification item = notifications.get(pos);
            NotificationViewHolder holder1 = (NotificationViewHolder) holder;
            loadAvatar(holder1.avatarImage, item.getUsername(), item.getProfilePicUrl());
            holder1.avatarImage.setTag(item);
            holder1.avatarImage.setOnClickListener(this);
            bindNotificationText(item, holder1.messageText);

            holder1.actionButton.setTag(item);
            holder1.actionButton.setVisibility(View.GONE);
            holder1.postImage.setVisibility(View.GONE);
            holder1.playIcon.setVisibility(View.GONE);
            holder1.dummyView.setVisibility(View.GONE);

            // Post views show for every type other than FOLLOW, and also for a FOLLOW whose system
            // ref key equals the current user's; any other FOLLOW row gets the follow button
            // instead.
            if (!"FOLLOW".equals(item.getType()) || item.getSystemRefKey().equals(currentUsername)) {

                holder1.postImage.setVisibility(View.VISIBLE);
                holder1.dummyView.setVisibility(View.VISIBLE);
                holder1.postImage.setTag(item);
                holder1.postImage.setOnClickListener(this);
                holder1.playIcon.setTag(item);
                holder1.playIcon.setOnClickListener(this);

                // A non-empty content URL shows its thumbnail; without one the play icon takes its
                // place.
                if (!TextUtils.isEmpty(item.getContentUrl())) {

                    holder1.playIcon.setVisibility(View.GONE);
                    holder1.postImage.setVisibility(View.VISIBLE);
                    hostActivity.loadImage( holder1.postImage, item.getContentUrl() );
                } else {
                    //show Play icon
                    holder1.playIcon.setVisibility(View.VISIBLE);
                    holder1.postImage.setVisibility(View.GONE);
                }
            } else {
                int status = item.getFollowStatus();
                // The button stays hidden when the status equals ACCEPT's ordinal; any other
                // status takes its text, background and text colour from LightxCommunity.
                if (status != LightxCommunity.STATUS.ACCEPT.ordinal()) {

                    holder1.actionButton.setVisibility(View.VISIBLE);
                    holder1.actionButton.setText(LightxCommunity.getFollowStatusText(status));
                    holder1.actionButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(status));
                    holder1.actionButton.setTextColor(hostActivity.getResources().getColor(LightxCommunity.getFollowTextColor(status)));
                    holder1.actionButton.setOnClickListener(this);
                }
            }

            // An equal timestamp counts as read. The else branch resets the background so a
            // recycled row loses an earlier unread tint.
            if (item.getTimestamp() > lastReadTime) {
                holder1.itemView.setBackgroundColor(hostActivity.getResources().getColor(R.color.notif_unread_bg));
            } else {
                holder1.itemView.setBackgroundColor(hostActivity.getResources().getColor(android.R.color.transparent));
            }
        }
    }

    /**
     * Only when the first user's name occurs in the message is the relative time appended after
     * two spaces and spans added, placed as if the name starts the text. Example: name "ann", text
     * "ann liked your post" (19 chars), time "2h" give "ann liked your post  2h": bold 0..3, black
     * 4..19, hint colour 20..23. Otherwise the bare message is set.
     */
    private void bindNotificationText(Notification notification, TextView messageText) {

        Notification.User name = notification.getFirstUser();
        String text = notification.getMessage();
        if (name != null) {
            String username = name.getUsername();
            if (text.contains(username)) {
                //relative time appended after the message
                String timestamp = AppUtils.getRelativeTimeString(notification.getTimestamp());
                int start = 0;
                int end = username.length();
                int descEnd = text.length();
                String message = text + "  " + timestamp;
                SpannableString spannable = new SpannableString(message);

                // For non-follow items the name opens the profile and the rest opens the post; a
                // FOLLOW message is one profile link over the whole original text.
                if (!"FOLLOW".equals(notification.getType())) {
                    spannable.setSpan(new UserClickSpan(name), start, end, 0);
                    spannable.setSpan(new PostClickSpan(notification), end + 1, descEnd, 0);
                } else {
                    spannable.setSpan(new UserClickSpan(name), 0, descEnd, 0);
                }
                spannable.setSpan(new ForegroundColorSpan(hostActivity.getResources().getColor(R.color.black)), end + 1, descEnd, 0);
                spannable.setSpan(new ForegroundColorSpan(hostActivity.getResources().getColor(R.color.text_color_hint)), descEnd + 1, message.length(), 0);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setMovementMethod(new SpanLinkMovementMethod());
                messageText.setText(spannable);
                return;
            }

        }
        messageText.setText(text);
    }


    /**
     * Both listener callbacks return false, which in Glide leaves the default handling, so the
     * loaded or error drawable is still set on the view.
     */
    private void loadAvatar(ImageView imageView, final String username, String url) {
        hostActivity.loadAvatarWithListener(imageView, username, url, new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false; // not handled
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        });
    }


    /**
     * Every row uses the same layout, since getItemType always returns 0.
     */
    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        return new NotificationViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_notif_listing, null));
    }


    /**
     * Each clickable view carries its Notification as tag, set in bindViewHolder. The follow
     * button is checked first. Next the avatar, or any FOLLOW-type item, opens the profile. Then
     * thumbnail or play icon opens the post in a FeedFragment. Anything else opens the post
     * through openPost.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        final Notification tag = (Notification) v.getTag();
        String notificationType = tag.getType();
        if (id == R.id.tvButton) {
            if (AppUtils.isNetworkConnected()) {
                // The follow request needs a network, runs after requireLogin delivers user info,
                // and is sent only when the target's local user id has a neutral status.
                final User follow = toUser(tag);
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo info) {
                        if (LightxCommunity.isNeutralStatus(follow.getLocalUserId())) {
                            hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                            FollowManager.getInstance().followUser(new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    hostActivity.hideProgress();
                                    FollowResponse response1 = (FollowResponse) response;
                                    // Only status code 2000 stores the returned follow status and
                                    // rebinds the list; any other code shows the response
                                    // description through showErrorMessage.
                                    if (response1.getStatusCode() == 2000) {
                                        int status = response1.getFollowStatus();
                                        follow.setFollowStatus(status);
                                        notificationAdapter.notifyDataSetChanged();
                                    } else {
                                        hostActivity.showErrorMessage(response1.getDescription());
                                    }
                                }
                            }, errorListener, follow.getSystemRefKey());
                        }
                    }
                });
            } else {
                hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
            }
        } else if (id == R.id.imgProfile || "FOLLOW".equals(notificationType)) {
            ProfileFragment fragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("USER", toUser(tag));
            fragment.setArguments(bundle);
            hostActivity.attachFragment((BaseFragment) fragment);
        } else if (id == R.id.imgPost || id==R.id.imgPlay) {
            FeedFragment fragment = new FeedFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("param",tag.getPostId());
            fragment.setArguments(bundle);
            hostActivity.attachFragment((BaseFragment) fragment);

        } else {
            openPost(tag.getPostId());
        }
    }


    /** Shows one post, fetched by its id, in a FeedFragment. */
    private void openPost(String postId) {
        FeedFragment fragment = new FeedFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param", postId);
        fragment.setArguments(bundle);
        hostActivity.attachFragment(fragment);
    }

    /**
     * Copies system ref key, username, name and picture URL from the notification into a new User
     * for ProfileFragment or the follow call.
     */
    private User toUser(Notification item) {
        User user = new User();
        user.setSystemRefKey(item.getSystemRefKey());
        user.setUsername(item.getUsername());
        user.setName(item.getName());
        user.setProfilePicUrl(item.getProfilePicUrl());
        return user;
    }

    @Override
    public int getItemType(int pos) {
        return 0;
    }

    public void setRefreshing(boolean refreshing) {
        refreshRecycler.setRefreshing(refreshing);
    }

    /**
     * Returns the count stored by onResponse, which uses it to choose between the list and the
     * empty state.
     */
    private int clearLoggedInViews() {
        return notificationCount;
    }

    /**
     * Hides progress and refresh spinner even for a null response, which then leaves the current
     * list untouched. A non-empty result gets a fresh layout manager and adapter each time; an
     * empty one shrinks an existing adapter to zero while the fragment is attached and shows the
     * empty text.
     */
    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);
        setRefreshing(false);
        if (response == null) return;
        NotificationList list = (NotificationList) response;
        lastReadTime = list.getLastSeenTime();
        notifications = list.getItems();
        notificationCount = 0;
        if (notifications != null) {
            notificationCount = notifications.size();
        }

        if (clearLoggedInViews() > 0) {
            setEmptyVisible(false);
            refreshRecycler.setVisibility(View.VISIBLE);
            LinearLayoutManager layout = new LinearLayoutManager(hostActivity);
            refreshRecycler.setLayoutManager(layout);
            notificationAdapter = new ItemAdapter();
            notificationAdapter.setItems(clearLoggedInViews(), this);
            refreshRecycler.setAdapter(notificationAdapter);
        } else {
            if (notificationAdapter != null && !isDetached()) {
                notificationAdapter.setCountAndRefresh(clearLoggedInViews());
            }
            setEmptyVisible(true);
        }
    }

    /**
     * Does nothing until emptyText has been looked up in onCreateView.
     */
    private void setEmptyVisible(boolean visible) {
        if (emptyText != null) {
            if (visible) {
                emptyText.setVisibility(View.VISIBLE);
                getArguments();
                String emptyMsg = hostActivity.getString(R.string.no_content);
                emptyText.setText(emptyMsg);
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On a fetch failure, clears both spinners and shows a generic error toast; the previous list
     * stays on screen.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        setRefreshing(false);
        String text = hostActivity.getResources().getString(R.string.generic_error);
        Toast.makeText(hostActivity, text, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onRefresh() {
        setRefreshing(true);
        loadNotifications(true);
    }


    /**
     * Looks up the row views once per inflated row; the follow button starts hidden until
     * bindViewHolder shows it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {


        private ImageView avatarImage, postImage,  playIcon;
        private View dummyView;
        private TextView messageText, actionButton;

        public NotificationViewHolder(View itemView) {
            super(itemView);
            avatarImage = (ImageView) itemView.findViewById(R.id.imgProfile);
            postImage = (ImageView) itemView.findViewById(R.id.imgPost);
            actionButton = (TextView) itemView.findViewById(R.id.tvButton);
            playIcon = (ImageView) itemView.findViewById(R.id.imgPlay);
            messageText = (TextView) itemView.findViewById(R.id.tvMessage);
            dummyView = itemView.findViewById(R.id.dummyView);
            itemView.findViewById(R.id.tvButton).setVisibility(View.GONE);
            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, messageText, actionButton);
        }
    }

    /**
     * Error path for follow requests: clears the refresh spinner and the progress shown before
     * followUser, then shows a generic error toast.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            setRefreshing(false);
            hostActivity.hideProgress();
            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Hides the progress and shows the server description as a toast for any status code other
     * than 2000.
     */
    public Response.Listener successListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            hostActivity.hideProgress();
            Base base = (Base) response;
            if (base.getStatusCode() != 2000) {
                Toast.makeText(hostActivity, base.getDescription(), Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * Span over the user's name, or over the whole FOLLOW message, that opens that user's profile
     * from a User built out of the notification's first user.
     */
    private class UserClickSpan extends HighlightSpan {

        private Notification.User user;

        public UserClickSpan(Notification.User user) {
            super(hostActivity, R.color.black);
            this.user = user;
        }

        @Override
        public void onClick(View widget) {
            // onRefresh2 runs before the profile fragment is added.
            NotificationsFragment.this.onRefresh2();
            ProfileFragment fragment = new ProfileFragment();
            Bundle bundle = new Bundle();
            User u = new User();
            u.setSystemRefKey(user.getSystemRefKey());
            u.setUsername(user.getUsername());
            u.setProfilePicUrl(user.getProfilePicUrl());
            u.setName(user.getName());
            bundle.putSerializable("USER", u);
            fragment.setArguments(bundle);
            hostActivity.attachFragment((BaseFragment) fragment);
        }

    }

    /**
     * Span over the message text after the name; it opens the referenced post through openPost.
     */
    private class PostClickSpan extends HighlightSpan {

        private Notification notification;

        public PostClickSpan(Notification notification) {
            super(hostActivity, R.color.black);
            this.notification = notification;
        }

        @Override
        public void onClick(View widget) {
            NotificationsFragment.this.onRefresh2();
            openPost(notification.getPostId());
        }

    }
}
