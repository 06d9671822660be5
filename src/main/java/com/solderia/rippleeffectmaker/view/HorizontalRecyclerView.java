/*
 * A RecyclerView that lays its items out in one horizontal row and supplies its own adapter, whose
 * item count and binding logic are set from outside. Callers obtain the adapter with getAdapter
 * and attach it themselves, then call setAdapterData or setCount. Both of those leave the adapter
 * alone until getAdapter has created it. Binding is handed to an ItemBinder callback, while view
 * creation depends on the viewType field stored by setAdapterData.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.view.svg.SVGImageView;

public class HorizontalRecyclerView extends RecyclerView{

    private Context context;
    private int viewType;
    private RecyclerView.LayoutManager layoutManager;
    private ItemAdapter adapter;

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initLayout(context);
    }

    private void initLayout(Context context) {
        // Horizontal and not reversed, so position 0 sits at the start edge.
        layoutManager = new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setItemPrefetchEnabled(false);
        this.context = context;
        setLayoutManager(layoutManager);
    }

    /**
     * Lazily creates a single adapter, and later calls return that same instance whatever context
     * or type they pass; the constructor stores neither argument. Creating it does not attach it
     * to this view.
     */
    public ItemAdapter getAdapter(Context context,int type) {
        if(adapter == null) {
            adapter = new ItemAdapter(context,type);
        }
        return adapter;
    }

    /**
     * Stores the type that onCreateViewHolder reads later, then swaps the binder and refreshes the
     * count.
     */
    public void setAdapterData(int dataType,int count,ItemBinder binder){
        viewType = dataType;
        if(adapter!=null) {
            adapter.setBinder(binder);
        }
        setCount(count);
    }

    public void setCount(int count){
        if(adapter!=null) {
            adapter.setItemCount(count);
            // A full refresh: every visible item is rebound after the count changes.
            adapter.notifyDataSetChanged();
        }
    }

    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ItemBinder binder;
        private final int viewTypeDefault = 0;
        private int itemCount = 0;

        public void setBinder(ItemBinder binder){
            this.binder = binder;
        }

        public ItemAdapter(Context context, int type){
            this.itemCount = 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Views are built only when the type stored by setAdapterData is 8. Each item is then
            // an SVGImageView cropped to fill, with the ripple drawable as its background. The
            // context used is the outer view's field, since the adapter keeps none.
            if(HorizontalRecyclerView.this.viewType == 8){
                SVGImageView itemView = new SVGImageView(HorizontalRecyclerView.this.context);
                itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                itemView.setBackground(context.getResources().getDrawable(R.drawable.drawable_touch_ripple));
                return new ItemViewHolder(itemView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Without a binder, items stay as created and are never bound.
            if(binder == null){
                return;
            }
            // getItemViewType always returns 0, so the binder always receives 0 as its first
            // argument.
            binder.bindView(holder.getItemViewType(),position,holder);
        }

        @Override
        public int getItemCount() {
            return itemCount;
        }

        public void setItemCount(int itemCount){
            this.itemCount = itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            return this.viewTypeDefault;
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemBinder{
        View bindView(int dataType, int position, RecyclerView.ViewHolder holder);
    }
}
