/*
 * Drives the pulse editor UI: a row of pulse thumbnails with add, edit and delete buttons, and a
 * modal popup of pulse filter tiles with two range seek bars. The pulses themselves live in the
 * PulseProvider from setPulseProvider, which must be set before createPulseListing. Click
 * handling, the popup and the pro sheet share selectedPulse, selectedFilterIndex, pulseEditing and
 * pulseBackup to decide whether a tile click adds a pulse or changes the selected one. Choosing a
 * locked filter is applied provisionally and rolled back when the pro sheet closes without
 * premium. A purchase event arriving over EventBus while the popup is open keeps the choice and
 * refreshes the tiles.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.models.ImageLayer;
import com.solderia.rippleeffectmaker.opengl.Pulse;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.opengl.video.VideoPulseRenderer;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.EventBusHelper;
import com.solderia.rippleeffectmaker.util.FilterCreater.FilterType;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders.Sentinel;
import com.solderia.rippleeffectmaker.view.popup.ModalPanel;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A view class responsible to control the pulses
 */

public class PulseEditorView implements View.OnClickListener {

    /**
     * Pool of five row views created once and bound to pulses by list position. Row i always shows
     * pulse i.
     */
    private ArrayList<View> pulseViews;
    private LinearLayout pulseLayout;
    private PulseProvider editor;
    private AppBaseActivity activity;
    private View alphaEditView;
    private View alphaDeleteView;
    private LinearLayout filterLayout;
    private View alphaView;
    private View filterRootView;
    private ArrayList<Filters.Filter> filters;
    private ToolbarFragment fragment;
    private MiniFilterPanel.EditorHost owner;
    /**
     * Index of the highlighted filter tile in filters, or -1 when none is highlighted.
     */
    private int selectedFilterIndex = -1;
    private Pulse selectedPulse;
    /**
     * Holds either a copy of the pulse taken before a locked filter was applied, or the very same
     * reference as a pulse just added with a locked filter. The pro sheet's dismiss handler uses
     * reference identity to choose between restoring and removing.
     */
    private Pulse pulseBackup;
    ModalPanel modalPanel = null;
    private ProPageBottomSheet filterDialog;
    private boolean premiumUnlocked = LoginManager.getInstance().isPremium();
    private StoryzRangeSeekbar progressRangeBar;
    private StoryzRangeSeekbar positionRangeBar;
    /**
     * True while the popup acts on selectedPulse. False means the next unlocked or locked tile
     * click adds a new pulse through the provider.
     */
    private boolean pulseEditing;
    /**
     * Drag values are held here and only pushed to the pulse in onStopTrackingTouch, so the
     * renderer updates once per gesture.
     */
    private float sliderValue;
    private float rangeStart;
    private float rangeEnd;


    /**
     * The context is cast to AppBaseActivity, so it must be one. The filter list is built once,
     * and its indices serve as tile ids, tile tags and pulse modes.
     */
    public PulseEditorView(Context context, ToolbarFragment fragment, MiniFilterPanel.EditorHost editor) {
        this.activity = (AppBaseActivity) context;
        this.fragment = fragment;
        this.owner = editor;
        filters = buildFilters(activity).getFilters();
    }

    /**
     * With no pulses yet, the filter popup opens straight away. Otherwise the existing rows are
     * bound and attached.
     */
    public View createPulseListing() {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_pulse_listing, null, false);
        pulseLayout = (LinearLayout) view.findViewById(R.id.llPulseLayout);

        view.findViewById(R.id.imgAddPulse).setOnClickListener(this);
        view.findViewById(R.id.imgEditPulse).setOnClickListener(this);
        view.findViewById(R.id.imgDeletePulse).setOnClickListener(this);

        alphaEditView = view.findViewById(R.id.viewAlphaEdit);
        alphaDeleteView = view.findViewById(R.id.viewAlphaDelete);

