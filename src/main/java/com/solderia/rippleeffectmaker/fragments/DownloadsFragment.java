/*
 * Shows the user's downloaded stickers in a swipe-refresh list, or a single login-card header row
 * when the list is empty, unusable or failed to load. onCreateView inflates once, reuses that
 * view, then asks FollowManager for the sticker list. onResponse and onErrorResponse set
 * headerCount and items, which the row methods below read to pick sticker, header or ad rows. For
 * non-premium users the sticker SKUs go to PurchaseManager, and its completion redraws all rows.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.view.LoginCardAdapter;
import com.solderia.rippleeffectmaker.view.StickerAdapter;
import com.solderia.rippleeffectmaker.view.lists.NativeAdAdapter;
import com.solderia.rippleeffectmaker.view.stickers.StickerList;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;
import com.obbenor.recyclerview.SwipeRefreshRecyclerView;

import java.util.ArrayList;

public class DownloadsFragment extends BaseFeedFragment implements View.OnClickListener {

    /**
     * Number of leading header rows: 0 while stickers are shown, 1 when the login card stands in
     * for an empty list.
     */
    private int headerCount = 0;
    /**
     * View type of the header row; 0 keeps it apart from the sticker type 8 and the ad types from
     * 9 up.
     */
    private int headerViewType = 0;
    private View fragmentView;
    private StickerAdapter stickersAdapter;
    private NativeAdAdapter itemAdapter;
    private LoginCardAdapter headerAdapter;

    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            // Inflate the layout for this fragment
            fragmentView = this.inflater.inflate(R.layout.fragment_product_store,
                    container, false);

            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progressBar);
            recyclerView = (SwipeRefreshRecyclerView) fragmentView.findViewById(R.id.recyclerView);
            if (fragmentView.findViewById(R.id.bottomView) != null)
                fragmentView.findViewById(R.id.bottomView).setVisibility(View.GONE);

            stickersAdapter = new StickerAdapter(hostActivity, this);
            itemAdapter = new NativeAdAdapter(hostActivity, this);
            headerAdapter = new LoginCardAdapter(hostActivity);

        } else {
            // Do not inflate the layout again.
            // The returned View of onCreateView will be added into the fragment.
            // However it is not allowed to be added twice even if the parent is same.
            // So we must remove fragmentView if the parent is not null.
            if (fragmentView.getParent() != null) {
                ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
            }
        }

        // Runs on every onCreateView, including reuse of the kept view, so the list is reloaded
        // each time the view is attached.
        requestLoad();
        progressBar.setVisibility(View.VISIBLE);
        loadStickers();
        return fragmentView;

    }

    private void loadStickers() {
        FollowManager.getInstance().loadStickerList(this, this);
    }

    @Override
    public void onResponse(Object response) {
        // Any answer ends the pull-to-refresh spinner and the first-load progress bar before the
        // list is judged.
        recyclerView.stopRefreshing();
        progressBar.setVisibility(View.GONE);
        if (response != null && response instanceof StickerList) {
            StickerList list = (StickerList) response;
            if (list.getItems() != null && list.getItems().size() > 0) {
                items = list.getItems();

                // a null entry means the downloaded list is not usable
                boolean checkAllFree = false;
                // One null entry is enough to reject the whole list: the stored stickers are
                // cleared and control falls through to the single-header state below.
                for (Object b : items) {
                    if (b == null) {
                        checkAllFree = true;
                        break;
                    }
                }

                if (checkAllFree) {
                    FollowManager.getInstance().clearStickers();
                    items = null;
                } else {
                    // Good list: no header row, SKUs sent for price lookup, and the adapter count
                    // reset to the sticker total.
                    headerCount = 0;
                    checkPayment();
                    adapter.setCountAndRefresh(getItemCount());
                    return;
                }

            }
        }

        // Reached for a non-StickerList, empty or rejected answer; one header row makes the login
        // card the only visible row.
        headerCount = 1;
        adapter.setCountAndRefresh(getItemCount());
    }

    private void requestLoad() {
        initRecycler(false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        recyclerView.stopRefreshing();
        progressBar.setVisibility(View.GONE);
        // A failed refresh keeps an already shown list; only an empty screen switches to the
        // header row.
        if (items == null || items.size() == 0) {
            headerCount = 1;
            adapter.setCountAndRefresh(getItemCount());
        }
    }

    @Override
    public void onRefresh() {
        recyclerView.setRefreshing(true);
        // Resets the base class's paging flag before reloading.
        hasNextPage = true;
        loadStickers();

    }

    @Override
    public void onClick(View v) {
        int vID = v.getId();
        switch (vID) {
            case R.id.btnBack:
                super.goBack();
                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Type 8 is checked first, then the header type; every other type, the per-position ad
        // types from 9 up, gets an ad holder.
        if (viewType == 8) {
            return stickersAdapter.createViewHolder(parent, viewType);
        }
        else if (viewType == headerViewType) {
            return headerAdapter.createViewHolder(parent, 0);
        }
        return new NativeAdAdapter.AdViewHolder(inflater.inflate(R.layout.layout_ads, parent, false));
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {
        Base b = getItem(position);
        // Sticker rows are matched by their item, the header by its holder class, and the rest are
        // bound as ads.
        if (b instanceof Stickers) {
            stickersAdapter.bindStickerView(viewHolder, (Stickers) b, position);
        }
        else if (viewHolder instanceof LoginCardAdapter.LoginCardViewHolder){
            headerAdapter.onBindViewHolder(viewHolder);
        }
        else {
            itemAdapter.bindAd(viewHolder, b, position);
        }
    }

    @Override
    public int getItemType(int position) {
        if (position < headerCount)
            return headerViewType;

        Base s = getItem(position);
        if (s instanceof Stickers) {
            return 8;
        }
        // Each non-sticker row gets its own type, position plus 9; for example position 3 gives
        // 12, never clashing with 0 or 8.
        return position + 9;
    }

    @Override
    public void onTabSelected2(int position) {
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    @Override
    public void onPageSelected2(int position) {
        if (adapter != null) {
            // Drops the item at the given position; emptying the list swaps in the login-card
            // header instead of animating the last removal.
            items.remove(position);
            if (items.size() > 0)
                adapter.notifyItemRemoved(position);
            else {
                headerCount = 1;
                adapter.setCountAndRefresh(getItemCount());
            }
        }
    }

    @Override
    public void onPrepare() {
        // Redraws every row, e.g. once prices requested by checkPayment are available.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected int getHeaderCount() {
        return headerCount;
    }

    private void checkPayment() {
        if (!LoginManager.getInstance().isPremium()) {
            ArrayList<String> productIds = new ArrayList<>();

            // The cast relies on items being an ArrayList of Stickers; null entries were already
            // rejected in onResponse.
            ArrayList<Stickers> filters = (ArrayList<Stickers>) items;
            for (Stickers f:filters) {
                productIds.add(f.getSkuId());
            }

            // Premium users skip the lookup; no second product list is given, and the callback
            // redraws the rows when done.
            PurchaseManager.getInstance().fetchProducts(hostActivity, productIds, null, new PurchaseManager.Callback() {
                @Override
                public void onComplete() {
                    onPrepare();
                }
            });

        }

    }
}
