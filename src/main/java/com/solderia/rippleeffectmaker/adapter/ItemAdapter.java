/*
 * Adapts a RecyclerView to a list whose contents live elsewhere: the adapter stores only an item
 * count and forwards view creation, binding and view types to an AdapterCallback. When a
 * ProgressCallback is set, binding the last position reports the count first, e.g. with 20 items,
 * binding position 19 calls onProgress(20).
 */
package com.solderia.rippleeffectmaker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback delegate;
    private int itemCount;
    private com.solderia.rippleeffectmaker.filter.Callbacks.ProgressCallback endListener;

    public void setEndListener(com.solderia.rippleeffectmaker.filter.Callbacks.ProgressCallback progressCallback) {
        this.endListener = progressCallback;
    }

    /**
     * Must run before the RecyclerView creates or binds any view, because the delegate is used
     * below without a null check; it does not notify observers.
     */
    public void setItems(int i, com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback adapterCallback) {
        this.itemCount = i;
        this.delegate = adapterCallback;
    }

    /**
     * Changes the count without notifying, so the caller must trigger a refresh before the list
     * reflects it.
     */
    public void setCount(int i) {
        this.itemCount = i;
    }

    public void notifyRangeChanged(int i, int i2) {
        this.itemCount = i2;
        super.notifyItemRangeChanged(i, i2);
    }

    /**
     * Updates the count and rebinds every visible row in one step.
     */
    public void setCountAndRefresh(int i) {
        this.itemCount = i;
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.itemCount;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public ItemViewHolder(View view2) {
            super(view2);
            this.view = view2;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.delegate.createViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Fires on every bind of the last position, so scrolling away and back reports again; the
        // report comes before that row is bound.
        if (this.endListener != null && i == getCount() - 1) {
            this.endListener.onProgress(getCount());
        }
        this.delegate.bindViewHolder(i, viewHolder);
    }

    @Override
    public int getItemCount() {
        return this.itemCount;
    }

    @Override
    public int getItemViewType(int i) {
        return this.delegate.getItemType(i);
    }
}
