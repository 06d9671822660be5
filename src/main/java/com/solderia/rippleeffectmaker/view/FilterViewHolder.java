/*
 * Holds the thumbnail image and title views of one filter list item, looked up once at creation so
 * binding code can reach them directly; the title gets the regular custom font.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class FilterViewHolder extends RecyclerView.ViewHolder {
    /**
     * FilterPickerView.generateThumbnail writes each rendered thumbnail into this view.
     */
    public ImageView imageView;

    public TextView titleView;

    public FilterViewHolder(final Context context, final View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imgFilter);
        titleView = (TextView) itemView.findViewById(R.id.titleFilter);
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{titleView});

    }
}
