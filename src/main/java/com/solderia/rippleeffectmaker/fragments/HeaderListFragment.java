package com.solderia.rippleeffectmaker.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.util.FontUtils;

/**
 * Shared parts of the list screens that start with a text header row (view_textview_15).
 */
public class HeaderListFragment {

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.textView);
            FontUtils.applyFontRecursively(headerText.getContext(), FontUtils.Fonts.CUSTOM_FONT_REGULAR, headerText);
        }
    }
}
