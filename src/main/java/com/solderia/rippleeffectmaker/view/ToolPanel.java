/*
 * Builds the bottom tool panel for the host editor's current layer and sends the panel's clicks,
 * filter picks and slider moves back into that layer. buildPanel picks one of three views from the
 * layer's state, and each builder records the view it made in mode. handleBack later reads mode
 * together with the layer type to decide whether a back press is consumed. The sticker view feeds
 * a RecyclerView through SimpleItemAdapter, which calls createViewHolder and bindViewHolder here.
 * The filter view hands work to a BlendFilterView2, whose filter and slider callbacks update the
 * FilterLayer and ask the host for a preview.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.activities.BaseActivity;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.models.FilterLayer;
import com.solderia.rippleeffectmaker.models.TextLayer;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;
import com.solderia.rippleeffectmaker.view.svg.SVGImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One onClick serves both the sticker header and every sticker item, so the two are told apart
 * only by the Integer tag each view carries.
 */
public class ToolPanel implements View.OnClickListener,
        Callbacks.AdapterCallback,
        Callbacks.FilterCallback,
        Callbacks.SliderCallback {
	/**
	 * The constructor casts the given Context to BaseActivity, so the panel can only be built from
	 * such an activity; a different Context fails with a ClassCastException.
	 */
	private BaseActivity activity;
	/**
	 * Every decision reads the layer from the host on each call rather than caching it, so the
	 * panel follows whatever layer the host currently has selected.
	 */
	private MiniFilterPanel.EditorHost layerHost;
	// 0 = sticker panel, 1 = filter panel, 2 = edit tools panel
	private int mode;

	/**
	 * The adapter, recyclerView and headerHolder fields are set only by buildStickerView, and
	 * handleBack touches the first two only when mode says the sticker view was built.
	 */
	private SimpleItemAdapter adapter;
	private RecyclerView recyclerView;
	private StickerViewHolder headerHolder;
	/**
	 * Set only by buildFilterView; onFilter and onSliderChanged use it after checking
	 * isFilterLayer, which assumes the filter view was built for that layer.
	 */
	private BlendFilterView2 filterPanel;

	public ToolPanel(Context context, MiniFilterPanel.EditorHost host) {
		activity = (BaseActivity) context;
		layerHost = host;
	}

	private boolean isCurrentLayerLocked() {
		return layerHost.getCurrentLayer().isVideo();
	}

	private boolean isFilterLayer() {
		return layerHost.getCurrentLayer() instanceof FilterLayer;
	}

	private boolean isStickerLayer() {
		return layerHost.getCurrentLayer() instanceof TextLayer;
	}

	private boolean isStickerMode() {
		return mode == 0;
	}

	private boolean isFilterMode() {
		return mode == 1;
	}

	private boolean isEditMode() {
		return mode == 2;
	}

	/**
	 * Lock (a video layer, which has a sticker set) is checked first, so a locked layer always gets the sticker view, even if it is also a
	 * FilterLayer. Only unlocked FilterLayers reach buildFilterView, which depends on that to cast
	 * safely.
	 */
	public View buildPanel() {
		if (isCurrentLayerLocked()) {

			return buildStickerView();

		} else if (isFilterLayer()) {

			return buildFilterView();

		} else {

			return buildEditToolsView();
		}
	}

	private View buildEditToolsView() {
		final LinearLayout layout = new LinearLayout(activity);
		// Returns the edit-tool row. Each tool's list index becomes its view tag and is passed to
		// the host's setCurrentIndex (the text editor tab), so reordering the items changes which tool each position means.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));
		List<UiControlTools.ToolItem> items = new ArrayList<>();
		items.add(new UiControlTools.ToolItem(activity.getString(R.string.string_edit),
				R.drawable.ic_action_edit_black, TouchMode.IGNORE));
		items.add(new UiControlTools.ToolItem(activity.getString(R.string.string_brush_color),
				R.drawable.ic_adjustment_color_black, TouchMode.IGNORE));
		items.add(new UiControlTools.ToolItem(activity.getString(R.string.string_font),
				R.drawable.ic_adjustment_color_black, TouchMode.IGNORE));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Weight 1 on each item makes the three tools share the row's width equally. The same
		// params object is reused for every item, which works only because every item gets
		// identical margins.
		params.weight = 1.0f;
		int padding12 = AppUtils.dpToPx(activity, 12);
		int padding8 = AppUtils.dpToPx(activity, 8);
		for (int i = 0; i < items.size(); i++) {
			View parent = LayoutInflater.from(activity).inflate(
					R.layout.view_item_adjustment_filter_pro, null, false);
			params.setMargins(padding12, padding8, padding12, padding8);
			parent.setLayoutParams(params);
			TextView textView = (TextView) parent.findViewById(R.id.toolTitle);
			ImageView imageView = (ImageView) parent.findViewById(R.id.toolImage);
			TextView textPro = (TextView) parent.findViewById(R.id.textPro);
			FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textView);
			FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, textPro);
			textView.setText(items.get(i).title);
			textView.setTextColor(ContextCompat.getColorStateList(activity,
					R.color.selector_primary_text));
			imageView.setImageDrawable(ContextCompat.getDrawable(activity, items.get(i).iconRes));
			// The ids become 0, 1 and 2, so the second tool's view has id 1 and tag 1, and a click
			// on it calls setCurrentIndex(1).
			parent.setId(i);
			parent.setTag(i);
			parent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag was boxed from the loop index, so the cast unboxes it back to the
					// tool's position.
					int position = (int) v.getTag();
					layerHost.setCurrentIndex(position);
				}
			});

			layout.addView(parent);
		}
		// mode is set to 2 so a later handleBack knows the edit tools are showing.
		mode = 2;
		return layout;
	}

	private View buildFilterView() {
		filterPanel = new BlendFilterView2(activity, null, true);
		filterPanel.showResetButton();
		filterPanel.setFilterList(FilterCreater.createAdjustmentFilters(activity));
		filterPanel.setOnFilterClickListener(this);
		filterPanel.setOnProgressUpdateListener(this);
		// mode is set to 1 so handleBack will forward a back press to filterPanel.onReady.
		mode = 1;
		View rootView = filterPanel.getPopulatedView();

		FilterLayer layer = (FilterLayer) layerHost.getCurrentLayer();
		// The slider starts at the progress already stored on the layer, so reopening the panel
		// shows the earlier adjustment.
		filterPanel.getTwoWaySlider().setProgress(layer.getProgress());
		rootView.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layer is read again at click time rather than captured, so reset applies to
				// whichever FilterLayer is current when the button is pressed.
				FilterLayer currentLayer = (FilterLayer) layerHost.getCurrentLayer();
				currentLayer.resetFilter();
				layerHost.applyLayerPreview(currentLayer, currentLayer.getFilterState());
				// The slider is zeroed by hand after the reset so the control matches the cleared
				// filter state.
				filterPanel.getTwoWaySlider().setProgress(0.0);
			}
		});

		return rootView;
	}

	private View buildStickerView() {
		LinearLayout linearLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));

		//heading of the view
		View headerFrame = LayoutInflater.from(activity).inflate(
				R.layout.view_frame_item, linearLayout, false);
		headerFrame.setOnClickListener(this);
		headerHolder = new StickerViewHolder(headerFrame);
		headerHolder.filterImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_arrow_up));
		// The header title comes from the Stickers set held by the layer, so the layer's
		// effectHolder must be a Stickers instance here.
		headerHolder.titleView.setText(((Stickers) layerHost.getCurrentLayer().effectHolder).getImageUrl());
		// the header is tagged -1 so clicks on it are told apart from sticker items
		headerHolder.itemView.setTag(-1);
		linearLayout.addView(headerFrame);

		recyclerView = new RecyclerView(activity);
		int padding = AppUtils.dpToPx(activity, 1);
		recyclerView.setPadding(padding, padding, padding, padding);
		LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
				LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));
		adapter = new SimpleItemAdapter();
		// Only the item count is passed, and items are resolved by position in bindViewHolder. The
		// list must not change size while this adapter is shown, or positions will no longer
		// match.
		adapter.setItems(layerHost.getCurrentLayer().effectHolder.getChildItems().size(), this);
		recyclerView.setAdapter(adapter);
		linearLayout.addView(recyclerView);
		// Scrolls so the layer's currently selected sticker is visible when the panel opens.
		recyclerView.scrollToPosition(layerHost.getCurrentLayer().getFilterIndex());
		mode = 0;
		return linearLayout;
	}

	/**
	 * Returns true when the back press is consumed. In sticker mode on a video layer it reloads
	 * the list and header title. In filter mode on a FilterLayer it hands off to
	 * filterPanel.onReady. An edit-mode TextLayer is consumed with no action, and every other case
	 * returns false.
	 */
	public boolean handleBack() {
		if (isCurrentLayerLocked() && isStickerMode()) {
			adapter.setItems(layerHost.getCurrentLayer().effectHolder.getChildItems().size(), this);
			recyclerView.setAdapter(adapter);
			recyclerView.scrollToPosition(layerHost.getCurrentLayer().getFilterIndex());
			StickerViewHolder headerHolder = this.headerHolder;
			if (headerHolder != null) {
				headerHolder.titleView.setText(((Stickers) layerHost.getCurrentLayer().effectHolder).getImageUrl());
			}
			return true;
		} else if (isFilterLayer() && isFilterMode()) {
			filterPanel.onReady();
			return true;
		} else return isStickerLayer() && isEditMode();
	}

	@Override
	public void bindViewHolder(int position, RecyclerView.ViewHolder viewHolder) {
		StickerViewHolder holder = (StickerViewHolder) viewHolder;

		if (layerHost.getCurrentLayer() != null) {
			Sticker sticker = (Sticker) layerHost.getCurrentLayer().effectHolder.getChildItems().get(position);

            // Resetting to the placeholder first stops a recycled view from briefly showing the
            // image of the sticker it displayed before.
            holder.filterImage.setImageDrawable(
                    ContextCompat.getDrawable(activity,
                            R.drawable.placeholder_storyz));

            // prefer the SVG path, then the drawable resource (-1 when unset), then the fallback resource
            if (!TextUtils.isEmpty(sticker.getThumbUrl())) {

                holder.filterImage.loadThumb(sticker.getThumbUrl());

            } else if (sticker.getPlaceholderRes() != -1) {

                holder.filterImage.setImageResource(sticker.getPlaceholderRes());

            } else {

                holder.filterImage.setImageResource(R.drawable.placeholder_storyz);

            }

            // Only the sticker at the layer's filter index gets the highlight, overlay and shuffle
            // icon. Every other row clears them, because recycled views may still carry them.
            if (layerHost.getCurrentLayer().getFilterIndex() == position) {
                holder.background.setBackgroundColor(activity.getResources()
                        .getColor(R.color.holo_blue_dark));
                holder.alphaOverlay.setVisibility(View.VISIBLE);
                holder.shuffleImage.setVisibility(View.VISIBLE);
            } else {
                holder.background.setBackgroundColor(Color.TRANSPARENT);
                holder.alphaOverlay.setVisibility(View.GONE);
                holder.shuffleImage.setVisibility(View.GONE);
            }
        }

		// The tag is set even when there is no current layer, since onClick reads it to find the
		// item's position.
		holder.itemView.setTag(position);
	}

	@Override
	public int getItemType(int position) {
		// Every row uses the same layout, so a single view type of 0 is enough.
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.view_stickers_item, parent, false);
		// Item views share this panel's onClick with the header and are told apart from it by the
		// non-negative position tag bindViewHolder sets.
		view.setOnClickListener(this);
		return new StickerViewHolder(view);
	}

	@Override
	public void onClick(View v) {
		final Integer position = (Integer) v.getTag();
		// A tag of -1 marks the header frame; any position of 0 or more is a sticker row.
		if (position > -1) {
			if (layerHost.getCurrentLayer().getFilterIndex() != position) {
				layerHost.getCurrentLayer().setFilterIndex(position);
				// Rebinding every row moves the highlight from the old selection to the new one.
				adapter.notifyDataSetChanged();
				// Reads the sticker through getFilter after setFilterIndex has run, so it is the
				// sticker just chosen.
				Sticker sticker = (Sticker) layerHost.getCurrentLayer().getFilter();
				((AppBaseActivity) activity).uploadSticker(sticker, (Stickers) layerHost.getCurrentLayer().effectHolder,
						new Callbacks.ResultCallback() {
							@Override
							public void onSuccess(String result) {
								// Both outcomes hide the progress indicator. Only a non-empty
								// result replaces the preview, so an empty response leaves the
								// current preview in place.
								activity.hideProgress();
								if (!TextUtils.isEmpty(result)) {
									layerHost.setPreviewPath(result);
								}
							}

							@Override
							public void onError(VolleyError error) {
								activity.hideProgress();
							}
						});
			} else {
				// clicking the already selected sticker shuffles it
				layerHost.getCurrentLayer().refreshFilter();
				layerHost.notifyLayerChanged();
			}
		} else {
			// A click on the header turns the host's refresh on and leaves the selection
			// unchanged.
			layerHost.setRefreshEnabled(true);
		}

	}

	@Override
	public void onFilter(Filters.Filter filter) {
		if (isFilterLayer()) {
			FilterLayer layer = (FilterLayer) layerHost.getCurrentLayer();
			layer.setFilter(filter);
			// The slider is set to the new filter's stored progress before the preview is
			// requested, so the control and the image match.
			filterPanel.getTwoWaySlider().setProgress(layer.getFilterProgress());
			layerHost.applyLayerPreview(layer, layer.getFilterState());
		}
	}

	@Override
	public void onSliderChanged(Enums.SliderType sliderType, int negativeProgress, int positiveProgress) {
		if (isFilterLayer()) {
			FilterLayer layer = (FilterLayer) layerHost.getCurrentLayer();
			// Both halves of the two-way slider are stored on the layer, and the full filter state
			// is then previewed, so each slider move triggers a fresh preview.
			layer.setSliderValues(sliderType, negativeProgress, positiveProgress);
			layerHost.applyLayerPreview(layer, layer.getFilterState());
		}
	}

	/**
	 * Holds views for both the header frame and the sticker rows, so any lookup may find nothing
	 * when that id is missing from the inflated layout.
	 */
	public class StickerViewHolder extends RecyclerView.ViewHolder {
		private SVGImageView filterImage;
		private View background;
		private TextView titleView;
		private ImageView shuffleImage;
		private View alphaOverlay;

		public StickerViewHolder(View itemView) {
			super(itemView);
			filterImage = (SVGImageView) itemView.findViewById(R.id.imgFilter);
			background = itemView.findViewById(R.id.viewBg);
			titleView = (TextView) itemView.findViewById(R.id.titleFilter);
			shuffleImage = (ImageView) itemView.findViewById(R.id.imgShuffle);
			alphaOverlay = itemView.findViewById(R.id.alphaView);
			// findViewById returns null when the layout has no such id, so the font is applied
			// only when a title view exists.
			if (titleView != null) {
				FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, titleView);
			}
		}
	}
}
