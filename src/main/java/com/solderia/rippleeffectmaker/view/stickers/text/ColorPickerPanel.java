/*
 * Shows a horizontal strip of color swatches for the text editor and reports the picked color as
 * an ARGB int through an IndexCallback. createSwatchList builds the RecyclerView, and each bound
 * item is tagged with its position. onClick reads that tag back and either turns it into a color
 * with colorForIndex or, for the first item, opens the full picker built by buildOptionsView. The
 * full picker is placed in the activity's second slider toolbar and forwards every color from
 * SingleColorSelectionView to the same callback. A listener must be set through createPanel or
 * setColorListener before any swatch is clicked.
 */
package com.solderia.rippleeffectmaker.view.stickers.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.IndexCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.IntCallback;

public class ColorPickerPanel implements View.OnClickListener {
    /**
     * Number of hue swatches that follow the gray slots, so the list holds baseCount + grayCount =
     * 33 items.
     */
    private final int baseCount = 28;
    /**
     * Positions below this value are the icon and fixed gray/white/black slots, and hue swatches
     * start here.
     */
    private int grayCount = 5;
    /**
     * When true, position 0 shows the color icon and opens the full picker instead of applying a
     * color.
     */
    private boolean firstIsIcon = true;
    private TextActivity activity;
    private ViewGroup container;
    private IndexCallback colorListener;

    public ColorPickerPanel(Context context, ViewGroup container) {
        this.container = container;
        activity = (TextActivity) context;
    }

    public void setColorListener(IndexCallback colorListener) {
        this.colorListener = colorListener;
    }

    /**
     * Replaces any listener set earlier and builds a new swatch list on every call.
     */
    public View createPanel(IndexCallback listener) {
        this.colorListener = listener;
        return createSwatchList();
    }

    private View createSwatchList() {
        RecyclerView swatchList = new RecyclerView(activity);
        swatchList.setBackgroundColor(activity.getResources().getColor(R.color.app_default));
        swatchList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        SimpleItemAdapter adapter = new SimpleItemAdapter();
        adapter.setItems(baseCount + grayCount, new AdapterCallback() {
            @Override
            public void bindViewHolder(int pos, RecyclerView.ViewHolder viewHolder) {
                SwatchViewHolder holder = (SwatchViewHolder) viewHolder;
                // Only position 0 can satisfy this because positions are never negative.
                if (pos <= 0 && firstIsIcon) {
                    holder.imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_color));
                } else {
                    holder.imageView.setImageDrawable(new ColorDrawable(colorForIndex(pos)));
                }
                // Holders are recycled, so the tag is rewritten on every bind, which keeps onClick
                // reading the position currently shown.
                viewHolder.itemView.setTag(pos);
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
                View layout = LayoutInflater.from(activity).inflate(R.layout.view_color_scroller_item, parent, false);
                // One panel instance handles clicks for every item and tells them apart only by
                // the tag.
                layout.setOnClickListener(ColorPickerPanel.this);
                return new SwatchViewHolder(layout);
            }

            @Override
            public int getItemType(int position) {
                return 0;
            }
        });
        swatchList.setAdapter(adapter);
        return swatchList;
    }

    class SwatchViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;

        public SwatchViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imgFilter);
        }
    }

    /**
     * Maps a list position to a color: positions 5 to 32 step through hue in steps of about 360/28
     * degrees at full saturation and value, and positions 1 to 4 are fixed colors.
     */
    private int colorForIndex(int index) {
        if (index >= grayCount) {
            // For example, index 5 gives hue 0 (red), index 12 gives 7 * 12.857 = 90, and index 32
            // gives about 347.
            float[] hsv = new float[]{12.857142f * (index - grayCount), 1, 1};
            int color = Color.HSVToColor(hsv);
            return color;
        } else if (index == 1) {
            return ContextCompat.getColor(activity, R.color.darker_gray);
        } else if (index == 2) {
            return ContextCompat.getColor(activity, R.color.lighter_gray);
        } else if (index == 3) {
            return ContextCompat.getColor(activity, android.R.color.white);
        } else {
            // Reached for index 4 and also for index 0, which only matters when firstIsIcon is
            // false.
            return ContextCompat.getColor(activity, android.R.color.black);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        if (position <= 0 && firstIsIcon) {
            showOptions(colorListener);
        } else {
            int color = colorForIndex(position);
            // The callback gets the color value itself, not the position, so colorListener must
            // already be set.
            colorListener.onIndex(color);
        }
    }

    public static void show(View v) {
        if (v.getVisibility() != View.VISIBLE) PanelAnimator.showView(v);
    }

    public static void hide(final View v) {
        if (v.getVisibility() != View.GONE) PanelAnimator.hideView(v);
    }

    public void showOptions(final IndexCallback callback) {

        // The constructor casts the context to TextActivity, so the options view goes into the
        // second slider toolbar.
        if (activity instanceof TextActivity) {
            // Clearing first keeps at most one options view in the toolbar when the icon is tapped
            // repeatedly.
            activity.getSliderToolbar2().removeAllViews();
            activity.getSliderToolbar2().addView(buildOptionsView(callback));
            PanelAnimator.showView(activity.getSliderToolbar2());
        } else {
            container.removeAllViews();
            container.addView(buildOptionsView(callback));
            show(container);
        }
    }

    private View buildOptionsView(final IndexCallback callback) {
        // With a null root the inflated view gets no layout params from a parent until it is
        // added.
        View v = LayoutInflater.from(activity).inflate(R.layout.view_color_options, null);
        v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity instanceof TextActivity) {
                    // Cancel only animates the toolbar away and sends no color to the callback.
                    PanelAnimator.hideView(activity.getSliderToolbar2());
                } else {
                    hide(container);
                }
            }
        });
        SingleColorSelectionView singleColorSelectionView = (SingleColorSelectionView) v.findViewById(R.id.colorselectionView);
        singleColorSelectionView.setColorChangeListener(new IntCallback() {
            @Override
            public void onInt(int i) {
                // Colors arrive with the picker's brightness already applied, and each drag step
                // sends a new one.
                callback.onIndex(i);
            }
        });
        return v;
    }
}
