/*
 * A tool bar for the editor that turns a module string into a row of tool buttons, plus an
 * optional zoom button, and tracks which one is selected. The constructor reads the module from
 * the view's XML attributes, links to the hosting fragment's active editor, fills the tool list
 * and inflates the buttons, in that order. A tap on a tool or on zoom, or a call to setTouchMode,
 * sets selectedIndex and then runs updateSelection. That method tells the listener the new
 * TouchMode and marks the buttons. The module, zoom and background setters take effect only when
 * reload rebuilds the views.
 */
package com.solderia.rippleeffectmaker.view.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.LightxActivity;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.resources.attrs.ThemeAttrs;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.EditToolView;

import java.util.ArrayList;

public class UiControlTools extends LinearLayout {

    /**
     * Comes from inflating with this view as root and attachToRoot true, so it is this view
     * itself; every id lookup goes through it.
     */
    private View rootView = null;
    /**
     * Container the tool buttons are added to; each button's view id is its index in toolItems,
     * which is how the selection code finds it.
     */
    private LinearLayout parentPanel = null;
    private Context context;
    /**
     * Rebuilt from module by initToolItems; selectedIndex stores an index into this list when a
     * tool is chosen.
     */
    private ArrayList<ToolItem> toolItems;
    // -1 selects the zoom button, -2 (pan mode) selects nothing
    private int selectedIndex = -1;
    private View itemView;
    private OnTouchModeChangeListener modeListener;
    private LayoutInflater inflater;
    /**
     * Chooses the tool set. The constructor overwrites this default with the XML attribute value,
     * which is null if the attribute is missing.
     */
    private String module = "effect";
    private RippleEditFragment fragment;
    private boolean interactive = true;
    /**
     * Editor that the zoom button toggles. It stays null until bindFragment or setBaseView
     * supplies one, and while it is null the zoom button does nothing.
     */
    private EditToolView baseView = null;
    /**
     * Read only in buildViews, so changing it after construction needs reload to show or hide the
     * zoom button.
     */
    public boolean zoomEnabled = true;
    /**
     * -1 keeps the layout's own background; like zoomEnabled, a new colour applies only on the
     * next buildViews.
     */
    private int bgColor = -1;

    public UiControlTools(Context context) {
        this(context, null);
    }

