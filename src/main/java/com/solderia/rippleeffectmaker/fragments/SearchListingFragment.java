/*
 * Shows one tab's list of search results for users or hashtags, chosen by the "param" argument
 * read when the view is first created. On first view creation it loads a default list (trending
 * hashtags for HASH_TAG, follow recommendations otherwise) through tagsListener and shows it under
 * a header row. The parent calls searchFor, which goes through performSearch to fetchAutoSuggest;
 * onResponse then replaces the rows without a header. The adapter asks back through getItemType,
 * createViewHolder and bindViewHolder, and all of them read the shared counts (headerCount,
 * tags/itemCount, loadingCount). When the list end is reached, onProgress fetches the next page
 * into loadMoreListener.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.ProgressCallback;
import com.solderia.rippleeffectmaker.fragments.HeaderListFragment.HeaderViewHolder;
import com.solderia.rippleeffectmaker.login.LightxCommunity;
import com.solderia.rippleeffectmaker.login.LightxCommunity.TYPE;
import com.solderia.rippleeffectmaker.login.LoginManager.UserInfoCallback;
import com.solderia.rippleeffectmaker.models.Tags;
import com.solderia.rippleeffectmaker.models.Tags.Tag;
import com.solderia.rippleeffectmaker.models.User;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.FontUtils.Fonts;
import com.solderia.rippleeffectmaker.view.ErrorStateView;
import com.solderia.rippleeffectmaker.view.ErrorStateView.RetryListener;
import com.solderia.rippleeffectmaker.view.lists.LoadMoreHolder;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class SearchListingFragment extends ToolbarFragment implements OnClickListener, ErrorListener, Listener, AdapterCallback, ProgressCallback, RetryListener {


    /**
     * Last query sent to fetchAutoSuggest, or "" after the field was cleared. While it is empty,
     * default-list responses are applied; once it is set, they are ignored.
     */
    private String query;
    private LinearLayout emptyContainer, progressLayout;
    private SwipeRefreshRecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * 1 while the default list with its header row is shown, 0 once search results arrive; every
     * position lookup subtracts it.
     */
    private int headerCount = 1;
    /**
     * 1 while a next-page request is in flight, which adds one load-more row at the end of the
     * list.
     */
    private int loadingCount = 0;
    private View fragmentView;
    private View errorView;
    private int itemCount;
    /**
     * The cached default-list response, so clearing the query can rebuild that list without a new
     * request.
     */
    private Tags tagsResponse;
    private String searchType = LightxCommunity.TYPE.ALL.name();
    private boolean isRefreshing;
    private ArrayList<Tag> tags;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated only once and reused, so list state survives when the pager
        // recreates the view.
        if (fragmentView == null) {

            fragmentView = inflater.inflate(R.layout.fragment_search_listing, container, false);
            recyclerView = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);
            // Returns false so the touch still reaches the list for scrolling; it only closes the
            // keyboard.
            recyclerView.getRecyclerView().setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
            });
            progressLayout = (LinearLayout) fragmentView.findViewById(R.id.llProgress);
            emptyContainer = (LinearLayout) fragmentView.findViewById(R.id.llEmptyContent);
            progressLayout.setVisibility(View.GONE);

            // The arguments must exist; the parent pager sets them. A null type skips the default
            // fetch below.
            searchType = getArguments().getString("param");
            tags = new ArrayList<Tag>();

            if (searchType != null) {
                if (searchType.equals(LightxCommunity.TYPE.HASH_TAG.name())) {
                    LightxCommunity.fetchTrendingHashtags(tagsListener, errorListener, false);
                } else {
                    LightxCommunity.fetchFollowRecommendations(0, tagsListener, errorListener, isRefreshing);
                }
            }

        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {
                parent.removeView(fragmentView);
            }
        }
        return fragmentView;
    }


    /**
     * Called by the parent on each edit, tab change or search key, always with the whole field
     * text.
     */
    public void searchFor(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            text = text.toString().trim();
            // Compares the trimmed text, so "cat " after "cat" sends no second request.
            // Whitespace-only input trims to "" and, unless query is already "", reaches
            // performSearch, which ignores it, leaving the current list in place.
            if (text.toString().equals(query)) {
                return;
            }
            BaseApplication.getInstance().cancelPendingRequests((Object) "auto_suggest");
            // Drops any load-more row before the adapter count is refreshed.
            loadingCount = 0;
            if (adapter != null) {
                adapter.setCountAndRefresh(clearLoggedInViews());
            }
            performSearch(text);
        } else {
            // The field is empty, so the default list is restored from tagsResponse with its
            // header row.
            progressLayout.setVisibility(View.GONE);
            query = "";
            clearEmptyContent();
            recyclerView.setVisibility(View.VISIBLE);
            tags.clear();
            if (tagsResponse != null) {
                headerCount = 1;
                if (tagsResponse.getItems() != null) {
                    tags.addAll(tagsResponse.getItems());
                }
                itemCount = tags.size();
            } else {
                itemCount = tags.size();
            }
            // Either way the list is rebuilt, so the adapter never keeps the search result count.
            adapter = new ItemAdapter();
            adapter.setItems(clearLoggedInViews(), this);
            recyclerView.setAdapter(adapter);


        }
    }

    private void performSearch(CharSequence text) {
        // Queries shorter than two characters send nothing; for example "a" leaves the previous
        // list showing.
        if (!TextUtils.isEmpty(text) && text.length() > 1) {
            if (adapter != null) {
                // The old rows are cleared at once so stale results are not shown while the new
                // request runs.
                if (tags != null) {
                    tags.clear();
                }
                itemCount = 0;
                adapter.setCountAndRefresh(itemCount);
            }

            // Despite its name, this hides the empty/error container.
            setLoadMoreVisible(false);
            progressLayout.setVisibility(View.VISIBLE);
            query = text.toString();
            // Offset 0 requests the first page; this fragment gets both the result and the error.
            LightxCommunity.fetchAutoSuggest(0, text.toString(), searchType, this, this);
        }
    }

    @Override
    public void bindViewHolder(int pos, ViewHolder holder) {
        if (holder instanceof UserViewHolder) {
            // Adapter positions include the header rows. With headerCount 1, position 1 maps to
            // tags[0]; with 0, position 0 does.
            Tag user = tags.get(pos - headerCount);
            UserViewHolder userHolder = ((UserViewHolder) holder);
            // Rows without their own entity type take the tab's type.
            String type = user.getEntityType();
            if (TextUtils.isEmpty(type)) {
                type = searchType;
            }
            if (LightxCommunity.TYPE.HASH_TAG.name().equalsIgnoreCase(type)) {
                // A leading "#" is added only when the name lacks one, so "#art" and "art" both
                // show as "#art".
                if (user.getName().startsWith("#")) {
                    userHolder.userNameText.setText(user.getName());
                } else {
                    userHolder.userNameText.setText("#" + user.getName());
                }
                // Hashtags have no avatar, so dummyView takes its place.
                userHolder.avatar.setVisibility(View.GONE);
                userHolder.dummyView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(user.getNumPosts())) {
                    userHolder.nameText.setText(user.getNumPosts() + " " + hostActivity.getResources().getString(R.string.posts));
                } else {
                    userHolder.nameText.setText("");
                }
            } else {
                userHolder.avatar.setVisibility(View.VISIBLE);
                userHolder.dummyView.setVisibility(View.GONE);
                userHolder.userNameText.setText(user.getUsername());
                userHolder.nameText.setText(user.getName());
                hostActivity.loadAvatarWithInitials(userHolder.avatar, user.getUsername(), user.getProfilePicUrl());
            }

            // The Tag is stored on the row for onClick to read back.
            userHolder.itemView.setTag(user);
            userHolder.itemView.setOnClickListener(this);

        }
    }

    @Override
    public ViewHolder createViewHolder(ViewGroup parent, int type) {
        // The type codes come from getItemType: 0 header, 1 result row, 2 load-more row; any other
        // code yields null.
        switch (type) {
            case 1:
                return new UserViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_user_listing, null));
            case 0:
                HeaderViewHolder headerViewHolder = new HeaderViewHolder(LayoutInflater.from(hostActivity).inflate(R.layout.view_textview_15, null));
                FontUtils.applyFontRecursively(hostActivity, Fonts.CUSTOM_FONT_SEMIBOLD, headerViewHolder.itemView);

                // The header title follows the tab: trending tags for hashtags, suggestions
                // otherwise.
                if (TYPE.HASH_TAG.name().equals(searchType)) {
                    headerViewHolder.headerText.setText(R.string.trending_tags);
                } else {
                    headerViewHolder.headerText.setText(R.string.suggested);
                }


                return headerViewHolder;
            case 2:
                return new LoadMoreHolder(inflater.inflate(R.layout.layout_load_more, parent, false));
            default:
                break;
        }
        return null;
    }

    @Override
    public int getItemType(int itemPosition) {
        // Example: headerCount 1, 3 tags and loadingCount 1 give types 0 at position 0, 1 at
        // positions 1 to 3, and 2 at position 4.
        if (itemPosition < headerCount) {
            return 0;
        } else if (itemPosition < tags.size() + headerCount) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onClick(View v) {
        // Only result rows carry a Tag, so clicks on other views do nothing.
        final Tag user = (Tag) v.getTag();

        if (user != null) {
            AppUtils.hideKeyboard(hostActivity, fragmentView);
            String type = user.getEntityType();
            if (TextUtils.isEmpty(type)) {
                type = searchType;
            }

            // Opening a profile needs a signed-in user, so the User is built from the row's Tag
            // inside the login callback.
            if (type.equalsIgnoreCase(TYPE.USER.name())) {
                hostActivity.requireLogin(new UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo userInfo) {
                        User user1 = new User();
                        user1.setSystemRefKey(user.getDisplayId());
                        user1.setUsername(user.getUsername());
                        user1.setName(user.getName());
                        user1.setProfilePicUrl(user.getProfilePicUrl());
                        hostActivity.openProfile(user1);
                    }
                });

            } else if (type.equalsIgnoreCase(TYPE.HASH_TAG.name())) {

                // The hashtag's display name is passed under "param" to the feed screen.
                HashtagFeedFragment hashtagFeedFragment = new HashtagFeedFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("param", user.getDisplayName());
                hashtagFeedFragment.setArguments(bundle);
                pushFragment(hashtagFeedFragment);

            }
        }
    }

    // Header rows, result rows and the load-more row together
    protected int clearLoggedInViews() {
        return itemCount + headerCount + loadingCount;
    }

    @Override
    public void onResponse(Object response) {
        // Search results never have a header row, so positions start directly at tags[0].
        headerCount = 0;
        progressLayout.setVisibility(View.GONE);
        // isRefreshing is set by onRetryClicked; the refresh indicator is stopped once a response
        // arrives.
        if (isRefreshing) {
            recyclerView.stopRefreshing();
            isRefreshing = false;
        }
        if (response != null) {
            Tags usersResponse = (Tags) response;
            ArrayList<Tag> users = usersResponse.getItems();
            tags.clear();
            if (users != null) {
                tags.addAll(users);
            }
            itemCount = tags.size();
            // With headerCount 0, this holds only when there are results or a load-more row.
            if (clearLoggedInViews() > 0) {

                clearEmptyContent();
                recyclerView.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
                recyclerView.setLayoutManager(layoutManager);

                // A new adapter per result set. setEndListener ties list-end events to onProgress,
                // so paging is enabled only for search results, not the default list.
                adapter = new ItemAdapter();
                adapter.setItems(clearLoggedInViews(), this);
                adapter.setEndListener(this);
                recyclerView.setAdapter(adapter);

                return;
            }
        }
        // Zero items or a null response: the count is refreshed and a "no results" message is put
        // in the empty container.
        if (adapter != null) {
            adapter.setCountAndRefresh(clearLoggedInViews());
        }
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected()) {
            errorView = errorStateView.getMessageView(R.string.no_results);
        } else {
            errorView = errorStateView.getMessageView(R.string.no_results);
        }
        showErrorView();

    }

    private void setLoadMoreVisible(boolean isVisible) {
        if (emptyContainer != null) {
            if (isVisible) {
                emptyContainer.setVisibility(View.VISIBLE);
            } else {
                emptyContainer.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {


        // The message depends on connectivity: a generic error when online, a network error when
        // offline.
        ErrorStateView errorStateView = new ErrorStateView(hostActivity, this);
        if (AppUtils.isNetworkConnected()) {
            errorView = errorStateView.getGenericErrorViewSmall();
        } else {
            errorView = errorStateView.getNetworkErrorViewSmall();
        }

        progressLayout.setVisibility(View.GONE);
        showErrorView();

        if (isRefreshing) {
            recyclerView.stopRefreshing();
            isRefreshing = false;
        }

    }

    public void showErrorView() {
        // Existing rows take priority, so no error view is shown over them.
        if (tags != null && tags.size() > 0) {
            return;
        }
        // errorView is null right after a retry, so nothing stale is re-added.
        if (errorView != null) {
            emptyContainer.removeAllViews();
            emptyContainer.addView(errorView);
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    public void clearEmptyContent() {
        if (emptyContainer != null) {
            emptyContainer.removeAllViews();
            emptyContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Handles the default list requested in onCreateView. If the user has already typed a query, a
     * late arrival is dropped so it cannot overwrite the search results.
     */
    Listener tagsListener = new Listener() {

        @Override
        public void onResponse(Object response) {
            if (TextUtils.isEmpty(query)) {
                tags = new ArrayList<Tag>();
                if (response != null) {
                    tagsResponse = (Tags) response;
                    if (tagsResponse.getItems() != null) {
                        tags.addAll(tagsResponse.getItems());
                    }
                    itemCount = tags.size();
                    // headerCount is still 1 here, so the list and its header show even with zero
                    // items.
                    if (clearLoggedInViews() > 0) {

                        clearEmptyContent();
                        recyclerView.setVisibility(View.VISIBLE);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
                        recyclerView.setLayoutManager(layoutManager);

                        // No end listener is set, so the default list never pages.
                        adapter = new ItemAdapter();
                        adapter.setItems(clearLoggedInViews(), SearchListingFragment.this);
                        recyclerView.setAdapter(adapter);

                        return;
                    }

                }
            }

        }
    };
    ErrorListener errorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // After a failed default-list request with no query typed, tags is a new empty list.
            if (TextUtils.isEmpty(query)) {
                tags = new ArrayList<Tag>();
            }
        }
    };
    ErrorListener loadMoreErrorListener = new ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // The load-more row is removed and the rows already loaded stay; loadingCount 0 lets a
            // later onProgress try again.
            loadingCount = 0;
            adapter.setCountAndRefresh(clearLoggedInViews());
        }
    };


    Listener loadMoreListener = new Listener() {

        @Override
        public void onResponse(Object response) {
            // If the query was cleared while the request ran, the page is dropped and only the
            // load-more row is removed.
            loadingCount = 0;
            if (response instanceof Tags && !TextUtils.isEmpty(query)) {
                Tags tagsResponse = (Tags) response;
                if (tagsResponse.getItems() != null) {
                    // Pages are appended. Example: 20 rows plus a page of 20 gives 40, still a
                    // multiple of 20, so paging continues at offset 40; a page of 7 gives 27 and
                    // paging stops.
                    tags.addAll(tagsResponse.getItems());
                    itemCount = tags.size();
                }
            }
            adapter.setCountAndRefresh(clearLoggedInViews());
        }
    };

    @Override
    public void onRetryClicked() {
        // Clearing errorView first keeps showErrorView from re-adding the failed view.
        errorView = null;
        progressLayout.setVisibility(View.VISIBLE);
        clearEmptyContent();
        isRefreshing = true;
        // Reruns the last query from offset 0, through the same checks as a typed search.
        performSearch(query);
    }

    @Override
    public void onProgress(int position) {
        // A full page of 20 results means more may be available
        if (!TextUtils.isEmpty(query) && tags != null && tags.size() != 0) {
            if (tags.size() % 20 == 0) {
                // Skips the request while one page is already loading, so a list end reached
                // repeatedly sends one request.
                if (loadingCount <= 0) {
                    loadingCount = 1;
                    // The count change is posted, so it runs after the current callback returns
                    // rather than inside it.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.setCountAndRefresh(clearLoggedInViews());
                        }
                    });


                    requestMore();
                }
            }
        }
    }


    private void requestMore() {
        // The number of rows already loaded is the offset of the next page.
        LightxCommunity.fetchAutoSuggest(tags.size(), query, searchType, loadMoreListener, loadMoreErrorListener);
    }

    public static class UserViewHolder extends ViewHolder {

        private ImageView avatar;
        private TextView nameText, userNameText;
        private View dummyView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.imgProfile);
            nameText = (TextView) itemView.findViewById(R.id.tvName);
            userNameText = (TextView) itemView.findViewById(R.id.tvUserName);
            // The row layout's button is not used in search results, so it is hidden.
            itemView.findViewById(R.id.tvButton).setVisibility(View.GONE);
            dummyView = itemView.findViewById(R.id.dummyView);
            FontUtils.applyFont(itemView.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{userNameText, nameText});

        }
    }
}
