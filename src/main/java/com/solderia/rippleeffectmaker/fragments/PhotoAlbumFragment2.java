/*
 * Shows either a permission screen or a three-column grid of up to 100 device images, and reports
 * the tapped image's Uri to a listener. onCreateView builds the view once and calls
 * clearLoggedInViews, which checks storage permission. Without it, a permission request is made
 * and the permission page shown; with it, the Uris are loaded from MediaRepository and an
 * ItemAdapter is built that calls back into createViewHolder and bindViewHolder. An active
 * ActiveHolder event, received only between onStart and onStop, repeats that check.
 */
package com.solderia.rippleeffectmaker.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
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
import com.solderia.rippleeffectmaker.filter.Callbacks.AdapterCallback;
import com.solderia.rippleeffectmaker.filter.Callbacks.ImageLoadListener;
import com.solderia.rippleeffectmaker.managers.MediaRepository;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.util.Holders.ActiveHolder;
import com.solderia.rippleeffectmaker.view.DynamicHeightImageView;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PhotoAlbumFragment2 extends ToolbarFragment implements View.OnClickListener, AdapterCallback {

    private View fragmentView = null;
    private RecyclerView photoGrid = null;
    private ItemAdapter photoAdapter;
    private TextView albumLabel;
    private View permissionPage;
    private TextView headerText, subHeaderText, permissionButton;
    /**
     * Image Uris from MediaRepository, null until permission is granted; bindViewHolder reads them
     * by position.
     */
    private List<Uri> photoUris;
    /**
     * Receives the chosen image; while null, grid taps do nothing and the picker gets null.
     */
    private ImageLoadListener selectionListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated once and kept; a later call detaches it from its old parent so the
        // new container can add it.
        if (fragmentView == null) {
            fragmentView = this.inflater.inflate(R.layout.fragment_photo_album, container, false);

            photoGrid = (RecyclerView) fragmentView.findViewById(R.id.recyclerView);
            permissionPage = fragmentView.findViewById(R.id.permissionPage);
            headerText = (TextView) permissionPage.findViewById(R.id.headerText);
            subHeaderText = (TextView) permissionPage.findViewById(R.id.subHeaderText);
            permissionButton = (TextView) permissionPage.findViewById(R.id.btnPermission);
            albumLabel = (TextView) fragmentView.findViewById(R.id.tvPhotoAlbum);

            albumLabel.setOnClickListener(this);
            permissionButton.setOnClickListener(this);

            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_SEMIBOLD, headerText);
            FontUtils.applyFont(hostActivity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, albumLabel, subHeaderText, permissionButton);

            clearLoggedInViews();

        } else if (fragmentView.getParent() != null) {
            ((ViewGroup) fragmentView.getParent()).removeView(fragmentView);
        }
        return fragmentView;
    }

    /**
     * Chooses between permission page and grid from the current WRITE_EXTERNAL_STORAGE state; each
     * granted call reloads the Uris and builds a fresh adapter.
     */
    private void clearLoggedInViews() {

        //if user gave storage permission
        //else show a screen asking to allow storage permission
        if (PermissionChecker.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            int PERMISSION_REQUEST_CODE = 102;
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            permissionPage.setVisibility(View.VISIBLE);
            albumLabel.setVisibility(View.GONE);
            photoGrid.setVisibility(View.GONE);
        } else {
            photoUris = MediaRepository.getInstance().getImageUris(hostActivity);
            GridLayoutManager layout = new GridLayoutManager(hostActivity, 3);
            photoGrid.setVisibility(View.VISIBLE);
            albumLabel.setVisibility(View.VISIBLE);
            permissionPage.setVisibility(View.GONE);

            photoGrid.setLayoutManager(layout);
            photoAdapter = new ItemAdapter();
            photoAdapter.setItems(getPhotoCount(), this);
            photoGrid.setAdapter(photoAdapter);
        }
    }

    /**
     * The permission button asks the host activity again, the album label opens the host's picker
     * with the same listener, and any other click is a grid cell whose Uri tag was set in
     * bindViewHolder, reported with MIME type image/jpeg.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPermission) {
            hostActivity.requestStoragePermission();
        } else if (id == R.id.tvPhotoAlbum) {
            hostActivity.pickImage(selectionListener);
        } else {
            Uri uri = (Uri) v.getTag(R.id.tagImageUri);
            if (selectionListener != null) {
                selectionListener.onUriName(uri, "image/jpeg");
            }
        }
    }

    /**
     * Caps the grid at 100 cells: 250 images show 100, 40 show 40, and a null list gives 0.
     */
    private int getPhotoCount() {
        return photoUris == null ? 0 : photoUris.size() < 100 ? photoUris.size() : 100;
    }


    /**
     * Tags the row with its Uri for onClick, forces a square cell with aspect ratio 1, and loads
     * the file at the Uri's path with Glide, cross-fading from a placeholder colour.
     */
    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {

        final Uri uri = photoUris.get(position);
        PhotoViewHolder holder1 = (PhotoViewHolder) holder;
        holder1.itemView.setTag(R.id.tagImageUri,uri);
        holder1.imageView.setAspectRatio(1);
        com.bumptech.glide.Glide.with(hostActivity).load(new File(uri.getPath())).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                .placeholder(R.color.content_background).into(holder1.imageView);
        holder1.itemView.setOnClickListener(this);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int type) {
        View view = inflater.inflate(R.layout.layout_search_results, parent, false);
        view.setOnClickListener(this);
        return new PhotoViewHolder(view);
    }

    public void setSelectionListener(ImageLoadListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public int getItemType(int pos) {
        return 0;
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        DynamicHeightImageView imageView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            this.imageView = (DynamicHeightImageView) itemView.findViewById(R.id.imageView);
        }
    }

    /**
     * EventBus delivers this on the main thread; only an active holder reruns the permission
     * check, and an inactive one leaves the screen as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void storagePermissionChanged(ActiveHolder holder) {
        if (holder.getActive()) {
            clearLoggedInViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limit events to the started fragment and
        // drop EventBus's reference when it stops.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