    public UiControlTools(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UiControlTools(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Index 0 of the UiControlTools attribute set holds the module name; the array is recycled
        // once it has been read.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, ThemeAttrs.UiControlTools, 0, 0);
        module = typedArray.getString(0);
        typedArray.recycle();
        // The tool items must exist before buildViews loops over them. No listener is set yet, so
        // the closing updateSelection only clears the buttons' selected state.
        bindFragment();
        initToolItems();
        buildViews();
    }

    public void setBaseView(EditToolView view) {
        this.baseView = view;
    }

    /**
     * When hosted in a LightxActivity, takes the current fragment's active editor, replacing any
     * view given earlier to setBaseView. In any other context baseView is left as it is.
     */
    public void bindFragment() {
        if (context instanceof LightxActivity) {
            LightxActivity activity = (LightxActivity) context;
            fragment = (RippleEditFragment) activity.getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof RippleEditFragment) {
                    RippleEditFragment baseFragment = fragment;
                    baseView = baseFragment.getActiveEditor();
                }
            }
        }
    }

    /**
     * Builds the tool list for the current module, matching its name ignoring case; an unknown or
     * null module leaves the list empty, so only the zoom button shows. List order is button
     * order: "motion" gives series at index 0 and refine point at index 1.
     */
    private void initToolItems() {
        toolItems = new ArrayList<>();
        if ("effect".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_brush), R.drawable.selector_cutout_magic_brush, TouchMode.TOUCH_MAGIC_ERASE));
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_erase), R.drawable.selector_cutout_magic_erase, TouchMode.TOUCH_MAGIC_BRUSH));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_ERASE_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_SELECT_MODE));
        } else if ("brushonly".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_ERASE_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_SELECT_MODE));
        } else if ("smartselect".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_ERASE_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_SELECT_MODE));
        } else if ("creative".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_erase), R.drawable.selector_cutout_magic_erase, TouchMode.TOUCH_MAGIC_ERASE));
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_brush), R.drawable.selector_cutout_magic_brush, TouchMode.TOUCH_MAGIC_BRUSH));
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_ERASE_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_SELECT_MODE));
        } else if ("cutout".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.tool_smartselect), R.drawable.selector_cutout_smartselect, TouchMode.FG_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_smarterase), R.drawable.selector_cutout_smarterase, TouchMode.BG_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_brush), R.drawable.selector_cutout_magic_brush, TouchMode.TOUCH_MAGIC_BRUSH));
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_erase), R.drawable.selector_cutout_magic_erase, TouchMode.TOUCH_MAGIC_ERASE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_SELECT_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_ERASE_MODE));
        } else if ("eraser".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_erase), R.drawable.selector_cutout_magic_erase, TouchMode.TOUCH_MAGIC_ERASE));
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_brush), R.drawable.selector_cutout_magic_brush, TouchMode.TOUCH_MAGIC_BRUSH));
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_ERASE_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_SELECT_MODE));
        } else if ("backdrop".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_brush), R.drawable.selector_cutout_magic_brush, TouchMode.TOUCH_MAGIC_ERASE));
            toolItems.add(new ToolItem(context.getString(R.string.string_magic_erase), R.drawable.selector_cutout_magic_erase, TouchMode.TOUCH_MAGIC_BRUSH));
            toolItems.add(new ToolItem(context.getString(R.string.tool_brush), R.drawable.selector_cutout_select, TouchMode.MANUAL_ERASE_MODE));
            toolItems.add(new ToolItem(context.getString(R.string.tool_erase), R.drawable.selector_cutout_erase, TouchMode.MANUAL_SELECT_MODE));
        } else if ("motion".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_series), R.drawable.selector_ripple_motion_sequence, TouchMode.TOUCH_MOTION_SEQUENCE));
            toolItems.add(new ToolItem(context.getString(R.string.string_refine_point), R.drawable.selector_ripple_motion_point, TouchMode.TOUCH_MOTION_POINT));
        } else if ("stabilize".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_refine_point), R.drawable.selector_ripple_stabilize_point, TouchMode.TOUCH_STABILIZE_POINT));
            toolItems.add(new ToolItem(context.getString(R.string.string_series), R.drawable.selector_ripple_stabilize_sequence, TouchMode.TOUCH_STABILIZE_SEQUENCE));
        } else if ("rippletype".equalsIgnoreCase(module)) {
            toolItems.add(new ToolItem(context.getString(R.string.string_continuous), R.drawable.selector_continuous, TouchMode.CONTINUOUS));
            toolItems.add(new ToolItem(context.getString(R.string.string_bounce), R.drawable.selector_bounce, TouchMode.BOUNCE));
            toolItems.add(new ToolItem(context.getString(R.string.string_reverse), R.drawable.selector_reverse, TouchMode.REVERSE));
        }
    }

    public void setEnableZoomView(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    public void setBgColor(int color) {
        this.bgColor = color;
    }

    private void buildViews() {
        int width = 0;
        int layout = 0;
        LayoutParams toolParams = null;
        // More than three tools, such as the six of "cutout", go in the scrolling layout at their
        // natural width. Up to three, such as the two of "motion", split the width by equal
        // weight.
        if (toolItems.size() > 3) {
            width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layout = R.layout.view_horizontal_scroll;
            toolParams = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        } else {
            layout = R.layout.view_ui_control;
            toolParams = new LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            toolParams.weight = 1;
        }
        // Inflates into this view, which is why reload removes all children before calling
        // buildViews again.
        rootView = inflater.inflate(layout, this, true);
        if (bgColor != -1) {
            rootView.findViewById(R.id.llLayout).setBackgroundColor(bgColor);
        }
        parentPanel = rootView.findViewById(R.id.parentPanel);
        parentPanel.removeAllViews();
        if (zoomEnabled) {
            rootView.findViewById(R.id.btnZoom).setVisibility(VISIBLE);
            setZoomView(rootView.findViewById(R.id.btnZoom));
        } else {
            rootView.findViewById(R.id.btnZoom).setVisibility(GONE);
        }
        int cMargin = AppUtils.dpToPx(context, 12);
        int hMargin = AppUtils.dpToPx(context, 8);
        for (int i = 0; i < toolItems.size(); i++) {
            itemView = inflater.inflate(R.layout.view_item_adjustment_filter_pro, null, false);
            // One LayoutParams object is shared by every button, so a change made to it for one
            // button changes it for all.
            toolParams.setMargins(cMargin, hMargin, cMargin, hMargin);
            itemView.setLayoutParams(toolParams);
            TextView toolTitle = itemView.findViewById(R.id.toolTitle);
            ImageView toolImage = itemView.findViewById(R.id.toolImage);
            TextView proTag = itemView.findViewById(R.id.textPro);
            FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, toolTitle);
            FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, proTag);
            toolTitle.setText(toolItems.get(i).title);
            toolTitle.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_primary_text));
            toolImage.setImageDrawable(ContextCompat.getDrawable(context, toolItems.get(i).iconRes));
            proTag.setVisibility(GONE);
            // The id is the list index. The click handler reads it back into selectedIndex, and
            // updateSelection and clearSelection find each button by it.
            itemView.setId(i);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = v.getId();
                    updateSelection(true);

                }
            });
            parentPanel.addView(itemView);
        }
        // Re-applies the current selectedIndex to the new buttons and, if a listener is set,
        // reports it with isNormal false.
        updateSelection(false);
    }

    /**
     * Gives the zoom button its title, icon, fixed 85 dp width and, on newer platforms, a raised
     * elevation, then wires its click to the editor.
     */
    private void setZoomView(View view) {
        ToolItem toolItem = new ToolItem(context.getString(R.string.string_cutout_zoom), R.drawable.selector_zoom_pan, TouchMode.TOUCH_ZOOM);
        int width = AppUtils.dpToPx(context, 85);
        LayoutParams toolParams = new LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(toolParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setElevation(AppUtils.dpToPx(context, 24));
        }
        TextView toolTitle = view.findViewById(R.id.toolTitle);
        ImageView toolImage = view.findViewById(R.id.toolImage);
        toolTitle.setText(toolItem.title);
        toolTitle.setTextColor(ContextCompat.getColorStateList(context, R.color.selector_primary_text));
        toolImage.setImageDrawable(ContextCompat.getDrawable(context, toolItem.iconRes));
        FontUtils.applyFont(context, FontUtils.Fonts.CUSTOM_FONT_REGULAR, toolTitle);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no editor the tap does nothing. Zoom is toggled first, and the bar selects
                // zoom only when zoom is now on: TOUCH_ZOOM matches no tool, so setTouchMode maps
                // it to index -1. Turning zoom off from this button leaves the selection
                // unchanged.
                if (baseView != null) {
                    baseView.toggleZoom();
                    if (baseView.isZoom()) {
                        setTouchMode(TouchMode.TOUCH_ZOOM, baseView.isZoom());
                    }
                }
            }
        });
    }

    /**
     * Reports the mode for selectedIndex and then marks the buttons, passing isNormal through
     * unchanged. An index of -1 reports TOUCH_ZOOM and selects the zoom button, while 0 or more
     * first turns the editor's zoom off and then reports that tool's mode. -2 only deselects zoom.
     * Without a listener the zoom button's state is left alone, but the tool buttons are still
     * marked.
     */
    private void updateSelection(boolean isNormal) {
        if (modeListener != null) {
            if (selectedIndex > -2) {
                if (selectedIndex == -1) {
                    modeListener.onModeChanged((TouchMode.TOUCH_ZOOM), isNormal);
                    if (rootView != null && rootView.findViewById(R.id.btnZoom) != null) {
                        rootView.findViewById(R.id.btnZoom).setSelected(true);
                    }
                } else {
                    resetZoom();
                    modeListener.onModeChanged(toolItems.get(selectedIndex).mode, isNormal);
                    if (rootView != null && rootView.findViewById(R.id.btnZoom) != null) {
                        rootView.findViewById(R.id.btnZoom).setSelected(false);
                    }
                }
            } else {
                if (rootView != null && rootView.findViewById(R.id.btnZoom) != null) {
                    rootView.findViewById(R.id.btnZoom).setSelected(false);
                }
            }
        }
        // Selects at most the one button whose id equals selectedIndex; for -1 or -2 every tool
        // button ends up deselected.
        for (int i = 0; i < toolItems.size(); i++) {
            rootView.findViewById(i).setSelected(i == selectedIndex);
        }
    }

    public void resetZoom() {
        if (baseView != null) {
            baseView.setIsZoom(false);
        }
    }

    public void setSelectedTouchMode(TouchMode touchMode) {
        setTouchMode(touchMode, false);
    }

    /**
     * Maps a mode to a button. TOUCH_PAN gives -2, and a mode found in toolItems gives its first
     * index. Any other mode, TOUCH_ZOOM included, gives -1 and so selects zoom. For example, in
     * the "motion" module TOUCH_MOTION_POINT gives 1.
     */
    public void setTouchMode(TouchMode touchMode, boolean isNormal) {
        if (touchMode != TouchMode.TOUCH_PAN) {
            selectedIndex = -1;
            for (int i = 0; i < toolItems.size(); i++) {
                if (touchMode == toolItems.get(i).mode) {
                    selectedIndex = i;
                    break;
                }
            }
        } else {
            selectedIndex = -2;
        }
        updateSelection(isNormal);
    }

    /**
     * Only unmarks the buttons. selectedIndex and the listener are left alone, so a later
     * updateSelection or restoreZoomSelection brings the marks back.
     */
    public void clearSelection() {
        if (rootView != null && rootView.findViewById(R.id.btnZoom) != null) {
            rootView.findViewById(R.id.btnZoom).setSelected(false);
        }
        for (int i = 0; i < toolItems.size(); i++) {
            rootView.findViewById(i).setSelected(false);
        }
    }

    /**
     * Leaves zoom on screen only: it falls back from -1 to the first tool and marks that button,
     * without telling the listener or changing the editor's zoom. It does nothing when there is no
     * zoom button, and with an empty tool list no button ends up selected.
     */
    public void restoreZoomSelection() {
        if (rootView != null && rootView.findViewById(R.id.btnZoom) != null) {
            if (selectedIndex == -1) {
                selectedIndex = 0;
            }
            rootView.findViewById(R.id.btnZoom).setSelected(false);
            for (int i = 0; i < toolItems.size(); i++) {
                rootView.findViewById(i).setSelected(i == selectedIndex);
            }
        }
    }

    public void setOnTouchModeChangeListener(OnTouchModeChangeListener modeListener) {
        this.modeListener = modeListener;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Rebuilds tools and views after setModule, setEnableZoomView or setBgColor. A selection past
     * the end of the new list falls back to zoom (-1), for example index 3 after switching to a
     * two-tool module, while -2 is kept. The rebuild ends by reporting the selection to the
     * listener.
     */
    public void reload() {
        initToolItems();
        if (selectedIndex >= toolItems.size()) {
            selectedIndex = -1;
        }
        removeAllViews();
        buildViews();
    }

    /**
     * Receives the chosen TouchMode. isNormal is true for taps on tool buttons and when the zoom
     * button turns zoom on; it is false from setSelectedTouchMode and from each build.
     */
    public interface OnTouchModeChangeListener {
        void onModeChanged(TouchMode touchMode, boolean isNormal);
    }

    /** Slider changes of a brush view (type, slider id, value): the same calls as Callbacks.SliderCallback. */
    public interface SliderListener extends Callbacks.SliderCallback {
    }

    /**
     * One button's label, drawable resource and the TouchMode reported when that button is
     * selected.
     */
    public static class ToolItem {
        public String title;
        public int iconRes;
        public TouchMode mode;
        public boolean isPro = false;

        public ToolItem(String title, int iconRes, TouchMode mode) {
            this.title = title;
            this.iconRes = iconRes;
            this.mode = mode;
        }

        public ToolItem(String title, int iconRes, TouchMode mode, boolean isPro) {
            this.title = title;
            this.iconRes = iconRes;
            this.mode = mode;
            this.isPro = isPro;
        }
    }
}
