/*
 * Builds a filter picker panel inside this tool view: one tab per filter, backed by either a
 * single seek bar layout or a two-way slider layout chosen at construction. A caller sets the
 * filter list, the preselected FilterType and a FilterCallback, then calls getPopulatedView. That
 * call fills the tabs, forwards each tab selection's Filter to the callback, and selects the
 * preselected tab after a short delay.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.colorpicker.TwoWaySlider;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.util.FilterCreater.FilterType;
import com.solderia.rippleeffectmaker.util.FontUtils;

public class BlendFilterView2 extends EditToolView {

    /**
     * Supplies the tabs. It must be set before getPopulatedView, because populateTabs iterates it
     * with no null check.
     */
    private Filters filterList;

    /**
     * Receives the Filter stored on each tab when the tab becomes selected, including the delayed
     * preselection, so it should be set before getPopulatedView.
     */
    private Callbacks.FilterCallback filterClickListener;

    /**
     * Compared by identity against each filter's type to pick the tab that is selected first.
     */
    private FilterType selectedFilterType;

    private View panelView;

    private TabLayout tabLayout;

    private int selectedTabIndex = 0;

    private boolean twoWayMode = false;

    private Context context;

    public TwoWaySlider twoWaySlider;

    public void setOnFilterClickListener(Callbacks.FilterCallback filterClickListener) {
        this.filterClickListener = filterClickListener;
    }

    /**
     * Inflates the chosen layout with this view as root, so the panel is attached here.
     * twoWaySlider is only assigned in two-way mode and stays null otherwise. Both layouts are
     * expected to contain the sliding_tabs view.
     */
    public BlendFilterView2(Context context, ToolbarFragment fragment, boolean twoWayMode) {
        super(context, fragment);
        this.twoWayMode = twoWayMode;
        this.context = context;
        if(this.twoWayMode) {
            panelView = LayoutInflater.from(this.context).inflate(R.layout.layout_motion_blend_twoslider, this);
            twoWaySlider = (TwoWaySlider) panelView.findViewById(R.id.twoWaySlider);
        } else {
            panelView = LayoutInflater.from(this.context).inflate(R.layout.layout_motion_blend, this);
        }
        tabLayout = (TabLayout) panelView.findViewById(R.id.sliding_tabs);
    }
    public void showResetButton(){
        panelView.findViewById(R.id.btnReset).setVisibility(View.VISIBLE);
    }
    /**
     * Looks up the seekBar id on every call and casts it without a check, so it is meant for the
     * single-slider layout.
     */
    public void setOnSeekbarChangedListener(SeekBar.OnSeekBarChangeListener listener) {
        ((SeekBar) panelView.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(listener);
    }
    /**
     * Does nothing outside two-way mode. Auto update is switched off before the listener is
     * attached, so progress goes through the listener.
     */
    public void setOnProgressUpdateListener(Callbacks.SliderCallback progressUpdateListener) {
        if(twoWaySlider != null) {
            twoWaySlider.setAutoUpdate(false);
            twoWaySlider.setOnProgressUpdateListener(progressUpdateListener);
        }
    }

    public TwoWaySlider getTwoWaySlider() {
        return twoWaySlider;
    }

    /**
     * The lookup guard makes this a no-op when the inflated layout has no view with the seekBar
     * id.
     */
    public void setSeekBarProgress(int progress) {
        if(panelView.findViewById(R.id.seekBar) != null) {
            ((SeekBar) panelView.findViewById(R.id.seekBar)).setProgress(progress);
        }
    }


    @Override
    public View getPopulatedView() {
        populateTabs();
        return panelView;
    }

    public void setFilterList(Filters filterList) {
        this.filterList = filterList;
    }

    /**
     * Appends one tab per filter, in list order, and records which index to preselect. Each call
     * appends another set of tabs and another listener.
     */
    private void populateTabs() {
        // Falls back to the first tab when no filter matches selectedFilterType.
        selectedTabIndex = 0;
        for (Filters.Filter filter : filterList.getFilters()) {

            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(filter);
            tabLayout.addTab(tab.setText(filter.getName()));

            if(filter.getType() == selectedFilterType) {
                // For a match, indexOf returns the first equal element in the list. The loop keeps
                // the last matching type.
                selectedTabIndex = filterList.getFilters().indexOf(filter);
            }
        }

        FontUtils.applyFontRecursively(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, tabLayout);

        // The listener is added after the tabs. TabLayout's automatic selection of the first added
        // tab is therefore never reported to the callback.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Filters.Filter filter = (Filters.Filter) tab.getTag();
                filterClickListener.onFilter(filter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //To pre-select the view after layout has been completed
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // For index 0 the first tab is usually already selected, so this fires
                // onTabReselected, which is empty, and the callback is not called. Any other index
                // reaches onTabSelected.
                tabLayout.getTabAt(selectedTabIndex).select();
            }
        }, 250);

    }

    /**
     * Only takes effect if called before getPopulatedView, since the type is read while the tabs
     * are built.
     */
    public void setSelectedFilter(FilterType filterType) {
        this.selectedFilterType = filterType;
    }

    public void onReady() {

    }
}
