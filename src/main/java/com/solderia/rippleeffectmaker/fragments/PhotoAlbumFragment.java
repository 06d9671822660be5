/*
 * Shows up to 100 device videos from `MediaRepository` as a three-column grid of square thumbnails
 * loaded with Glide, once storage permission is granted. Until then a permission page is shown. A
 * later `Holders.ActiveHolder` event with an active value, received while the fragment is started,
 * rebuilds the grid. A tap on a cell sends its video `Uri` to the listener given by
 * `setPickerListener`. The album label opens the host's video picker with that same listener.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.adapter.ItemAdapter;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.MediaRepository;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders;
import com.solderia.rippleeffectmaker.view.DynamicHeightImageView;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoAlbumFragment extends ToolbarFragment implements View.OnClickListener, Callbacks.AdapterCallback {

    /**
     * Inflated once and kept, so later `onCreateView` calls return the same view instead of
     * inflating again.
     */
    private View fragmentView = null;
    private RecyclerView photoGrid = null;
    private List<Uri> photoUris;
    private ItemAdapter adapter;
    private TextView headerText;
    private TextView subHeaderText;
    private TextView permissionButton;
    private View permissionPage;
    private TextView albumText;
    /**
     * May be null; grid taps are then ignored.
     */
    private Callbacks.ImageLoadListener pickerListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (this.fragmentView == null) {
            // Uses the inflater field from the base class, which is set by the
            // `super.onCreateView` call above.
            this.fragmentView = this.inflater.inflate(R.layout.fragment_photo_album, container, false);
            this.photoGrid = (RecyclerView) this.fragmentView.findViewById(R.id.recyclerView);
            this.permissionPage = this.fragmentView.findViewById(R.id.permissionPage);
            this.headerText = (TextView) permissionPage.findViewById(R.id.headerText);
            this.subHeaderText = (TextView) permissionPage.findViewById(R.id.subHeaderText);
            this.permissionButton = (TextView) permissionPage.findViewById(R.id.btnPermission);
            this.albumText = (TextView) this.fragmentView.findViewById(R.id.tvPhotoAlbum);
            albumText.setOnClickListener(this);
            permissionButton.setOnClickListener(this);
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, new TextView[]{headerText});
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, new TextView[]{albumText, subHeaderText, permissionButton});
            // Runs only on first inflation; a reused view keeps whatever state it had.
            showPhotosIfPermitted();
        } else if (this.fragmentView.getParent() != null) {
            ((ViewGroup) this.fragmentView.getParent()).removeView(this.fragmentView);
        }
        // A kept view may still be attached to its old parent. Android rejects adding a child that
        // already has a parent, hence the removal in the branch above.
        return this.fragmentView;
    }

    // Shows the permission page until storage access is granted, otherwise the grid of media
    private void showPhotosIfPermitted() {
        if (PermissionChecker.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            // Asks the host activity for the permission with request code 102 and shows the
            // explanation page in the meantime.
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            permissionPage.setVisibility(View.VISIBLE);
            albumText.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
        } else {
            // Despite the field name, the list holds video Uris from the repository.
            photoUris = MediaRepository.getInstance().getVideoUris(hostActivity);
            // Three columns. Cells are square because bindViewHolder sets the aspect ratio to 1.
            GridLayoutManager layoutManager = new GridLayoutManager(hostActivity, 3);
            photoGrid.setVisibility(View.VISIBLE);
            albumText.setVisibility(View.VISIBLE);
            permissionPage.setVisibility(View.GONE);
            photoGrid.setLayoutManager(layoutManager);
            adapter = new ItemAdapter();
            // The adapter is built with a count capped by `getDisplayCount`, so only the first 100
            // Uris are ever bound.
            adapter.setItems(getDisplayCount(), this);
            photoGrid.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPermission:
                hostActivity.requestStoragePermission();
                break;
            case R.id.tvPhotoAlbum:
                hostActivity.pickVideo(pickerListener);
                break;
            // Any other click comes from a grid cell, whose Uri was stored as a tag in bindViewHolder.
            default:
                // Grid taps always report the fixed MIME type "video/mp4" and a scale of 1, along
                // with the tagged Uri.
                String tag = "video/mp4";
                float scrollPos = 1;
                Uri uri = (Uri) view.getTag(R.id.tagImageUri);
                if (pickerListener != null) {
                    pickerListener.onUriNameScale(uri, tag, scrollPos);
                }
                break;
        }
    }

    /**
     * For example, null gives 0, 40 Uris give 40, and 250 give 100.
     */
    private int getDisplayCount() {
        int itemCount;
        if (photoUris == null)
            itemCount = 0;
        else if (photoUris.size() < 100)
            itemCount = photoUris.size();
        else
            itemCount = 100;

        return itemCount;
    }

    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {
        Uri uri = photoUris.get(position);
        ThumbnailHolder albumHolder = (ThumbnailHolder) holder;
        // The Uri stored here is read back in `onClick` when the cell is tapped.
        albumHolder.itemView.setTag(R.id.tagImageUri, uri);
        albumHolder.thumbnail.setAspectRatio(1);
        // The thumbnail is loaded from the Uri's file path, with a colour placeholder and a
        // cross-fade when the image arrives.
        com.bumptech.glide.Glide.with(hostActivity).load(new File(uri.getPath()))
                .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .placeholder(R.color.content_background)
                .into(albumHolder.thumbnail);
        // The click listener is set again on each bind as well as at creation, so a recycled cell
        // always routes to this fragment.
        albumHolder.itemView.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        View rowView = this.inflater.inflate(R.layout.layout_search_results, parent, false);
        // Cells reuse the search-results row layout, which must contain the `imageView` expected
        // by `ThumbnailHolder`.
        rowView.setOnClickListener(this);
        return new ThumbnailHolder(rowView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(Holders.ActiveHolder activeHolder) {
        // An inactive value is ignored, so a denied permission leaves the permission page showing.
        if (activeHolder.getActive())
            showPhotosIfPermitted();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the default EventBus directly, registered only between `onStart` and `onStop`, so
        // permission events sent while stopped are not received here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public void setPickerListener(Callbacks.ImageLoadListener listener) {
        this.pickerListener = listener;
    }

    @Override
    public int getItemType(int i) {
        // Every cell shares one view type, so any holder can be recycled for any position.
        return 0;
    }

    public static class ThumbnailHolder extends RecyclerView.ViewHolder {
        DynamicHeightImageView thumbnail;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = (DynamicHeightImageView) itemView.findViewById(R.id.imageView);
        }
    }
}
