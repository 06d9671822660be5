/*
 * Shows blend modes as a horizontal strip of thumbnails of the current layer, and lets the user
 * switch the layer's blend mode or adjust it with sliders. No selected index is kept here: the
 * current layer's value from EditorHost decides which row is highlighted and whether a tap
 * switches the mode or opens sliders. SimpleItemAdapter calls back into createViewHolder and
 * bindViewHolder, which preview each row with the layer's thumbnail path or bitmap. Slider moves
 * write straight into the current layer and then call notifyLayerChanged. createView must run
 * before refresh, and setListener before any tap.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.svg.SVGImageView;

import java.util.ArrayList;

public class MiniFilterPanel implements View.OnClickListener, com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback {
    private AppBaseActivity activity;
    private EditorHost host;
    private ArrayList<Filters.Filter> filters;
    private com.solderia.rippleeffectmaker.filter.Callbacks.FilterCallback listener;
    private View panelView;
    private SimpleItemAdapter adapter;
    /**
     * Thumbnail URI of the current layer's sticker; when it is empty, rows fall back to
     * previewBitmap.
     */
    private String previewPath;
    private Bitmap previewBitmap;
    private RecyclerView recycler;

    /**
     * Same as passing false for withFilters.
     */
    public MiniFilterPanel(Context activity, EditorHost host) {
        this(activity, host, false);
    }

    /**
     * withFilters is passed to FilterCreater and decides which blend list is built. The context
     * must be an AppBaseActivity.
     */
    public MiniFilterPanel(Context activity, EditorHost host, boolean withFilters) {
        this.activity = (AppBaseActivity) activity;
        this.host = host;
        filters = FilterCreater.createBlendFilters(this.activity, withFilters).getFilters();
    }

    public View createView() {
        // The current layer's filter must be a Sticker, or this cast throws ClassCastException;
        // refresh makes the same cast.
        previewPath = ((Sticker) (host.getCurrentLayer().getFilter())).getThumbUrl();
        previewBitmap = host.getCurrentLayer().bitmap;
        LinearLayout llContainer = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        llContainer.setOrientation(LinearLayout.HORIZONTAL);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        llContainer.setLayoutParams(layoutParams);
        llContainer.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));

        recycler = new RecyclerView(activity);
        int pad = AppUtils.dpToPx(activity, 1);
        recycler.setPadding(pad, pad, pad, pad);
        recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recycler.setBackgroundColor(ContextCompat.getColor(activity, R.color.content_background));
        adapter = new SimpleItemAdapter();
        adapter.setItems(filters.size(), this);
        recycler.setAdapter(adapter);
        llContainer.addView(recycler);
        // Scrolls to the row whose index equals the layer's value truncated to int.
        recycler.scrollToPosition((int) host.getCurrentLayer().getValue());
        return llContainer;
    }

    /**
     * Reads the preview again after the current layer changes, rebinds every row and scrolls
     * again. adapter and recycler exist only after createView, so calling this first throws
     * NullPointerException.
     */
    public void refresh() {
        previewPath = ((Sticker) (host.getCurrentLayer().getFilter())).getThumbUrl();
        previewBitmap = host.getCurrentLayer().bitmap;
        adapter.notifyDataSetChanged();
        recycler.scrollToPosition((int) host.getCurrentLayer().getValue());
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        MiniFilterViewHolder thumbViewHolder = (MiniFilterViewHolder) holder;
        Drawable placeholder = ContextCompat.getDrawable(activity, R.drawable.placeholder_storyz);
        // The placeholder is set first because row views are reused, and a row with neither a path
        // nor a bitmap would otherwise keep the previous image.
        thumbViewHolder.thumbnail.setImageDrawable(placeholder);
        Filters.Filter filter = filters.get(position);
        // A non-empty path takes priority over the bitmap. Every row shows the same layer preview;
        // only the title and the highlight differ.
        if (!TextUtils.isEmpty(previewPath)) {
            thumbViewHolder.thumbnail.setImageURI(previewPath);
        } else if (previewBitmap != null) {
            thumbViewHolder.thumbnail.setImageBitmap(previewBitmap);
        }
        thumbViewHolder.titleView.setText(filter.getName());
        // The layer's value, compared as a number with the type position, marks the active blend
        // mode.
        if (host.getCurrentLayer().getValue() == filter.getType().getPosition()) {
            thumbViewHolder.background.setBackgroundColor(activity.getResources().getColor(R.color.holo_blue_dark));
            thumbViewHolder.sliderIcon.setVisibility(View.VISIBLE);
            thumbViewHolder.alphaOverlay.setVisibility(View.VISIBLE);
        } else {
            thumbViewHolder.background.setBackgroundColor(Color.TRANSPARENT);
            thumbViewHolder.sliderIcon.setVisibility(View.GONE);
            thumbViewHolder.alphaOverlay.setVisibility(View.GONE);
        }
        // The tag is the list position, so onClick indexes filters with it directly.
        thumbViewHolder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        int resId = R.layout.view_mini_filter;
        View view = LayoutInflater.from(activity).inflate(resId, parent, false);
        view.setOnClickListener(this);
        return new MiniFilterViewHolder(view);
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    @Override
    public void onClick(View view) {
        Integer pos = (int) view.getTag();
        Filters.Filter filter = filters.get(pos);
        // A different mode is reported to the listener and the rows are rebound. The highlight
        // moves only once the listener has changed the layer's value, because bindViewHolder reads
        // it from the layer.
        if (filter.getType().getPosition() != host.getCurrentLayer().getValue()) {
            hidePanel();
            listener.onFilter(filters.get(pos));
            adapter.notifyDataSetChanged();

        } else {
            // Tapping the active mode opens sliders whose starting values come from the layer
            // captured here.
            final MultiTextureFilter.VideoItem item = host.getCurrentLayer();
            // Still layers, and the screen and lighten modes, get only an opacity slider. Any
            // other mode on a video layer also gets a second slider for the filter value.
            if (!item.isVideo() || filter.getType() == FilterCreater.FilterType.BLEND_SCREEN ||
                    filter.getType() == FilterCreater.FilterType.BLEND_LIGHTEN) {
                panelView = LayoutInflater.from(activity).inflate(R.layout.layout_pulse_seekbar, null);
                SeekBar seekBar1 = panelView.findViewById(R.id.normalSlider1);
                TextView title1 = (TextView) panelView.findViewById(R.id.sliderTitle1);
                title1.setText(activity.getResources().getString(R.string.string_opacity));
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{title1});
                // Opacity in 0..1 maps to progress in 0..100; for example, 0.4 shows as 40.
                seekBar1.setProgress((int) (item.transform.getOpacity() * 100));
                seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        // Reads host.getCurrentLayer() on every change rather than the captured
                        // item, then asks the host to redraw. fromUser is not checked, so any
                        // progress change writes back.
                        host.getCurrentLayer().transform.setOpacity(i / 100f);
                        host.notifyLayerChanged();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else {
                panelView = LayoutInflater.from(activity).inflate(R.layout.layout_two_seekbar, null);
                SeekBar seekBar1 = panelView.findViewById(R.id.normalSlider1);
                TextView title1 = (TextView) panelView.findViewById(R.id.sliderTitle1);
                TextView title2 = (TextView) panelView.findViewById(R.id.sliderTitle2);
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{title1, title2});
                SeekBar seekBar2 = panelView.findViewById(R.id.normalSlider2);

                seekBar1.setProgress((int) (item.transform.getOpacity() * 100));
                seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        host.getCurrentLayer().transform.setOpacity(i / 100f);
                        host.notifyLayerChanged();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The layer's default value is shown through opacityToProgress, and each move
                // writes progressToOpacity(i) through setFilterValue, so this slider runs from 1.0
                // down to 0.25.
                seekBar2.setProgress(opacityToProgress(item.getDefaultValue()));
                seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        host.getCurrentLayer().setFilterValue(progressToOpacity(i));
                        host.notifyLayerChanged();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            // Cancel only hides the panel; values already written by the sliders stay on the
            // layer.
            panelView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePanel();
                }
            });
            // Replaces whatever the alternate toolbar held, then animates it into view.
            host.getFragment().getAltToolbar().removeAllViews();
            host.getFragment().getAltToolbar().addView(panelView);
            PanelAnimator.showToolbarPanel(host.getFragment());

        }
    }

    public void hidePanel() {
        PanelAnimator.hideToolbarPanel(host.getFragment());
    }

    public void setListener(com.solderia.rippleeffectmaker.filter.Callbacks.FilterCallback callback) {
        this.listener = callback;
    }

    // Maps seekbar progress 0..100 to a value from 1.0 down to 0.25.
    private float progressToOpacity(int progress) {
        // For example, progress 0 gives 1.0, 40 gives (100 - 30) / 100 = 0.7, and 100 gives 0.25.
        return (100 - progress * 0.75f) / 100;
    }

    // Inverse of progressToOpacity; values below 0.25 are clamped.
    private int opacityToProgress(float opacity) {
        if (opacity < 0.25f) {
            opacity = 0.25f;
        }
        // For example, 0.25 gives 0.75 * 100 / 75 * 100 = 100, 1.0 gives 0, and 0.7 gives 40; the
        // int cast truncates any fraction.
        return (int) ((1 - opacity) * 100 / 75 * 100f);
    }

    /**
     * Declared non-static so that the constructor can use the outer activity for the title font.
     * thumbnail is an SVGImageView, which bindViewHolder feeds with either a URI or a bitmap.
     */
    public class MiniFilterViewHolder extends RecyclerView.ViewHolder {
        private SVGImageView thumbnail;
        private View background;
        private TextView titleView;
        private View alphaOverlay;
        private ImageView sliderIcon;

        public MiniFilterViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imgFilter);
            background = itemView.findViewById(R.id.viewBg);
            titleView = (TextView) itemView.findViewById(R.id.titleFilter);
            alphaOverlay = itemView.findViewById(R.id.alphaView);
            sliderIcon = (ImageView) itemView.findViewById(R.id.imgSlider);

            if (titleView != null) {
                FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{titleView});
            }

        }
    }

    /**
     * Implemented by the editor that owns these panels. The panels here call only getFragment for
     * the alternate toolbar and its animations, getCurrentLayer for the layer being edited, and
     * notifyLayerChanged after slider edits.
     */
    public interface EditorHost {
        ToolbarFragment getFragment();

        ArrayList<MultiTextureFilter.TextureItem> getLayerList();

        MultiTextureFilter.VideoItem getCurrentLayer();

        void refreshEditor();

        void commitChanges();

        void notifyLayerChanged();

        void seekToPosition(int position);

        void setCurrentIndex(int index);

        void onLayerMoved(int fromIndex, int toIndex);

        void applyLayerPreview(MultiTextureFilter.VideoItem currentLayer, Bitmap resources);

        void closePanel();

        void setSaveEnabled(boolean saveChanges);

        void setTouchLocked(boolean touchLocked);

        void setRefreshEnabled(boolean b);

        void setPreviewPath(String embPreview);
    }

}
