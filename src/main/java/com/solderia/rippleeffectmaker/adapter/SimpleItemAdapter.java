/*
 * A RecyclerView adapter that holds only an item count and passes view creation, binding and view
 * types to the AdapterCallback given to setItems, like ItemAdapter but without its count and range
 * helpers. setCountAndRefresh changes the count and redraws every row.
 */
package com.solderia.rippleeffectmaker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class SimpleItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback delegate;
    private int itemCount;
    private com.solderia.rippleeffectmaker.filter.Callbacks.ProgressCallback endListener;

    /**
     * Must be called before the RecyclerView asks for views, since the delegate is used without a
     * null check; it does not notify observers, so pair it with setCountAndRefresh or
     * notifyDataSetChanged.
     */
    public void setItems(int i, com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback adapterCallback) {
        this.itemCount = i;
        this.delegate = adapterCallback;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        private View view;

        public SimpleViewHolder(View view2) {
            super(view2);
            this.view = view2;
        }
    }

    public int getCount() {
        return this.itemCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.delegate.createViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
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

    public void setCountAndRefresh(int i) {
        this.itemCount = i;
        notifyDataSetChanged();
    }
}