        // editor is dereferenced here, so setPulseProvider must already have been called.
        if (editor.getPulses().size() == 0) {
            showPopup();
        } else {
            updatePulseList(true);
        }

        return view;
    }

    /**
     * Dismisses any open popup and clears the highlight on all rows without re-attaching them.
     */
    public void resetSelection() {
        dismissPopup();
        selectedPulse = null;
        updatePulseList(false);
    }

    /**
     * Rebinds the rows to the provider's pulses. With fromInit true it also detaches each row from
     * any old parent and adds it to pulseLayout. With zero pulses it hides and empties the bottom
     * toolbar instead.
     */
    public void updatePulseList(boolean fromInit) {

        ArrayList<Pulse> pulses = editor.getPulses();

        if (pulses.size() == 0) {
            fragment.getBottomToolbar().setVisibility(View.GONE);
            fragment.getBottomToolbar().removeAllViews();
            return;
        }

        View view;
        if (pulseViews == null) {
            pulseViews = new ArrayList<>();

            for (int i = 0; i < 5; i++) {
                view = LayoutInflater.from(activity).inflate(R.layout.view_pulse, null, false);
                pulseViews.add(view);
            }
        }

        for (int i = 0; i < pulses.size(); i++) {
            view = pulseViews.get(i);
            Pulse pulse = pulses.get(i);
            ImageView imgThumb = (ImageView) view.findViewById(R.id.imgThumb);
            ImageView imgIcon = (ImageView) view.findViewById(R.id.imgAddPulse);

            // Rows whose pulse belongs to a layer other than the current one get the alpha overlay
            // shown.
            MultiTextureFilter.VideoItem selectedItem = owner.getCurrentLayer();

            MultiTextureFilter.VideoItem videoFrame = (MultiTextureFilter.VideoItem) pulse.getVideoFrame();

            // Image layers show their bitmap. Any other frame is treated as carrying a Sticker
            // filter: its thumbnail URL is used when present, otherwise the frame bitmap if there
            // is one.
            if(videoFrame instanceof ImageLayer) {
                imgThumb.setImageBitmap(videoFrame.bitmap);
            } else {
                Sticker sticker = (Sticker)(videoFrame).getFilter();
                if(sticker != null && !TextUtils.isEmpty(sticker.getThumbUrl())) {
                    activity.loadImageWithFallback(imgThumb, sticker.getThumbUrl());
                } else if(videoFrame.bitmap != null) {
                    imgThumb.setImageBitmap(videoFrame.bitmap);
                }
            }

            imgIcon.setImageResource(getPulseIconRes(pulse));

            if (selectedPulse == pulse) {
                view.findViewById(R.id.viewBg).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.viewBg).setVisibility(View.GONE);
            }

            if (selectedItem == videoFrame) {
                view.findViewById(R.id.viewAlpha).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.viewAlpha).setVisibility(View.VISIBLE);
            }

            view.setTag(pulse);
            if (fromInit) {
                // A view can have only one parent, and addView throws if it already has one, so
                // the row is detached first.
                if (view.getParent() != null)
                    ((ViewGroup) view.getParent()).removeView(view);

                view.setOnClickListener(this);
                pulseLayout.addView(view);
            }
        }

        // The overlays on the edit and delete buttons are shown while no pulse is selected.
        if (selectedPulse == null) {
            alphaDeleteView.setVisibility(View.VISIBLE);
            alphaEditView.setVisibility(View.VISIBLE);
        } else {
            alphaDeleteView.setVisibility(View.GONE);
            alphaEditView.setVisibility(View.GONE);
        }
    }

    // Maps the pulse type id to its icon
    private int getPulseIconRes(Pulse pulse) {
        // Type ids without a case fall back to the twirl icon.
        switch ((int) pulse.getType()) {
            case 6:
                return R.drawable.ic_pulse_bulge;
            case 3:
                return R.drawable.ic_pulse_pinch;
            case 1:
                return R.drawable.ic_twirl;
            case 2:
                return R.drawable.ic_swirl;
            case 5:
                return R.drawable.ic_pulse_shift;
            case 9:
                return R.drawable.ic_animation_shift1;
            case 7:
                return R.drawable.ic_animation_rotate;
            case 8:
                return R.drawable.ic_animation_zoom;
        }
        return R.drawable.ic_twirl;
    }


    /**
     * Inflates one tile per filter. Each tile's id and tag are both its index i, so
     * findViewById(i), findViewWithTag(i) and the Integer branch of onClick all resolve to it.
     */
    public View createFilterView() {
        filterRootView = LayoutInflater.from(activity).inflate(R.layout.layout_pulse, null, false);
        filterLayout = (LinearLayout) filterRootView.findViewById(R.id.llLayout);

        alphaView = filterRootView.findViewById(R.id.imgAlphaView);
        alphaView.setOnClickListener(this);

        for (int i = 0; i < filters.size(); i++) {

            View view = LayoutInflater.from(activity).inflate(R.layout.view_add_pulse, filterLayout, false);

            Filters.Filter filter = filters.get(i);

            TextView title = (TextView) view.findViewById(R.id.titleFilter);
            ImageView icon = (ImageView) view.findViewById(R.id.imgFilter);

            TextView viewPro = (TextView) view.findViewById(R.id.textPro);

            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, title);
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, viewPro);

            // A PRO badge marks tiles that isFilterLocked reports as locked for this user.
            if (isFilterLocked(filter)) {
                viewPro.setVisibility(View.VISIBLE);
            }else{
                viewPro.setVisibility(View.GONE);
            }

            title.setText(filter.getName());
            title.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
            icon.setImageDrawable(ContextCompat.getDrawable(activity, filters.get(i).getIndex()));

            view.setId(i);

            view.setTag(i);
            view.setOnClickListener(this);

            filterLayout.addView(view);
        }

        // In edit mode the tile matching the pulse's mode is highlighted, which works because mode
        // holds the tile index written by setMode(i). The alpha overlay is hidden and the pulse is
        // selected in the editor.
        if (pulseEditing) {
            selectedFilterIndex = selectedPulse.getMode();
            filterRootView.findViewById(selectedFilterIndex).setSelected(true);
            alphaView.setVisibility(View.GONE);
            editor.selectPulse(selectedPulse);
        }

        // Runs after the tiles are built, while selectedPulse already reflects the edit or add
        // mode chosen by onClick.
        setupSeekBars();

        return filterRootView;
    }

    /**
     * Rebinds existing tiles in place, without inflating new ones, after a purchase so PRO badges
     * update. The highlight is taken from selectedPulse's mode when a pulse is selected.
     */
    private void refreshFilterViews() {
        if (selectedPulse != null) {
            selectedFilterIndex = selectedPulse.getMode();
            editor.selectPulse(selectedPulse);
        }

        for (int i = 0; i < filters.size(); i++) {

            View view = filterLayout.findViewWithTag(i);

            Filters.Filter filter = filters.get(i);

            TextView title = (TextView) view.findViewById(R.id.titleFilter);
            ImageView icon = (ImageView) view.findViewById(R.id.imgFilter);

            TextView viewPro = (TextView) view.findViewById(R.id.textPro);

            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, title);
            FontUtils.applyFontRecursively(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, viewPro);

            if (isFilterLocked(filter)) {
                viewPro.setVisibility(View.VISIBLE);
            }else{
                viewPro.setVisibility(View.GONE);
            }

            title.setText(filter.getName());
            title.setTextColor(ContextCompat.getColorStateList(activity, R.color.selector_primary_text));
            icon.setImageDrawable(ContextCompat.getDrawable(activity, filters.get(i).getIndex()));
            if (selectedFilterIndex == i)
                view.setSelected(true);
            else
                view.setSelected(false);
        }
    }

    /**
     * A filter counts as locked when its selected flag is set and the user is not premium.
     */
    private boolean isFilterLocked(Filters.Filter filter) {
        return filter.isSelected() && !isPremium();
    }

    /**
     * The progress bar uses one thumb: its start value plus 1 becomes the pulse scale, so 0.5
     * gives a scale of 1.5. The position bar's two thumbs map to MinY and MaxY through toProgress.
     * With no pulse selected it starts at -0.5..0.5, shown as 25..75.
     */
    private void setupSeekBars() {

        final int tickSize = AppUtils.dpToPx(activity, 16);

        progressRangeBar = (StoryzRangeSeekbar) filterRootView.findViewById(R.id.rangeSeekBar);
        progressRangeBar.setProgressColor(activity.getResources().getColor(R.color.lightx_blue_dark));
        progressRangeBar.getLeftSeekBar().setThumbSize(tickSize);
        progressRangeBar.getLeftSeekBar().setNormalThumbResource(R.drawable.thumb_circle);
        progressRangeBar.setValue(getPulseProgress());
        progressRangeBar.setOnRangeChangedListener(new StoryzRangeSeekbar.RangeChangeListener() {
            @Override
            public void onStartTrackingTouch(StoryzRangeSeekbar rangeSeekbar, boolean lt) {

            }

            @Override
            public void onRangeChanged(StoryzRangeSeekbar rangeSeekbar, float startPerc, float endPerc, boolean lt) {
                sliderValue = startPerc;
            }

            @Override
            public void onStopTrackingTouch(StoryzRangeSeekbar rangeSeekbar, boolean lt) {
                if (selectedPulse != null) {
                    selectedPulse.setScale(sliderValue + 1);
                    editor.updatePulse(selectedPulse);
                }
            }
        });

        positionRangeBar = (StoryzRangeSeekbar) filterRootView.findViewById(R.id.rangeSeekBar1);
        positionRangeBar.setProgressColor(activity.getResources().getColor(R.color.lightx_blue_dark));
        positionRangeBar.getLeftSeekBar().setThumbSize(tickSize);
        positionRangeBar.getRightSeekBar().setThumbSize(tickSize);
        positionRangeBar.getLeftSeekBar().setNormalThumbResource(R.drawable.thumb_circle);
        positionRangeBar.getRightSeekBar().setNormalThumbResource(R.drawable.thumb_circle);
        if (selectedPulse != null)
            positionRangeBar.setRange(toProgress(selectedPulse.getMinY()), toProgress(selectedPulse.getMaxY()));
        else
            positionRangeBar.setRange(toProgress(-0.5f), toProgress(0.5f));
        positionRangeBar.setOnRangeChangedListener(new StoryzRangeSeekbar.RangeChangeListener() {
            @Override
            public void onStartTrackingTouch(StoryzRangeSeekbar rangeSeekbar, boolean lt) {

            }

            @Override
            public void onRangeChanged(StoryzRangeSeekbar rangeSeekbar, float startPerc, float endPerc, boolean lt) {
                rangeStart = startPerc;
                rangeEnd = endPerc;
            }

            @Override
            public void onStopTrackingTouch(StoryzRangeSeekbar rangeSeekbar, boolean lt) {
                // Converts the 0..100 thumb positions back to the -1..1 range, so 25 and 75 become
                // -0.5 and 0.5.
                selectedPulse.setMinY(fromProgress(rangeStart));
                selectedPulse.setMaxY(fromProgress(rangeEnd));
                editor.updatePulse(selectedPulse);
            }
        });
    }

    /**
     * The int cast truncates: a scale of 1.5 gives 0 and 2.3 gives 1. Without a selected pulse the
     * value is 0.
     */
    private int getPulseProgress() {
        if (selectedPulse != null) {
            return (int) (selectedPulse.getScale() - 1);
        }

        return 0;
    }

    @Override
    public void onClick(View view) {

        // Ids route the three buttons. Every other click is recognised by its tag: an Integer
        // marks a filter tile and a Pulse marks a listing row.
        switch (view.getId()) {
            case R.id.imgAddPulse:
                // The add button resets the selection and opens the filter popup in add mode, up
                // to VideoPulseRenderer.MAX_PULSES pulses.
                if (editor.getPulses().size() < VideoPulseRenderer.MAX_PULSES) {
                    pulseEditing = false;
                    selectedPulse = null;
                    selectedFilterIndex = -1;
                    showPopup();
                } else {
                    activity.showErrorResource(R.string.error_max_pulse_reached);
                }
                break;
            case R.id.imgEditPulse:
                if (selectedPulse != null) {
                    pulseEditing = true;
                    showPopup();
                } else {
                    Toast.makeText(activity, R.string.select_pulse_to_edit, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.imgDeletePulse:
                if (selectedPulse != null) {
                    pulseEditing = false;
                    editor.removePulse(selectedPulse);
                    // Rows are bound by position. The row at index equal to the current count is
                    // the one left over after the list shrinks by one, so it is detached and the
                    // rest are rebound. No rows exist yet while the first pulse's popup is open.
                    int size = editor.getPulses().size();

                    View view1 = pulseViews != null ? pulseViews.get(size) : null;
                    if (view1 != null && view1.getParent() != null)
                        ((ViewGroup) view1.getParent()).removeView(view1);

                    selectedPulse = null;
                    selectedFilterIndex = -1;
                    if (editor.getPulses().size() > 0) {
                        updatePulseList(false);
                    } else {
                        // When the last pulse is deleted, the popup reopens in add mode.
                        showPopup();
                    }
                } else {
                    Toast.makeText(activity, R.string.select_pulse_to_delete, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    Integer i = (Integer) tag;

                    if (alphaView != null)
                        alphaView.setVisibility(View.GONE);

                    // Clicking the already-highlighted tile only pushes the current pulse to the
                    // editor again.
                    if (i != selectedFilterIndex) {

                        Filters.Filter filter = filters.get(i);

                        // A locked filter is applied provisionally and the pro sheet is shown.
                        // selectedFilterIndex and the tile highlight are left unchanged, and the
                        // method returns early.
                        if (isFilterLocked(filter)) {
                            showFilterDialog(filter);

                            if (pulseEditing) {
                                // The backup is taken only on the first locked pick, so repeated
                                // locked picks still restore the state from before any of them.
                                if (pulseBackup == null) {
                                    pulseBackup = new Pulse(selectedPulse.getVideoFrame(), (int) selectedPulse.getType());
                                    pulseBackup.copyFrom(selectedPulse);
                                }

                                selectedPulse.setType(filters.get(i).getType().getPosition());
                                positionRangeBar.setRange(toProgress(selectedPulse.getMinY()), toProgress(selectedPulse.getMaxY()));
                                progressRangeBar.setValue(getPulseProgress());
                                selectedPulse.setMode(i);
                                editor.updatePulse(selectedPulse);
                            } else {
                                pulseEditing = true;
                                selectedPulse = editor.addPulse(filters.get(i));
                                // Storing the same reference tells the dismiss handler that this
                                // pulse was newly added and should be removed on rollback.
                                pulseBackup = selectedPulse;
                                positionRangeBar.setRange(toProgress(selectedPulse.getMinY()), toProgress(selectedPulse.getMaxY()));
                                progressRangeBar.setValue(getPulseProgress());
                                selectedPulse.setMode(i);
                            }

                            editor.selectPulse(selectedPulse);

                            return;
                        } else {

                            selectedFilterIndex = i;

                            for (int j = 0; j < filters.size(); j++) {
                                filterRootView.findViewById(j).setSelected(j == selectedFilterIndex);
                            }

                            // When editing, the new type and mode go onto the existing pulse, and
                            // both bars reload from the pulse's current values. Otherwise a pulse
                            // is added and the popup switches to edit mode for it.
                            if (pulseEditing) {
                                selectedPulse.setType(filters.get(i).getType().getPosition());
                                positionRangeBar.setRange(toProgress(selectedPulse.getMinY()), toProgress(selectedPulse.getMaxY()));
                                progressRangeBar.setValue(getPulseProgress());
                                selectedPulse.setMode(i);

                                editor.updatePulse(selectedPulse);
                            } else {
                                pulseEditing = true;
                                selectedPulse = editor.addPulse(filters.get(i));
                                positionRangeBar.setRange(toProgress(selectedPulse.getMinY()), toProgress(selectedPulse.getMaxY()));
                                progressRangeBar.setValue(getPulseProgress());
                                selectedPulse.setMode(i);
                            }

                        }
                    } else {
                        editor.updatePulse(selectedPulse);
                    }
                } else if (tag instanceof Pulse) {
                    Pulse pulse = (Pulse) tag;
                    // Only rows whose pulse is on the current layer can be selected. Clicks on
                    // other rows are ignored.
                    if (pulse.getVideoFrame() == owner.getCurrentLayer()) {
                        selectedPulse = pulse;
                        updatePulseList(false);
                    }
                }
                break;
        }

    }

    /**
     * If the sheet closes without premium, the provisional pick is undone. A pulse added by that
     * pick is removed and the popup returns to add mode. An edited pulse has its type and other
     * state restored from the backup, and the bars are reloaded.
     */
    private void showFilterDialog(Filters.Filter filter) {
        filterDialog = new ProPageBottomSheet(activity);
        filterDialog.showProPageSheet(activity, filter, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!isPremium()) {
                    if (selectedPulse == pulseBackup) {
                        editor.removePulse(selectedPulse);
                        pulseEditing = false;
                        if (alphaView != null)
                            alphaView.setVisibility(View.VISIBLE);
                        editor.selectPulse(null);
                    } else {
                        if (selectedPulse != null) {
                            // The type is set explicitly before copyFrom restores the remaining
                            // state from the backup.
                            selectedPulse.setType((int) pulseBackup.getType());
                            selectedPulse.copyFrom(pulseBackup);
                            positionRangeBar.setRange(toProgress(selectedPulse.getMinY()), toProgress(selectedPulse.getMaxY()));
                            progressRangeBar.setValue(getPulseProgress());
                            editor.selectPulse(selectedPulse);
                            editor.updatePulse(selectedPulse);
                        }
                    }
                    pulseBackup = null;
                }
            }
        });
    }

    /**
     * The guard prevents a second popup while one is showing. Opening the popup registers this
     * object for EventBus events and hides the layer panel. Closing it re-attaches the rows,
     * clears the editor selection, restores the panel and unregisters. The fragment must be a
     * RippleEditFragment.
     */
    private void showPopup() {
        if (modalPanel != null && modalPanel.isShowing()) {
            return;
        }

        modalPanel = new ModalPanel(activity, fragment, new ModalPanel.PopupContentProvider() {
            @Override
            public View createContent() {
                EventBusHelper.getInstance().register(PulseEditorView.this);
                ((RippleEditFragment) fragment).setLayerPanelVisible(false);
                return createFilterView();
            }

            @Override
            public void onClosed() {
                updatePulseList(true);
                editor.selectPulse(null);
                ((RippleEditFragment) fragment).setLayerPanelVisible(true);
                EventBusHelper.getInstance().unregister(PulseEditorView.this);
            }
        });

        modalPanel.show();

        // The populated popup view replaces the alt toolbar's contents and is animated in.
        View view = modalPanel.getPopulatedView();
        if (view != null) {
            fragment.getAltToolbar().removeAllViews();
            fragment.getAltToolbar().addView(view);
            PanelAnimator.showToolbarPanel(fragment);
        }
    }

    public void setPulseProvider(PulseProvider editor) {
        this.editor = editor;
    }

    public Pulse getSelectedPulse() {
        return selectedPulse;
    }

    private void dismissPopup() {
        if (modalPanel != null && modalPanel.isShowing()) {
            modalPanel.dismiss();
        }
    }

    private boolean isPremium() {
        return LoginManager.getInstance().isPremium();
    }


    /**
     * Delivered on the main thread while the popup is registered. Dismissing the pro sheet runs
     * its dismiss handler, which now sees premium and skips the rollback, so the locked pick is
     * kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void purchaseFinished(Sentinel sentinel) {
        premiumUnlocked = LoginManager.getInstance().isPremium();
        if (filterDialog != null && filterDialog.isShowing())
            filterDialog.dismiss();
        if (isPremium())
            refreshFilterViews();
    }

    /**
     * Maps the -1..1 pulse range onto 0..100: -0.5 gives 25 and 0.5 gives 75.
     */
    private float toProgress(float value) {
        return (value + 1) * 50;
    }

    /**
     * Inverse of toProgress: 25 gives -0.5 and 100 gives 1.
     */
    private float fromProgress(float value) {
        return (value / 50) - 1;
    }

    /**
     * List order sets the tile indices and the stored pulse modes. Swirl and shift are added only
     * under their GL checks, so later entries shift position between devices.
     */
    public static Filters buildFilters(Context context){
        Resources res = context.getResources();

        Filters filters = new Filters(FilterType.BLEND, res.getString(R.string.string_blend), res.getString(R.string.ga_blend));

        ArrayList<Filters.Filter> list = new ArrayList<>();
        list.add(new Filters.Filter(FilterType.PULSE_PINCH, res.getString(R.string.string_pinch), R.drawable.selector_pinch, res.getString(R.string.ga_blend_normal)));
        list.add(new Filters.Filter(FilterType.PULSE_BULGE, res.getString(R.string.string_bulge), R.drawable.selector_bulge, res.getString(R.string.ga_blend_screen)));
        list.add(new Filters.Filter(FilterType.PULSE_TRANSLATE, res.getString(R.string.string_translate), R.drawable.selector_translate, res.getString(R.string.ga_blend_overlay)));
        if (AppUtils.isGlAvailable())
            list.add(new Filters.Filter(FilterType.PULSE_SWIRL, res.getString(R.string.string_swirl), R.drawable.selector_swirl, res.getString(R.string.ga_blend_overlay)));
        list.add(new Filters.Filter(FilterType.PULSE_TWIRL, res.getString(R.string.string_twirl), R.drawable.selector_twirl, res.getString(R.string.ga_blend_overlay), true));
        if (!AppUtils.isGlRendering())
            list.add(new Filters.Filter(FilterType.PULSE_SHIFT, res.getString(R.string.string_shift), R.drawable.selector_shift, res.getString(R.string.ga_blend_overlay), true));
        list.add(new Filters.Filter(FilterType.PULSE_ROTATE, res.getString(R.string.string_rotate), R.drawable.selector_rotate, res.getString(R.string.ga_blend_overlay), true));
        list.add(new Filters.Filter(FilterType.PULSE_ZOOM, res.getString(R.string.string_cutout_zoom), R.drawable.selector_zoom, res.getString(R.string.ga_blend_overlay), true));

        filters.setFilters(list);

        return filters;
    }

    /**
     * Storage and rendering side of the pulses. This view never reads the int results of
     * removePulse or updatePulse.
     */
    public interface PulseProvider {
        public Pulse addPulse(Filters.Filter filter);

        public int removePulse(Pulse pulse);

        public int updatePulse(Pulse pulse);

        public ArrayList<Pulse> getPulses();

        public void selectPulse(Pulse pulse);
    }

}
