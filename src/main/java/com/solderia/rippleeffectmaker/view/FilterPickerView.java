/*
 * Shows the filters from a Filters list as a horizontal RecyclerView of thumbnails. Callers set
 * the filter list, and usually the item callback, GPUImageView and FilterProvider, before
 * showThumbnails; it scales the source bitmap to thumbnail width and builds the adapter.
 * Thumbnails are produced per item through generateThumbnail. It hands FilterThumbnailCache a
 * callback whose createThumbnail renders the small source through a GPUImage with the provider's
 * filter. The result is applied only if the holder still shows that filter.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.managers.FilterThumbnailCache;
import com.solderia.rippleeffectmaker.models.Filters;
import com.solderia.rippleeffectmaker.opengl.GPUImage;
import com.solderia.rippleeffectmaker.opengl.GPUImageView;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.util.FilterCreater;

/**
 * Filter picker view. Shows the provided filters as a horizontal list of thumbnails generated from a source bitmap.
 */

public class FilterPickerView extends EditToolView {
    private Filters filters;

    private Context context;

    private View rootView;

    private SimpleItemAdapter filterAdapter;

    private RecyclerView recyclerView;

    private Bitmap sourceThumbnail;

    private LayoutInflater contextInflater;

    /**
     * Target thumbnail width in pixels, read from the filter_thumb_size dimension; heights follow
     * each image's aspect ratio.
     */
    private int thumbSize;

    private FilterProvider thumbGenerationLogic;

    private FilterThumbnailCache.ThumbnailCallback thumbGenerationListener;

    private GPUImageView gpuImageView;

    /**
     * Read when populateFilterList builds the adapter, so it must be set before showThumbnails to
     * take effect.
     */
    private Callbacks.AdapterCallback addItemListener;

    private FilterThumbnailCache thumbnailGenerator;

    public FilterPickerView(final Context context, final ToolbarFragment parent) {
        this(context, parent, null);
    }

    public FilterPickerView(final Context context, final ToolbarFragment parent, final AttributeSet attrs) {
        this(context, parent, attrs, 0);
    }

    public FilterPickerView(final Context context, final ToolbarFragment parent, final AttributeSet attrs, final int defStyle) {
        super(context, parent, attrs, defStyle);

        this.context = context;
        contextInflater = LayoutInflater.from(this.context);
        // Inflates the layout straight into this view, so rootView is this view itself.
        rootView = contextInflater.inflate(R.layout.tool_gpu_filter, this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        thumbSize = getResources().getDimensionPixelSize(R.dimen.filter_thumb_size);

        thumbnailGenerator = new FilterThumbnailCache();
        thumbnailGenerator.initCache();
    }

    public void setOnThumbGenerationListener(final FilterThumbnailCache.ThumbnailCallback listener) {
        thumbGenerationListener = listener;
    }

    /**
     * Method to set filter list that is to displayed in horizontal view
     *
     * @param filters filters that needs to be displayed
     */
    public void setFilterList(final Filters filters) {
        this.filters = filters;
    }

    /**
     * Method to show enlisted filters in horizontal view
     * It is required that proper filter list is set before calling this method
     *
     * @return the inflated root view of the filter picker
     * @throws NullPointerException if filter list is not provided
     */
    public View showThumbnails(final Bitmap thumbnail) {
        if (filters == null) {
            throw new NullPointerException("Filters can not be empty");
        }

        final float ratio = (float) thumbnail.getWidth() / thumbnail.getHeight();
        // Keeps the aspect ratio; with a thumbSize of 100, a 1600x900 image gives 1.778 and a
        // 100x56 thumbnail.
        sourceThumbnail = ThumbnailUtils.extractThumbnail(thumbnail, thumbSize, (int) (thumbSize / ratio));
        populateFilterList();

        return rootView;
    }

    public void setIAddListItemView(final Callbacks.AdapterCallback callback) {
        addItemListener = callback;
    }

    public void setGPUImageView(final GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }


    /**
     * Method to display filter in horizontal view
     */
    private void populateFilterList() {
        filterAdapter = new SimpleItemAdapter();
        // The adapter receives only the filter count and the callback, not the filters themselves.
        filterAdapter.setItems(filters.getFilters().size(), addItemListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(filterAdapter);
    }


    public void setThumbGenerationLogic(final FilterProvider logic) {
        thumbGenerationLogic = logic;
    }

    /**
     * holder must be a FilterViewHolder whose itemView tag is a Filters.Filter, because both are
     * cast when the thumbnail arrives.
     */
    public void generateThumbnail(final RecyclerView.ViewHolder holder, final Filters.Filter filter) {
        thumbnailGenerator.loadThumbnail(filter, new FilterThumbnailCache.ThumbnailCallback() {
            @Override
            public Bitmap createThumbnail() {
                final GPUImage gpuImage = new GPUImage(context);
                gpuImage.setImage(sourceThumbnail);
                // With no FilterProvider set, the GPUImage receives a null filter.
                final ImageFilter imageFilter = thumbGenerationLogic != null ? thumbGenerationLogic.createFilter(filter.getType()) : null;
                gpuImage.setFilter(imageFilter);
                Bitmap thumbnail = null;
                // Rendering errors are printed, and the callback then returns null instead of
                // throwing.
                try {
                    thumbnail = gpuImage.getBitmapWithFilterApplied();
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                return thumbnail;
            }


            @Override
            public void onThumbnailReady(final FilterCreater.FilterType filterType, final Bitmap thumbnail) {
                // The holder may have been rebound to another filter meanwhile
                if (filterType == ((Filters.Filter) holder.itemView.getTag()).getType()) {
                    setThumbnailImage(((FilterViewHolder) holder).imageView, thumbnail);
                }
            }
        });

    }

    /**
     * Rebinds every item so thumbnails are requested again; before showThumbnails there is no
     * adapter and nothing happens.
     */
    public void refreshThumbnails() {
        if (filterAdapter != null) {
            filterAdapter.notifyDataSetChanged();
        }
    }

    private void setThumbnailImage(final ImageView imageView, final Bitmap image) {
        imageView.setImageBitmap(image);
    }

    @Override
    public View getPopulatedView() {
        return null;
    }

    public interface FilterProvider {
        ImageFilter createFilter(FilterCreater.FilterType type);
    }
}
