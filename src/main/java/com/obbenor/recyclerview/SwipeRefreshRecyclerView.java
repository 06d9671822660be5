/*
 * Wraps a RecyclerView inside a SwipeRefreshLayout, both inflated from one layout into this
 * LinearLayout, and forwards adapter, layout manager, scroll listener and refresh calls to them.
 * Pull-to-refresh starts disabled and is switched on only by setOnRefreshListener. After that,
 * stopRefreshing or setRefreshing(false) end the spinner once the caller's reload finishes.
 * scrollToTop combines an instant jump with a smooth scroll so long lists reach the top quickly.
 */
package com.obbenor.recyclerview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obbenor.R;

public class SwipeRefreshRecyclerView extends LinearLayout {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private Context context;

    public SwipeRefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // With attachToRoot true, the layout's views become children of this view and inflate
        // returns this view itself, so the lookups below search this view's subtree.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_swipe_refresh_recycleview, this, true);
        recyclerView = rootView.findViewById(R.id.recycleView);
        refreshLayout = rootView.findViewById(R.id.swipeRefresh);

        // Refresh stays off until a listener is supplied, so a swipe does nothing before then.
        disableRefresh();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
       recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void stopRefreshing() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    private void disableRefresh() {
        refreshLayout.setOnRefreshListener(null);
        refreshLayout.setEnabled(false);
        setRefreshing(false);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // Enabling here is the only way the swipe gesture is turned back on after init disabled
        // it.
        refreshLayout.setEnabled(true);
        refreshLayout.setOnRefreshListener(listener);
    }

    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        // Sets a single listener in place of one set earlier this way, while listeners given to
        // addOnScrollListener keep running.
        recyclerView.setOnScrollListener(onScrollListener);
    }

    public void setRefreshing(boolean isRefreshing) {
        refreshLayout.setRefreshing(isRefreshing);
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        recyclerView.addOnScrollListener(onScrollListener);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() != null) {
                int itemCount = recyclerView.getAdapter().getItemCount();
                if (itemCount > 0) {
                    // The cast requires the layout manager to be a LinearLayoutManager or a
                    // subclass of it.
                    int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Jump close to the top first so the smooth scroll stays short
                    if (itemCount > 10 && lastVisibleItem > 10) {
                        recyclerView.scrollToPosition(4);
                    }
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public RecyclerView.ItemAnimator getItemAnimator() {
        return recyclerView.getItemAnimator();
    }
}
