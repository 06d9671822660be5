/*
 * Base class for scrolling post feeds that keeps one list, `items`, holding posts with feed ads
 * spliced in at positions recorded in `adIndices`. Subclasses load the first page and call
 * `initRecycler`. When the adapter's end callback reaches `onProgress`, a loader row is shown and
 * `onLoadMore` runs. `loadMoreListener` then appends the page, extends the ads and refreshes the
 * count. Sticky event-bus events for deleted, edited and follow-changed posts patch the list while
 * the fragment is started. A scroll listener tracks the centred row as `stickyPosition`, which
 * controls inline playback.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.CenteredItemScrollListener;
import com.solderia.rippleeffectmaker.models.AdsConfig;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.models.PostList;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.Holders;
import com.solderia.rippleeffectmaker.util.ValueHolders;
import com.solderia.rippleeffectmaker.view.lists.PostFeedAdapter;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Row positions passed in by the adapter include `getHeaderCount()` leading rows; `toDataIndex`
 * maps them back to `items` indexes.
 */
public abstract class BaseFeedFragment extends ToolbarFragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener,
        Response.Listener, Callbacks.AdapterCallback, Callbacks.ProgressCallback {

    protected ItemAdapter adapter;
    protected PostFeedAdapter viewFactory;
    /**
     * Mixed list of `Base` items: posts plus `AdsConfig.Ads` entries inserted by
     * `clearLoggedInViews` and `appendAds`; null until a subclass fills it.
     */
    protected ArrayList items;
    /**
     * Post-only positions where ads were placed, in insertion order; `appendAds` continues from
     * the last entry and `getPostCount` subtracts its size.
     */
    protected ArrayList<Integer> adIndices;
    protected SwipeRefreshRecyclerView recyclerView;
    protected boolean hasNextPage;
    /**
     * Either 0 or 1. It is added to `getItemCount`, so while a page is in flight the adapter shows
     * one extra row past the data.
     */
    protected int loading = 0;
    /**
     * `onProgress` asks for another page only when the post count is a whole multiple of this,
     * treating a short page as the end of the feed.
     */
    protected int pageSize = 20;

    /**
     * Adapter position of the centred row from the scroll listener; -1 means no row is centred,
     * and playback is then stopped.
     */
    protected int stickyPosition = 0;

    // Appends a loaded page of posts to the feed
    Response.Listener loadMoreListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // Clearing the flag first drops the loader row from `getItemCount` before the new
            // count is pushed.
            loading = 0;
            if (response instanceof PostList) {
                PostList list = (PostList) response;
                if (list.getItems() != null) {
                    cachePosts(list);
                    items.addAll(list.getItems());
                    appendAds();
                    // When a row may be playing, playback is stopped before the count refresh so
                    // the rebind does not hit a live player; otherwise the refresh happens at
                    // once.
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
                    return;
                }
            }
            // A response that is not a `PostList`, or has no items, still refreshes so the loader
            // row disappears.
            adapter.setCountAndRefresh(getItemCount());
        }
    };

    Response.ErrorListener loadMoreErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Resets the loader just as a success does, so a failed page can be requested again by
            // the next `onProgress`.
            loading = 0;
            adapter.setCountAndRefresh(getItemCount());
        }
    };

    // Inserts feed ads at the positions given by the ad configuration
    protected void clearLoggedInViews() {
        // Each call starts ad placement over, so the caller must hand in a freshly loaded `items`
        // list without ads.
        adIndices = new ArrayList<>();
        if (!LoginManager.getInstance().isAccountLocked())
            return;

        // The sticky `Spacer` event reaches `adRefreshEvent`, which loads the banner.
        EventBusHelper.getInstance().postSticky(new Holders.Spacer());
        // `pos` counts posts only; the insert index adds one for each ad already placed. For
        // example, with primary 3, secondary 8 and tertiary 5, ads land at list indexes 3 (1+...
        // is 0+3), 9 (1+8) and 15 (2+13).
        int pos = AdManager.getInstance().getPrimaryAdType();
        if (pos > -1) {
            AdsConfig.Ads ad = AdManager.getInstance().getPrimaryFeedAd();
            while (pos < items.size()) {
                int index = adIndices.size() + pos;
                if (index > items.size()) {
                    return;
                }
                items.add(index, ad);
                adIndices.add(pos);
                // The first ad is followed by a secondary slot taken as an absolute post position;
                // every later slot is the previous one plus the tertiary step.
                if (adIndices.size() == 1) {
                    pos = AdManager.getInstance().getSecondaryAdType();
                    ad = AdManager.getInstance().getSecondaryFeedAd();
                } else {
                    pos += AdManager.getInstance().getTertiaryAdType();
                    ad = AdManager.getInstance().getTertiaryFeedAd();
                }
            }
        }
    }

    protected void appendAds() {
        if (!LoginManager.getInstance().isAccountLocked())
            return;

        EventBusHelper.getInstance().postSticky(new Holders.Spacer());
        if (adIndices.isEmpty())
            return;
        AdsConfig.Ads ad;
        int ads = adIndices.size();
        // Resumes spacing from the last recorded post position. With `adIndices` [3, 8, 13] and
        // step 5 the next ad goes at post 18, list index 3+18=21, and so on while it fits in the
        // grown list.
        int pos = adIndices.get(ads - 1);
        if (pos > -1) {
            pos += AdManager.getInstance().getTertiaryAdType();
            ad = AdManager.getInstance().getTertiaryFeedAd();
            while (pos < items.size()) {
                int index = adIndices.size() + pos;
                if (index > items.size()) {
                    return;
                }
                items.add(index, ad);
                adIndices.add(pos);
                pos += AdManager.getInstance().getTertiaryAdType();
            }
        }
    }

    /**
     * Sticky delivery means a deletion posted while this fragment was stopped is still applied on
     * the next `onStart`; the event is removed afterwards so it is not delivered again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPostDeleted(ValueHolders.PostHolder postHolder) {
        if (this instanceof EventsFragment)
            return;

        Post post = postHolder.getPost();
        if (items != null && items.contains(post)) {
            // The index is read before removal so the removed adapter row, offset by the headers,
            // can be reported.
            int index = items.indexOf(post);
            items.remove(post);
            adapter.setCount(getItemCount());
            adapter.notifyItemRemoved(index + getHeaderCount());
            onDataChanged();
        }
        EventBusHelper.getInstance().removeStickyEvent(postHolder);
    }

    /**
     * Replaces the matching entry in place: `remove` drops the first equal item and the edited
     * instance is put back at the same index. A post not in the list is handed to the view factory
     * as the active post, and row 0 is rebound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPostEdited(ValueHolders.PostBox event) {
        if (this instanceof EventsFragment)
            return;

        Post post = event.getPost();
        if (items != null) {
            int index = indexOfPost(post);
            if (index >= 0) {
                items.remove(post);
                items.add(index, post);
                adapter.notifyItemChanged(index + getHeaderCount());
            } else {
                viewFactory.setActivePost(post);
                adapter.notifyItemChanged(0);
            }
        }

        EventBusHelper.getInstance().removeStickyEvent(event);
    }

    /**
     * Any follow change rebinds every row after playback stops; the event carries no post, so
     * nothing narrower is refreshed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onFollowStatusChanged(ValueHolders.TextHolder status) {
        if (this instanceof EventsFragment)
            return;

        if (items != null) {
            viewFactory.stopPlaybackThen(new Callbacks.EmptyCallback() {
                @Override
                public void onTap() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
        EventBusHelper.getInstance().removeStickyEvent(status);
    }

    protected int getHeaderCount() {
        return 0;
    }

    /**
     * Counts headers, data rows (ads included) and the loader row. For example, 20 items, no
     * header and a page loading give 21.
     */
    protected int getItemCount() {
        if (items == null) {
            return getHeaderCount();
        }
        return items.size() + getHeaderCount() + loading;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering on start is also when pending sticky events are delivered to the handlers
        // above.
        setEventBusRegistered(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setEventBusRegistered(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // `viewFactory` is only created in `initRecycler`, so it may be null if the view was torn
        // down before that ran.
        if (viewFactory != null)
            viewFactory.releaseAds();
    }

    public int indexOfPost(Post post) {
        return items.indexOf(post);
    }

    public void setEventBusRegistered(boolean registered) {
        if (registered) {
            EventBusHelper.getInstance().register(this);
        } else {
            EventBusHelper.getInstance().unregister(this);
        }
    }

    /**
     * Posts only: for example, 43 items with 3 recorded ads gives 40.
     */
    public int getPostCount() {
        if (adIndices == null) {
            return items.size();
        } else {
            return items.size() - adIndices.size();
        }
    }

    /**
     * Walks back past trailing ads and returns the creation date of the last `Post`, or 0 when the
     * list is null or holds no post.
     */
    public long getLastPostId() {
        if (items != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                Base item = (Base) items.get(i);
                if (item instanceof Post) {
                    long id = ((Post) item).getCreatedDate();
                    return id;
                }
            }
        }
        return 0;
    }

    /**
     * Like state is pushed to `FollowManager` only for lists not marked as cached; any exception
     * is printed and swallowed so a page still gets appended.
     */
    public void cachePosts(PostList ret) {
        try {
            if (ret == null)
                return;
            if (!ret.isCached()) {
                if (ret.getItems() != null) {
                    FollowManager.getInstance().updateLikes(ret.getItems());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDataChanged() {
    }

    public ViewGroup getAdContainer() {
        return loggedInContainer;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adRefreshEvent(Holders.Spacer spacer) {
        // Ad loads go to the container from `getAdContainer`, keyed by the concrete class name,
        // and only while `LoginManager` reports the account locked.
        if (isDetached())
            return;

        if (LoginManager.getInstance().isAccountLocked() && getAdContainer() != null)
            AdManager.getInstance().loadBanner(hostActivity, getAdContainer(), getClass().getName(), "home");
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        viewFactory.bindHolder(holder, getItem(position), position, isStickyPosition(position));
    }

    protected boolean isStickyPosition(int i) {
        return i == stickyPosition;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        return viewFactory.createPostHolder(parent, type);
    }

    /**
     * Returns null for positions outside the data, such as header rows or the trailing loader row.
     */
    protected Base getItem(int position) {
        int index = toDataIndex(position);
        if (index >= 0 && !(index >= items.size()))
            return (Base) items.get(index);
        return null;
    }

    protected int toDataIndex(int position) {
        return position - getHeaderCount();
    }

    /**
     * Posts with feature RIPPLE or MOTION map to types 0 and 1. Any other data row gets its own
     * type `i + 9`, so its holder is not reused at another position. Rows past the data, the
     * loader, get 7.
     */
    @Override
    public int getItemType(int i) {
        Base item = getItem(i);
        if (item instanceof Post) {
            String feature = ((Post) item).getFeature();
            if ("RIPPLE".equals(feature)) {
                return 0;
            } else if ("MOTION".equals(feature)) {
                return 1;
            }
        }
        if (toDataIndex(i) < items.size()) {
            return i + 9;
        } else {
            return 7;
        }
    }

    @Override
    public void onProgress(int int1) {
        // Stops when there is no first page, the last page was short (for example 37 posts with a
        // page size of 20), or a load is already running.
        if (items == null || items.size() == 0 || getPostCount() % pageSize != 0 || loading > 0)
            return;

        loading = 1;

        // The count change is posted to the view's queue instead of changing the adapter inside
        // the callback that reported reaching the end.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.setCountAndRefresh(getItemCount());
            }
        });
        onLoadMore();
    }

    protected void onLoadMore() {
    }

    /** Hooks for subclasses: rebind one row, stop inline playback, react to a changed row. */
    public void refreshItem(int position) {
    }

    public void stopPlayback() {
    }

    public void onItemChanged(int position) {
    }

    public int getStickyPosition() {
        return stickyPosition;
    }

    public void setupScrollListener() {
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        CenteredItemScrollListener mScrollListener = new CenteredItemScrollListener(new CenteredItemScrollListener.OnCenterChangeListener() {
            @Override
            public boolean isSelectable(int pos) {
                // Rows that are not posts are flagged, so the listener steers the centre to a post.
                return isNonPost(pos);
            }

            @Override
            public void onCenterChanged(int pos) {
                // This value feeds `isStickyPosition` on the next bind and decides in
                // `loadMoreListener` whether playback must stop first.
                stickyPosition = pos;
                if (stickyPosition == -1) {
                    viewFactory.stopPlayback();
                }
            }
        });
        recyclerView.addOnScrollListener(mScrollListener);

    }

    protected void initRecycler(boolean useLoader) {
        // The view factory must exist before the adapter, because binding and view creation go
        // through it.
        viewFactory = new PostFeedAdapter(hostActivity, this);

        adIndices = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnRefreshListener(this);

        adapter = new ItemAdapter();
        // Uses the current count, which is just the header count while `items` is still null.
        adapter.setItems(getItemCount(), this);
        // Without the end listener, `onProgress` is never triggered and the feed never pages.
        if (useLoader)
            adapter.setEndListener(this);
        recyclerView.setAdapter(adapter);
    }

    protected boolean isNonPost(int pos) {
        Base item = getItem(pos);
        return !(item instanceof Post);
    }
}
