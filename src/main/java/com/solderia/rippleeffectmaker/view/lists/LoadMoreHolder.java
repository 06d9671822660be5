package com.solderia.rippleeffectmaker.view.lists;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The "loading more" footer row of paged lists (layout_load_more); it binds nothing.
 */
public class LoadMoreHolder extends RecyclerView.ViewHolder {
    public LoadMoreHolder(View view) {
        super(view);
    }
}
