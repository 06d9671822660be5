/*
 * Lists suggested people to follow, drawn either from a Facebook login or from the phone's
 * contacts, depending on the "param" argument. onCreateView inflates once and calls loadContacts;
 * the Facebook path goes through FacebookLogin and fetchFacebookRecommendations, the contact path
 * starts ContactSyncService and waits for its token before calling fetchPhonebookContacts. Both
 * fetches report to this fragment's onResponse and onErrorResponse, which fill the shared tags
 * list and build a fresh ItemAdapter, or put a message in the empty container. The adapter calls
 * back into createViewHolder, getItemType and bindViewHolder, and clicks land in onClick, which
 * opens a profile or sends a follow request after login.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.ContactSyncService;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LoginCallback;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.login.credential.FacebookLogin;
import com.solderia.rippleeffectmaker.models.ContactTags;
import com.solderia.rippleeffectmaker.models.FollowResponse;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.lists.LoadMoreHolder;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class ContactRecommendationFragment extends ToolbarFragment implements
        View.OnClickListener, Response.ErrorListener,
        Response.Listener,
        Callbacks.AdapterCallback,
        Callbacks.ProgressCallback,
        ErrorStateView.RetryListener{
    /**
     * Backing list for every user row: created anew by loadContacts, refilled by onResponse, and
     * indexed by adapter position minus headerCount.
     */
    private ArrayList<Tags.Tag> tags;
    private SwipeRefreshRecyclerView recyclerContainer;
    private ItemAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout emptyContainer;
    private View cachedView;
    /**
     * Starts at 1, but onResponse sets it to 0 before counting rows, so lists built there have no
     * header offset.
     */
    private int headerCount = 1;
    private int loadMoreCount = 0;
    private int tagCount;
    /**
     * Read from the "param" argument; the Facebook LoginMode name selects the Facebook path, any
     * other non-null value the contact sync path.
     */
    private String loginMode;
    /**
     * Non-null only while a Facebook login is in flight; cleared on login failure and on the first
     * fetch response or error.
     */
    private FacebookLogin loginHelper;
    private View emptyView;
    private Toolbar toolbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated and loaded once; later calls reuse it, so returning to this screen
        // does not fetch again.
        if (cachedView == null) {
            cachedView = inflater.inflate(R.layout.fragment_contact_recc, container, false);
            recyclerContainer = (SwipeRefreshRecyclerView) cachedView.findViewById(R.id.recyclerView);
            recyclerContainer.getRecyclerView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Hides the keyboard when the list is touched; returning false lets the
                    // RecyclerView still scroll and handle clicks.
                    InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return false;
                }
            });
            toolbar = (Toolbar) cachedView.findViewById(R.id.toolbar);
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.addView(new ActionBarGenericBack(hostActivity, hostActivity.getResources().getString(R.string.suggestions), this));
            progressBar = (ProgressBar) cachedView.findViewById(R.id.progressBar);
            emptyContainer = (LinearLayout) cachedView.findViewById(R.id.llEmptyContent);

            // Requires fragment arguments; with no "param" string loadContacts does nothing.
            loginMode = getArguments().getString("param");
            loadContacts();
        } else {
            if (cachedView.getParent() != null) {
                ((ViewGroup) cachedView.getParent()).removeView(cachedView);
            }
        }
        return cachedView;
    }

    private void loadContacts() {
        if (loginMode != null) {
            tags = new ArrayList<>();
            if (loginMode.equals(LoginManager.LoginMode.FACEBOOK.name())) {
                loginWithFacebook();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                // The sync time is stamped when the request starts, not when results arrive.
                LoginManager.getInstance().setDirSyncTime(System.currentTimeMillis());
                ContactSyncService.setResponseListener(new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        // The listener is set through a static method on ContactSyncService, so it
                        // is cleared on the first response to keep later responses from reaching
                        // this fragment.
                        ContactSyncService.setResponseListener(null);
                        // A null response fetches nothing, so the spinner shown above stays
                        // visible.
                        if (o != null) {
                            // The response's string form is passed on as the access token for the
                            // phonebook fetch.
                            String accessToken = o.toString();
                            LightxCommunity.fetchPhonebookContacts(accessToken, ContactRecommendationFragment.this, ContactRecommendationFragment.this);
                        }
                    }
                });
                Intent intent = new Intent(BaseApplication.getInstance(), ContactSyncService.class);
                BaseApplication.getInstance().startService(intent);
            }
        }
    }


    @Override
    public void bindViewHolder(final int position, final RecyclerView.ViewHolder holder) {
        if (holder instanceof UserViewHolder) {
            // With headerCount 0, position 2 binds tags.get(2); a header offset of 1 would bind
            // tags.get(1) instead.
            final Tags.Tag tag = tags.get(position - headerCount);
            UserViewHolder userHolder = (UserViewHolder) holder;
            userHolder.profileImage.setVisibility(View.VISIBLE);
            userHolder.dummyView.setVisibility(View.GONE);
            userHolder.userNameText.setText(tag.getUsername());
            userHolder.nameText.setText(tag.getName());

            hostActivity.loadAvatarWithInitials(userHolder.profileImage, tag.getUsername(), tag.getProfilePicUrl());

            userHolder.itemView.setTag(tag);
            userHolder.itemView.setOnClickListener(this);
            userHolder.actionButton.setTag(tag);

            // The signed-in user's own row shows no follow button; returning here also leaves that
            // button without a click listener.
            if (LoginManager.getInstance().isLoggedIn() && tag.getDisplayId().equals(LoginManager.getInstance().getUserInfo().getSystemRefKey())) {
                userHolder.actionButton.setVisibility(View.GONE);
                return;
            }

            // The tag's local user id carries the follow status: ACCEPT hides the button, and
            // every other status sets its text, background and text colour from LightxCommunity.
            int followStatus = tag.getLocalUserId();

            if (followStatus == LightxCommunity.STATUS.ACCEPT.ordinal()) {
                userHolder.actionButton.setVisibility(View.GONE);
            } else {
                userHolder.actionButton.setVisibility(View.VISIBLE);
                userHolder.actionButton.setText(LightxCommunity.getFollowStatusText(followStatus));
                userHolder.actionButton.setBackgroundResource(LightxCommunity.getFollowButtonBackground(followStatus));
                userHolder.actionButton.setTextColor(hostActivity.getResources().getColor(LightxCommunity.getFollowTextColor(followStatus)));
                userHolder.actionButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // View types match getItemType: 0 header, 1 user row, 2 load-more row.
        switch (viewType) {
            case 0:
                HeaderListFragment.HeaderViewHolder headerViewHolder = new HeaderListFragment.HeaderViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_textview_15, null));
                viewHolder = headerViewHolder;
                FontUtils.applyFontRecursively(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, headerViewHolder.itemView);

                // The header reads "trending tags" only when the argument named the hash-tag type,
                // and "suggested" otherwise.
                if (LightxCommunity.TYPE.HASH_TAG.name().equals(loginMode)) {
                    headerViewHolder.headerText.setText(R.string.trending_tags);
                } else {
                    headerViewHolder.headerText.setText(R.string.suggested);
                }


                break;
            case 1:
                viewHolder = new UserViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_user_listing, null));
                break;

            case 2:
                viewHolder = new LoadMoreHolder(inflater.inflate(R.layout.layout_load_more, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemType(int position) {
        // Example with headerCount 0 and 3 tags: positions 0 to 2 are user rows (type 1); type 2
        // is returned only for positions at or past tags.size().
        if (position < headerCount) {
            return 0;
        }
        if (position < tags.size()) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onClick(View view) {
        // Both the row and its action button carry the Tag as their view tag; views without one
        // are ignored.
        final Tags.Tag tag = (Tags.Tag) view.getTag();
        if (tag != null) {
            if (view.getId() == R.id.tvButton) {
                // Follow requests need a connection; offline, an error message is shown and
                // nothing is sent.
                if(AppUtils.isNetworkConnected()) {
                    final User user = toUser((Tags.Tag) view.getTag());

                    hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                        @Override
                        public void onUserInfo(UserInfo userInfo) {
                            // Only a neutral status sends a follow request, under a progress
                            // indicator that both the success callback and errorListener hide.
                            if (LightxCommunity.isNeutralStatus(user.getLocalUserId())) {
                                hostActivity.showProgress(true, hostActivity.getResources().getString(R.string.string_loading));
                                FollowManager.getInstance().followUser(new Response.Listener() {
                                    @Override
                                    public void onResponse(Object o) {
                                        hostActivity.hideProgress();
                                        FollowResponse response = (FollowResponse) o;
                                        // A status code of 2000 stores the returned follow status
                                        // and redraws the list; any other code shows the
                                        // response's description.
                                        if (response.getStatusCode() == 2000) {
                                            int statusId = response.getFollowStatus();
                                            user.setFollowStatus(statusId);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            hostActivity.showErrorMessage(response.getDescription());
                                        }
                                    }
                                }, errorListener, user.getSystemRefKey());
                            }
                        }
                    });
                }else {
                    hostActivity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);

                }
            } else {

                // Any other tagged view (the row itself) opens that user's profile once login is
                // satisfied, copying the same fields toUser copies.
                hostActivity.requireLogin(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo userInfo) {
                        User user = new User();
                        user.setSystemRefKey(tag.getDisplayId());
                        user.setUsername(tag.getUsername());
                        user.setName(tag.getName());
                        user.setProfilePicUrl(tag.getProfilePicUrl());
                        hostActivity.openProfile(user);
                    }
                });
            }
        }
    }

    /**
     * Copies only the id, names and picture URL; other User fields keep their defaults.
     */
    private User toUser(Tags.Tag tag) {
        User user = new User();
        user.setSystemRefKey(tag.getDisplayId());
        user.setUsername(tag.getUsername());
        user.setName(tag.getName());
        user.setProfilePicUrl(tag.getProfilePicUrl());
        return user;
    }

    /**
     * Used only for follow requests; list-loading errors go to onErrorResponse instead.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            hostActivity.hideProgress();
            Toast.makeText(hostActivity, hostActivity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
        }
    };


    protected int getTotalCount() {
        // With tagCount 5, headerCount 0 and loadMoreCount 0, the adapter gets 5 rows.
        return tagCount + headerCount + loadMoreCount;
    }

    @Override
    public void onResponse(Object o) {
        // The Facebook helper is released on the first fetch result, whether it holds rows or not.
        if (loginHelper != null) {
            loginHelper.clear();
            loginHelper = null;
        }
        headerCount = 0;
        progressBar.setVisibility(View.GONE);
        String description = null;

        ArrayList<Tags.Tag> items = null;
        // Two response shapes are accepted, ContactTags and anything else cast to Tags; both yield
        // a description and an item list.
        if (o != null) {
            if (o instanceof ContactTags) {
                ContactTags contactTags = (ContactTags) o;
                description = contactTags.getDescription();
                items = (ArrayList<Tags.Tag>) contactTags.getItems();
            } else {
                Tags response = (Tags) o;
                description = response.getDescription();
                items = response.getItems();
            }
            // tags is cleared in place because bindViewHolder reads this same list by index.
            tags.clear();
            if (items != null) tags.addAll(items);
            tagCount = tags.size();

            // A non-empty result installs a new layout manager and adapter each time, so old rows
            // are not merged with new ones.
            if (getTotalCount() > 0) {
                hideEmptyView();

                recyclerContainer.setVisibility(View.VISIBLE);
                LinearLayoutManager linMan = new LinearLayoutManager(hostActivity);
                recyclerContainer.setLayoutManager(linMan);
                adapter = new ItemAdapter();
                adapter.setItems(getTotalCount(), this);
                adapter.setEndListener(this);
                recyclerContainer.setAdapter(adapter);
                return;
            }
        }
        // Reached for a null response or zero rows: an existing adapter is shrunk to the new count
        // before the message is shown.
        if (adapter != null) {
            adapter.setCountAndRefresh(getTotalCount());
        }
        ErrorStateView errorView = new ErrorStateView(hostActivity, this);

        // An empty description in the response falls back to the no-results string.
        if (TextUtils.isEmpty(description)) {
            description = hostActivity.getResources().getString(R.string.no_results);
        }
        emptyView = errorView.getMessageView(description);
        showEmptyView();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (loginHelper != null) {
            loginHelper.clear();
            loginHelper = null;
        }
        ErrorStateView errorView = new ErrorStateView(hostActivity, this);
        // The message depends on connectivity when the error arrives: no results when connected,
        // the network error otherwise.
        if(AppUtils.isNetworkConnected()) {
            emptyView = errorView.getMessageView(R.string.no_results);
        }else {
            emptyView = errorView.getMessageView(R.string.NETWORK_ERROR_MESSAGE);
        }

        progressBar.setVisibility(View.GONE);
        showEmptyView();
    }


    public void showEmptyView() {
        // The message appears only while there are no tags and a message view has been built, and
        // it replaces any earlier one.
        if (tags == null || tags.size() <= 0) {
            if (emptyView != null) {
                emptyContainer.removeAllViews();
                emptyContainer.addView(emptyView);
                emptyContainer.setVisibility(View.VISIBLE);
            }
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
        // Clearing emptyView keeps a stale message from coming back if the new load builds none.
        emptyView = null;
        progressBar.setVisibility(View.VISIBLE);
        hideEmptyView();
        loadContacts();
    }

    /**
     * Holds the row views, looked up once per holder, with fonts applied when the holder is
     * created.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        private ImageView profileImage;
        private TextView nameText;
        private TextView userNameText;
        private TextView actionButton;
        private View dummyView;


        public UserViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.imgProfile);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            userNameText = (TextView) itemView.findViewById(R.id.tvUserName);
            actionButton = (TextView) itemView.findViewById(R.id.tvButton);
            dummyView = itemView.findViewById(R.id.dummyView);

            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, userNameText, nameText, actionButton);
        }
    }

    private void loginWithFacebook() {
        // Kept in a field so handleActivityResult can pass the login activity's result to it.
        loginHelper = new FacebookLogin();
        loginHelper.setCallback(new LoginCallback() {
            @Override
            public void onAuthCodeReceived(String authCode) {
                hostActivity.hideProgress();
                progressBar.setVisibility(View.VISIBLE);
                LoginManager.getInstance().setFbSyncTime(System.currentTimeMillis());
                LightxCommunity.fetchFacebookRecommendations(authCode, ContactRecommendationFragment.this, ContactRecommendationFragment.this);

            }

            @Override
            public void onLoginFailed(String message) {
                if (loginHelper != null) {
                    loginHelper.clear();
                    loginHelper = null;
                }

                hostActivity.hideProgress();
                // After a failed login the screen closes itself with a back press half a second
                // later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hostActivity.onBackPressed();
                    }
                }, 500);
            }
        });
        loginHelper.startExtendedLogin(hostActivity);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results only while a Facebook login is pending; false is returned in
        // every case.
        if (loginHelper != null) {
            loginHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return false;
    }


    @Override
    public void onProgress(int progress) {
    }

}
