/*
 * Shows the animation filters as a horizontal strip of thumbnails and lets the user pick one or
 * tune the picked one with sliders. The shared SimpleItemAdapter is given only the item count, and
 * it calls back into createViewHolder and bindViewHolder here, so the filters list and
 * selectedPosition decide how every row looks. Tapping a different item reports it through the
 * FilterCallback. Tapping the item already selected opens a slider panel in the host fragment's
 * alternate toolbar, and slider values leave through the range listeners. createView registers the
 * panel on the event bus, and unregisterBus removes that registration; setListener must be called
 * before any tap.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnimFilterPanel implements View.OnClickListener, com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback {
    private View panelView;
    private StoryzRangeSeekbar.RangeChangeListener rangeListener;
    private StoryzRangeSeekbar.RangeChangeListener secondRangeListener;
    /**
     * Value given to the first slider, stored by setProgress as one below the caller's value and
     * truncated to int when the slider is built.
     */
    private float progressValue;
    /**
     * Value given to the second slider, which only the shake layout has; it is passed on as a
     * float.
     */
    private float secondProgressValue;

    /**
     * Type position of the highlighted filter, compared with getType().getPosition(); 0 marks the
     * entry that opens no slider panel.
     */
    private int selectedPosition = 0;
    private com.solderia.rippleeffectmaker.filter.Callbacks.FilterCallback filterListener;

    private ArrayList<Filters.Filter> filters;
    private SimpleItemAdapter adapter;

    private AppBaseActivity activity;

    private MiniFilterPanel.EditorHost host;
    private RecyclerView filterRecycler;


    /**
     * The context must be an AppBaseActivity, or the cast throws ClassCastException. The filter
     * list is built once here and reused by every bind and tap.
     */
    public AnimFilterPanel(Context activity, MiniFilterPanel.EditorHost host) {
        this.activity = (AppBaseActivity) activity;
        this.host = host;
        filters = FilterCreater.createAnimationFilters(this.activity).getFilters();
    }

    /**
     * selected becomes the highlighted type position. The returned container holds one
     * RecyclerView, whose adapter gets only the item count and this object as its callback.
     */
    public View createView(int selected) {
        this.selectedPosition = selected;
        LinearLayout llContainer = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llContainer.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        llContainer.setLayoutParams(layoutParams);
        llContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));

        filterRecycler = new RecyclerView(activity);
        int pad = AppUtils.dpToPx(activity, 1);
        filterRecycler.setPadding(pad, pad, pad, pad);
        filterRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        filterRecycler.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));
        adapter = new SimpleItemAdapter();
        adapter.setItems(filters.size(), this);
        filterRecycler.setAdapter(adapter);
        llContainer.addView(filterRecycler);
        // The current layer's value, truncated to int, picks the row to scroll into view; for
        // example, 3.0 brings item 3 on screen.
        filterRecycler.scrollToPosition((int) host.getCurrentLayer().getValue());
        // Each createView call adds a registration here, with purchaseFinished as the subscriber
        // method, and unregisterBus removes it.
        EventBusHelper.getInstance().register(this);
        return llContainer;
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        FilterViewHolder thumbViewHolder = (FilterViewHolder) holder;
        Filters.Filter filter = filters.get(position);
        // getIndex() is used directly as a drawable resource id.
        thumbViewHolder.thumbnail.setImageResource(filter.getIndex());

        thumbViewHolder.titleView.setText(filter.getName());
        // The selected item always gets the overlay, but it gets the slider hint icon only when it
        // is not position 0. This matches onClick, which opens no panel for position 0.
        if (selectedPosition == filter.getType().getPosition()) {
            if (selectedPosition != 0) {
                thumbViewHolder.sliderIcon.setVisibility(View.VISIBLE);
            } else {
                thumbViewHolder.sliderIcon.setVisibility(View.GONE);
            }
            thumbViewHolder.alphaOverlay.setVisibility(View.VISIBLE);
        } else {
            thumbViewHolder.sliderIcon.setVisibility(View.GONE);
            thumbViewHolder.alphaOverlay.setVisibility(View.INVISIBLE);
        }
        // The pro badge follows isLocked, which is checked again whenever a purchase event rebinds
        // the rows.
        if (isLocked(filter)) {
            thumbViewHolder.proBadge.setVisibility(View.VISIBLE);
        } else {
            thumbViewHolder.proBadge.setVisibility(View.GONE);
        }
        // The tag holds the type position, and onClick uses it as an index into filters, so the
        // list order must match the type positions.
        thumbViewHolder.itemView.setTag(filter.getType().getPosition());
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        int resId = R.layout.view_anim_listing;
        View view = LayoutInflater.from(activity).inflate(resId, parent, false);
        // Every row view sends its taps to onClick below.
        view.setOnClickListener(this);
        return new FilterViewHolder(view);
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    public void setRangeListener(StoryzRangeSeekbar.RangeChangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    public void setSecondRangeListener(StoryzRangeSeekbar.RangeChangeListener rangeListener) {
        this.secondRangeListener = rangeListener;
    }

    @Override
    public void onClick(View view) {
        Integer pos = (int) view.getTag();
        Filters.Filter filter = filters.get(pos);
        // There are three cases: a new item, the selected item when it is not 0, and the selected
        // item 0, which does nothing.
        if (pos != selectedPosition) {
            // A locked item is still reported to the listener, but selectedPosition stays as it
            // was. When the purchase sheet is dismissed, showPurchaseDialog reports the old
            // selection again and rebinds the rows.
            if (isLocked(filter)) {
                showPurchaseDialog(filter);
                hidePanel();
                filterListener.onFilter(filters.get(pos));
                return;
            }
            hidePanel();
            selectedPosition = pos;
            filterListener.onFilter(filters.get(pos));
            // Rebinding every row moves the overlay and the slider icon from the old item to the
            // new one.
            adapter.notifyDataSetChanged();
        } else if (selectedPosition != 0) {
            // 16 dp thumb size, shared by every slider built below.
            int habitSize = AppUtils.dpToPx(activity, 16);
            // The shake animation takes two values, so it gets a two-slider layout wired to both
            // range listeners; every other filter gets a single slider.
            if (filter.getType() == FilterCreater.FilterType.ANIM_SHAKE) {
                panelView = LayoutInflater.from(activity).inflate(R.layout.layout_two_seekbar_animation, null);
                StoryzRangeSeekbar seekBar1 = (StoryzRangeSeekbar) panelView.findViewById(R.id.normalSlider1);
                seekBar1.setProgressColor(activity.getResources().getColor(R.color.lightx_blue_dark));
                seekBar1.getLeftSeekBar().setThumbSize(habitSize);
                seekBar1.getLeftSeekBar().setNormalThumbResource(R.drawable.thumb_circle);
                seekBar1.setValue((int) progressValue);
                seekBar1.setOnRangeChangedListener(rangeListener);

                TextView title1 = (TextView) panelView.findViewById(R.id.sliderTitle1);
                TextView title2 = (TextView) panelView.findViewById(R.id.sliderTitle2);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{title1, title2});

                panelView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePanel();
                    }
                });
                // The alternate toolbar holds one panel at a time, so its old content is removed
                // before the new panel is added.
                host.getFragment().getAltToolbar().removeAllViews();
                host.getFragment().getAltToolbar().addView(panelView);

                StoryzRangeSeekbar seekBar2 = (StoryzRangeSeekbar) panelView.findViewById(R.id.normalSlider2);
                seekBar2.setProgressColor(activity.getResources().getColor(R.color.lightx_blue_dark));
                seekBar2.getLeftSeekBar().setThumbSize(habitSize);
                seekBar2.getLeftSeekBar().setNormalThumbResource(R.drawable.thumb_circle);
                seekBar2.setValue(secondProgressValue);
                seekBar2.setVisibility(View.VISIBLE);
                seekBar2.setOnRangeChangedListener(secondRangeListener);
            } else {
                panelView = LayoutInflater.from(activity).inflate(R.layout.layout_seekbar, null);
                StoryzRangeSeekbar seekBar1 = (StoryzRangeSeekbar) panelView.findViewById(R.id.normalSlider1);
                seekBar1.setProgressColor(activity.getResources().getColor(R.color.lightx_blue_dark));
                seekBar1.getLeftSeekBar().setThumbSize(habitSize);
                seekBar1.getLeftSeekBar().setNormalThumbResource(R.drawable.thumb_circle);
                seekBar1.setValue((int) progressValue);
                seekBar1.setOnRangeChangedListener(rangeListener);

                TextView title1 = (TextView) panelView.findViewById(R.id.sliderTitle1);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{title1});

                panelView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hidePanel();
                    }
                });
                host.getFragment().getAltToolbar().removeAllViews();
                host.getFragment().getAltToolbar().addView(panelView);
            }
            // The toolbar panel is animated in only after the new view has been attached.
            PanelAnimator.showToolbarPanel(host.getFragment());

        }
    }

    public void hidePanel() {
        PanelAnimator.hideToolbarPanel(host.getFragment());
    }

    public void setSecondProgress(float userValue) {
        this.secondProgressValue = userValue;
    }

    public void setProgress(int userValue) {
        // Stores one below the given value and never less than 0; for example, 5 gives 4, and 0 or
        // -2 give 0.
        progressValue = userValue > 0 ? userValue - 1 : 0;
    }


    public void unregisterBus() {
        // Counterpart of the registration in createView.
        EventBusHelper.getInstance().unregister(this);
    }

    public void setListener(com.solderia.rippleeffectmaker.filter.Callbacks.FilterCallback callback) {
        // onClick and the dismiss handler call this listener without a null check, so it must be
        // set first.
        this.filterListener = callback;
    }

    /**
     * Declared non-static so that the constructor can reach the outer activity when applying
     * fonts.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView titleView;
        private TextView proBadge;
        private View alphaOverlay;
        private ImageView sliderIcon;

        public FilterViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imgFilter);
            titleView = (TextView) itemView.findViewById(R.id.titleFilter);
            proBadge = (TextView) itemView.findViewById(R.id.textPro);
            alphaOverlay = itemView.findViewById(R.id.alphaView);
            sliderIcon = (ImageView) itemView.findViewById(R.id.imgSlider);

            // The font is applied only when the row layout has a title view.
            if (titleView != null) {
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{titleView, proBadge});
            }

        }
    }

    private void showPurchaseDialog(Filters.Filter filter) {
        // The dismiss handler runs whichever way the sheet closes. It hands the listener the
        // filter still at selectedPosition, which undoes the preview of a locked item.
        new ProPageBottomSheet(activity).showProPageSheet(activity, filter, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                filterListener.onFilter(filters.get(selectedPosition));
                adapter.notifyDataSetChanged();
            }
        });
    }

    private boolean isLocked(Filters.Filter filter) {
        // A filter counts as locked when its isSelected flag is set and LoginManager reports that
        // the user is not premium. Premium users therefore see no badge and no purchase sheet.
        return filter.isSelected() && !LoginManager.getInstance().isPremium();
    }

    /**
     * Runs on the main thread because it touches the adapter. Any Holders.Sentinel event rebinds
     * the rows so the badges match the current premium state, and the null check covers an event
     * that arrives before createView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void purchaseFinished(Holders.Sentinel event) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
