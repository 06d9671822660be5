/*
 * Shows one competition as a header row with its image, description, entry count and end date,
 * followed by the competition's posts in a swipe-to-refresh list. onCreateView reads the
 * Competition from the fragment arguments, builds the toolbar and the list, and calls loadPosts,
 * which sends a request through FeedLoader. onResponse, or onErrorResponse through it, then either
 * fills items and refreshes the adapter or shows the empty view and a toast. Row 0 is always the
 * header (view type 5, from headerCount); the base feed class creates and binds all other rows.
 * The refreshing flag links onRefresh to the next response: it makes that request bypass the cache
 * and is cleared when the response stops the spinner.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.application.MainApplication;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.feed.FeedParams;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Competition;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.InputHelper;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class CompetitionDetailFragment extends BaseFeedFragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreateView and then used by the header, the request URL, the
     * screen name and the back rule; every later method assumes it is set.
     */
    private Competition competition;
    private int screenWidth;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Rows before this index are headers, and because the field is static its value is shared by
     * every instance of this fragment. A value of 1 makes position 0 the only header.
     */
    private static int headerCount = 1;
    /**
     * Set by onRefresh and cleared by the next onResponse; while it is true, requests ask
     * FeedLoader to bypass its cache.
     */
    private boolean refreshing = false;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = this.inflater.inflate(R.layout.fragment_competetion_details, null);

        // The arguments must carry a Competition under "COMPETITION", because the toolbar setup a
        // few lines below dereferences it at once.
        competition = (Competition) getArguments().getSerializable("COMPETITION");

        screenWidth = AppUtils.getScreenWidth(activity);
        recyclerView = (SwipeRefreshRecyclerView) rootView.findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = (TextView) rootView.findViewById(R.id.tvEmptyContent);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ActionBarGenericBack actionBar = new ActionBarGenericBack(activity, competition.getTitle(), this);
        toolbar.addView(actionBar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setContentInsetsAbsolute(0, 0);

        // The recycler and its adapter must exist before loadPosts, because onResponse refreshes
        // the adapter.
        initRecycler(false);
        setupScrollListener();

        // onResponse hides this on success and on failure alike, since onErrorResponse also goes
        // through onResponse.
        progressBar.setVisibility(View.VISIBLE);
        loadPosts();

        AnalyticsManager.getInstance().trackScreenView(activity, getScreenCategory());

        loggedInContainer = (LinearLayout) rootView.findViewById(R.id.llAdView);

        return rootView;
    }

    @Override
    protected boolean isNonPost(int position) {
        // Position 0 holds the header, so it is excluded from post handling on top of whatever the
        // base class excludes.
        return super.isNonPost(position) || position == 0;
    }

    private void loadPosts() {
        // Fetches the first 99 posts as a single page; no further page is requested here.
        requestPosts(0, 99, this);
    }

    private void requestPosts(int start, int rows, com.android.volley.Response.Listener listener) {
        String url = "https://backend.example/andor-search-1.0/engagement/competitionPosts?competitionHash="+ competition.getCompetitionHash();
        url += "&start="+start+"&rows="+rows;
        FeedParams params = new FeedParams(url, PostList.class, listener, this);
        params.setForceRefresh(refreshing);
        // A cached copy younger than ten minutes may answer the request, unless forceRefresh was
        // set by a pull to refresh.
        params.setCacheMinutes(10);
        FeedLoader.getInstance().load(params);
    }

    @Override
    public void onResponse(Object response) {
        progressBar.setVisibility(View.GONE);

        // Only a pull to refresh starts the spinner, so it is stopped and the flag cleared before
        // the result is handled.
        if (refreshing) {
            recyclerView.stopRefreshing();
            refreshing = false;
        }

        if (response instanceof PostList) {
            PostList postList = (PostList) response;
            items = postList.getItems();
            // A PostList whose item list is null falls through to the failure path below. An empty
            // list counts as success and shows only the header.
            if(items!=null) {
                emptyView.setVisibility(View.GONE);
                cachePosts(postList);
                clearLoggedInViews();
                adapter.setCountAndRefresh(getItemCount());
                sendImpression();
                return;
            }
        }

        // Reached for a null response, a response of any other type, or null items. The ad index
        // list is reset so that no stale ad slots are counted.
        adIndices = new ArrayList<>();
        emptyView.setVisibility(View.VISIBLE);
        Toast.makeText(activity, activity.getResources().getString(R.string.generic_error), Toast.LENGTH_SHORT).show();
    }

    private void sendImpression() {
        // The banner is loaded only while the fragment is attached and the account reports locked.
        if(!isDetached() && LoginManager.getInstance().isAccountLocked()) {
            AdManager.getInstance().loadBanner(activity, loggedInContainer, this.getClass().getName(), "home");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Passing null sends onResponse down its failure branch, so errors share the same cleanup,
        // empty view and toast.
        onResponse(null);
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        // The header holder is bound here from the Competition; every other holder goes to the
        // base class with its position unchanged.
        if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder);
            return;
        }

        super.bindViewHolder(position, holder);
    }

    // BIND HEADER
    private void bindHeader(HeaderViewHolder holder) {
        activity.loadImageWithFallback(holder.postImage, competition.getCompetitionImageUrl());
        holder.description.setText(competition.getDescription());

        holder.entriesText.setVisibility(View.VISIBLE);

        // For example, a post count of 12 is shown as "12" followed by the localized entries
        // label.
        holder.entriesText.setText(competition.getPostCount() + " " + activity.getResources().getString(R.string.entries));

        // An active value of 1 means the competition still takes entries, so the button gets this
        // fragment as its click listener and the list title reads top entries. Any other value
        // shows the ended texts and removes the listener.
        if (competition.getActive() == 1) {
            String date = activity.getResources().getString(R.string.end_date) + ":";
            String time = InputHelper.formatDate(competition.getEndDate());

            SpannableString textSpannable = new SpannableString(date + " " + time );
            // The spans start one character past the label to skip the space, so only the date is
            // bold and black. With a 9-character label such as "End date:", styling starts at
            // index 10.
            textSpannable.setSpan(new StyleSpan(Typeface.BOLD), date.length()+1, textSpannable.length(), 0);
            textSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), date.length() + 1, textSpannable.length(), 0);

            holder.endDate.setText(textSpannable);

            // items is read at bind time, so the title reflects whatever the last response stored;
            // the title is hidden when there are no posts.
            if(items != null && items.size() > 0) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(activity.getResources().getString(R.string.top_entries));
            } else {
                holder.titleText.setVisibility(View.GONE);
            }

            holder.postStoryButton.setOnClickListener(this);


        } else {

            String date = activity.getResources().getString(R.string.ended_on) + ":";
            String time = InputHelper.formatDate(competition.getEndDate());

            SpannableString textSpannable = new SpannableString(date + " " + time);
            textSpannable.setSpan(new StyleSpan(Typeface.BOLD), date.length() + 1, textSpannable.length(), 0);
            textSpannable.setSpan(new ForegroundColorSpan(Color.BLACK), date.length() + 1, textSpannable.length(), 0);

            holder.endDate.setText(textSpannable);

            holder.postStoryButton.setText(activity.getResources().getString(R.string.ended));
            holder.descTitle.setText(activity.getResources().getString(R.string.description));

            if(items != null && items.size() > 0) {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(activity.getResources().getString(R.string.winner));
            } else {
                holder.titleText.setVisibility(View.GONE);
            }

            // Clearing the listener stops the ended button from starting the post flow.
            holder.postStoryButton.setOnClickListener(null);
        }

    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Type 5 is what getItemType returns for header rows; the base class creates all other
        // types.
        if (viewType == 5) {

            View view = inflater.inflate(R.layout.layout_competition_detail_header, parent,false);
            HeaderViewHolder holder = new HeaderViewHolder(view);

            // The image and the view behind it both get a height of 67% of the screen width; for
            // example, a width of 1080 px gives (int) 723.6 = 723 px.
            int h = (int) (screenWidth * 0.67f);

            ViewGroup.LayoutParams params = holder.postImage.getLayoutParams();
            params.height = h;

            ViewGroup.LayoutParams params2 = holder.dummyView.getLayoutParams();
            params2.height = h;

            holder.postImage.setLayoutParams(params);
            holder.dummyView.setLayoutParams(params2);

            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[] {holder.postStoryButton, holder.descTitle});
            FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[] {holder.description, holder.endDate, holder.titleText});

            return holder;
        }

        return super.createViewHolder(parent, viewType);
    }

    // GET ITEM TYPE
    @Override
    public int getItemType(int position) {
        // With headerCount at 1, only position 0 gets the header type 5.
        if (position < headerCount)
            return 5;

        return super.getItemType(position);
    }

    @Override
    public void onRefresh() {
        // Without a connection no request is made; the spinner stops at once and the activity
        // shows its network error.
        if(AppUtils.isNetworkConnected()) {
            refreshing = true;
            loadPosts();
        } else {
            recyclerView.stopRefreshing();
            activity.showNetworkError();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvPostStory: {
                AnalyticsManager.getInstance().trackScreen("Post Story", getScreenCategory());
                // Posting requires a logged-in user; the callback runs once login info is
                // available.
                hostActivity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                    @Override
                    public void onUserInfo(UserInfo userInfo) {
                        // The active state is checked again inside the callback, so the
                        // competition is handed to the application and the dialog shown only while
                        // it is still active.
                        if (competition.getActive() == 1) {
                            MainApplication.getInstance().setCompetition(competition);
                            hostActivity.showUpgradeDialog();
                        }
                    }
                }, Constants.LoginIntentType.COMPETITION_PARTICIPATE);

                break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebinding the sticky row on start is skipped until the adapter exists and a response has
        // set items.
        if (adapter != null && items != null) {
            adapter.notifyItemChanged(stickyPosition);
        }
    }

    /**
     * Holds the views of the header layout, which are looked up once for each created header.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        ImageView postImage;
        ImageView userImage;
        TextView descTitle;
        TextView endDate;
        TextView description;
        TextView postStoryButton;
        TextView entriesText;
        FrameLayout frameLayout;
        ProgressBar loadingBar;
        TextView titleText;
        View dummyView;

        public HeaderViewHolder(View view) {
            super(view);

            postImage = (ImageView) view.findViewById(R.id.imgPost);
            userImage = (ImageView) view.findViewById(R.id.imgUser);
            descTitle = (TextView) view.findViewById(R.id.tvDescTitle);
            endDate = (TextView) view.findViewById(R.id.tvEndDate);
            description = (TextView) view.findViewById(R.id.tvDesc);
            postStoryButton = (TextView) view.findViewById(R.id.tvPostStory);
            entriesText = (TextView) view.findViewById(R.id.tvEntries);
            frameLayout = (FrameLayout) view.findViewById(R.id.llFrameLayout);
            loadingBar = (ProgressBar) view.findViewById(R.id.progressBar);
            titleText = (TextView) view.findViewById(R.id.tvTitle);
            dummyView = view.findViewById(R.id.dummyView);

        }
    }

    @Override
    public void refreshItem(int position) {
        if(adapter!=null) {
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    protected int getHeaderCount() {
        return headerCount;
    }

    @Override
    public void stopPlayback() {
        viewFactory.stopPlayback();
    }

    @Override
    public boolean isCompetitionMode() {
        return true;
    }

    @Override
    public boolean isBackEnabled() {
        // The back action is enabled only for a loaded competition whose active value is 0.
        return competition != null && competition.getActive() == 0;
    }

    @Override
    public String getScreenCategory() {
        // The competition title is part of the analytics screen name, so each competition is
        // tracked on its own.
        return "CompetitionDetailScreen - " + competition.getTitle();
    }
}
