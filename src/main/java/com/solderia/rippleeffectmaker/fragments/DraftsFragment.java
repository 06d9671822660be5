/*
 * Shows the saved draft posts in a vertical list, or an empty-state message when there are none,
 * with an optional back-button toolbar. The draft list is loaded once when the view is created and
 * kept in the posts field. The fragment serves as the data callback for the generic item adapter:
 * it supplies the count and view type, and hands view holder creation and binding to the draft
 * list helper. Selecting a row removes it from that list and refreshes the rows after it.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.actionbar.ActionBarGenericBack;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.analytics.AnalyticsManager;
import com.solderia.rippleeffectmaker.dbhelper.StoryzHelper;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.CenteredItemScrollListener;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.view.lists.DraftListAdapter;

import java.util.ArrayList;

public class DraftsFragment extends ToolbarFragment implements Callbacks.AdapterCallback, Callbacks.SelectionCallback {

    private RecyclerView recyclerView;
    private TextView emptyView;

    private ItemAdapter postAdapter;
    private DraftListAdapter postViewHelper;
    private ArrayList<Post> posts;
    private int lastScrollPosition;

    private boolean showToolbar =false;
    private Toolbar toolbar;
    private ActionBarGenericBack titleBarView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_draft, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        emptyView = (TextView) rootView.findViewById(R.id.tvEmptyContent);
        postViewHelper = new  DraftListAdapter
                (hostActivity, this, this);
        posts = StoryzHelper.getInstance().getPosts(StoryzHelper.UploadType.draft);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The toolbar is shown only when the "param" argument is true; with no arguments, or the
        // key absent, it stays hidden.
        if(getArguments() != null) {
            showToolbar = getArguments().getBoolean("param" , false);
        }
        if(showToolbar){
            toolbar.setVisibility(View.VISIBLE);
            titleBarView = new ActionBarGenericBack(hostActivity,hostActivity.getResources().getString(R.string.my_drafts), this);
            toolbar.setContentInsetsAbsolute(0, 0);
            toolbar.addView(titleBarView);

        }
        // On a null or empty list the adapter is never created, so postAdapter stays null;
        // onSelect checks for this.
        if (posts == null || posts.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(hostActivity);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setLayoutManager(mLayoutManager);
            postAdapter = new ItemAdapter();
            // The item count is read once here, and this fragment is registered as the adapter's
            // callback for binding and creating rows.
            postAdapter.setItems(clearLoggedInViews(), this);
            //noinspection ConstantConditions
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            recyclerView.addOnScrollListener(new CenteredItemScrollListener(new CenteredItemScrollListener.OnCenterChangeListener() {
                @Override
                public boolean isSelectable(int position) {
                    return shouldLoadMore(position);
                }

                @Override
                public void onCenterChanged(int position) {
                    // A reported position of -1 switches the draft helper into selection mode.
                    lastScrollPosition = position;
                    if (lastScrollPosition == -1) {
                        postViewHelper.setSelectionMode(true);
                    }
                }
            }));
            recyclerView.setAdapter(postAdapter);
        }
        AnalyticsManager.getInstance().trackScreenView(hostActivity, "DraftScreen");
        return rootView;
    }

    private boolean shouldLoadMore(int position) {
        return false;
    }
    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        // This indexes posts directly, which is only reached when the list was non-empty at setup
        // and the adapter exists.
        postViewHelper.bindDraft(holder, posts.get
                (position), position);
    }

    // Number of draft posts shown in the list
    public int clearLoggedInViews() {
        return posts != null ? posts.size() : 0;
    }

    @Override
    public int getItemType(int position) {
        // Every row uses type 0, so the helper always receives that value in createViewHolder.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return postViewHelper.createViewHolder(parent, viewType);
    }

    @Override
    public void onSelect(int position) {
        // The size check ignores positions that are stale after earlier removals.
        if (postAdapter != null && posts != null && (posts.size() > position)) {
            posts.remove(position);
            postAdapter.notifyItemRemoved(position);
            // Rows after the removed one shift up and must rebind with their new index. For
            // example, with 5 drafts and position 1 removed, 4 remain and rows 1 to 4 are
            // refreshed.
            postAdapter.notifyRangeChanged(position, posts.size());
        }
        // Removing the last draft switches back to the empty view, as in onCreateView.
        if (posts == null || posts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
}
