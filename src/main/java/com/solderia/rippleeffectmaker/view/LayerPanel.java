/*
 * Builds and drives the editor's layer list: a vertical RecyclerView of layer rows, an optional
 * pinned row for a selected layer, and an add button below them. Row binding and creation come
 * back here through the adapter callback. Taps either make a row the host's current layer or open
 * a hide/delete menu for it, and long-press drags reorder the host's list live. The add button and
 * the add-layer menu go through a premium check that shows an upgrade dialog for non-premium users
 * with two or more layers. Nearly all state lives in the host. The panel keeps the view holders,
 * the pinned layer and the drag progress, and createView must run before any click or refresh.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.adapter.SimpleItemAdapter;
import com.solderia.rippleeffectmaker.models.ImageLayer;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.view.customviews.AddLayerDialog;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.svg.SVGImageView;

import java.util.Collections;

/**
 * Panel listing the layers of the editor, with selection, reordering
 * and adding of layers.
 */

public class LayerPanel implements View.OnClickListener, Callbacks.AdapterCallback {

    private AppBaseActivity activity;
    /**
     * Owns the layer list and the current layer. The list, selection and editing actions in this
     * panel all go through it.
     */
    private MiniFilterPanel.EditorHost layerHost;

    private SimpleItemAdapter adapter;
    private RecyclerView layerRecycler;
    /**
     * Holder of the pinned row. It stays null unless createView found a selected layer, and the
     * list click path checks for that.
     */
    private LayerViewHolder selectedHolder;

    // Layer shown as a fixed item below the layer list
    private MultiTextureFilter.TextureItem selectedLayer;
    /**
     * The menu of layer kinds, built at the end of createView. It is used only when
     * layerMenuEnabled is set.
     */
    private AddLayerDialog addMenu;
    /**
     * When set, the add button opens the add-layer menu instead of running the direct premium
     * check, and it changes the count shown in the upgrade dialog. Only selectLayer sets it.
     */
    private boolean layerMenuEnabled = false;

    public LayerPanel(Context context, MiniFilterPanel.EditorHost layerHost) {
        this.activity = (AppBaseActivity) context;
        this.layerHost = layerHost;
    }

    /**
     * Call this before createView: the pinned row is built only if a layer is set at that point.
     * Calling it also switches the add button to the add-layer menu.
     */
    public void selectLayer(ImageLayer imageLayer) {
        selectedLayer = imageLayer;
        layerMenuEnabled = true;
    }

    public View createView() {

        LinearLayout parent = new LinearLayout(activity);
        LinearLayout.LayoutParams parentParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setLayoutParams(parentParam);

        // layers view
        layerRecycler = new RecyclerView(activity);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layerRecycler.setLayoutParams(lp4);

        // LayoutManager
        int orientation = LinearLayoutManager.VERTICAL;
        boolean reverseLayout = true;
        // With reverse layout, position 0 is drawn at the bottom, so the last layer in the host's
        // list appears at the top.
        layerRecycler.setLayoutManager(new LinearLayoutManager(activity, orientation, reverseLayout));

        adapter = new SimpleItemAdapter();
        // The adapter gets the current layer count and this panel as its callback, so rows are
        // created and bound through createViewHolder and bindViewHolder.
        adapter.setItems(layerHost.getLayerList().size(), this);

        // For item drag and drop
        ItemTouchHelper.Callback callback = new DragCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(layerRecycler);

        layerRecycler.setAdapter(adapter);

        parent.addView(layerRecycler);

        // The pinned row sits between the list and the add button.
        if (selectedLayer != null) {
            parent.addView(inflateLayerItem(parent));
        }

        // Add layer floating button
        ImageView button = new ImageView(activity);
        LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(AppUtils.dpToPx(34), AppUtils.dpToPx(34));
        lpImg.gravity = Gravity.CENTER_HORIZONTAL;
        int padding = AppUtils.dpToPx(activity, 6);
        lpImg.setMargins(padding, padding, padding, padding);
        button.setLayoutParams(lpImg);
        button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_action_add));

        button.setOnClickListener(this);

        parent.addView(button);
        // This panel is passed to the dialog, and onClick handles the menu ids the dialog's items
        // carry.
        addMenu = new AddLayerDialog(activity, this);
        return parent;

    }

    /**
     * Builds the pinned row outside the adapter. It is bound the same way as a list row but has
     * its own click listener, which selects the pinned layer.
     */
    private View inflateLayerItem(ViewGroup parent) {

        View itemView = LayoutInflater.from(activity).inflate(R.layout.view_item_layer, parent, false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelection(selectedLayer);
            }
        });
        selectedHolder = new LayerViewHolder(itemView);
        selectedHolder.filterImage.setImageBitmap(selectedLayer.bitmap);
        if (layerHost.getCurrentLayer() == selectedLayer) {
            // Highlight the selected item
            selectedHolder.bgView.setBackgroundColor(activity.getResources().getColor(R.color.holo_blue_dark));
        } else {
            selectedHolder.bgView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (selectedLayer.muted) {
            selectedHolder.layerImage.setVisibility(View.VISIBLE);
        } else {
            selectedHolder.layerImage.setVisibility(View.GONE);
        }
        // Tag to identify the position
        selectedHolder.itemView.setTag(-1);
        return itemView;
    }

    /**
     * Makes the given layer the host's current one, then refreshes the list rows and the pinned
     * row so that only the new selection is highlighted. A host that isn't an EffectEditorView is
     * cast to MotionVideoView, so only those two host types are handled.
     */
    public void changeSelection(MultiTextureFilter.TextureItem selectedLayer) {

        // Change the current selected layer of the host
        if (layerHost instanceof EffectEditorView) {
            ((EffectEditorView) layerHost).setCurrentLayer(selectedLayer);
        } else {
            ((MotionVideoView) layerHost).setCurrentLayer(selectedLayer);
        }
        // Refresh the layer list
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // An identity compare: the pinned row is highlighted only when the pinned layer itself was
        // chosen.
        if (selectedLayer == this.selectedLayer) {
            // Highlight the selected item
            selectedHolder.bgView.setBackgroundColor(activity.getResources().getColor(R.color.holo_blue_dark));
        } else {
            // Otherwise reset the current selected view highlight
            selectedHolder.bgView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Binds the layer at the given position to the holder.
     *
     * @param position
     * @param holder
     */
    @Override
    public void bindViewHolder(int position, RecyclerView.ViewHolder holder) {

        LayerViewHolder layerHolder = ((LayerViewHolder) holder);
        // Every entry in the host's list is cast to VideoItem. Video layers show their sticker's
        // thumbnail loaded from its URL, and other layers show their bitmap if they have one.
        MultiTextureFilter.VideoItem layer = (MultiTextureFilter.VideoItem) layerHost.getLayerList().get(position);
        if (layer.isVideo()) {
            Sticker sticker = (Sticker) layer.getFilter();
            String url = sticker.getThumbUrl();
            layerHolder.filterImage.loadImage(url);
        } else if (layer.bitmap != null) {
            layerHolder.filterImage.setImageBitmap(layer.bitmap);
        }
        // An identity compare with the host's current layer decides the highlight, matching the
        // pinned-row logic in inflateLayerItem and changeSelection.
        if (layerHost.getCurrentLayer() == layer) {
            // Highlight the selected item
            layerHolder.bgView.setBackgroundColor(activity.getResources().getColor(R.color.holo_blue_dark));
        } else {
            layerHolder.bgView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The marker icon is shown only for muted layers.
        if (layer.muted) {
            layerHolder.layerImage.setVisibility(View.VISIBLE);
        } else {
            layerHolder.layerImage.setVisibility(View.GONE);
        }
        // Tag to identify the position
        layerHolder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout and this panel as its click listener. viewType is ignored
        // because getItemType always returns 0.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_item_layer, parent, false);
        view.setOnClickListener(this);
        return new LayerViewHolder(view);
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    /**
     * Does nothing until createView has built the adapter.
     */
    public void refreshLayers() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles clicks on layer items, on the add button and on the add-layer menu.
     */
    @Override
    public void onClick(View v) {
        // Only list rows carry an Integer tag. A null tag means the tap came from the add button
        // or an add-menu item.
        Integer position = null;
        if (v.getTag() != null)
            position = (Integer) v.getTag();
        if (position != null) {
            // Update current layer
            if (layerHost.getCurrentLayer() != layerHost.getLayerList().get(position)) {
                layerHost.seekToPosition(position);
                if (selectedHolder != null) {
                    selectedHolder.bgView.setBackgroundColor(Color.TRANSPARENT); // reset the previous item
                }
                adapter.notifyDataSetChanged();
            } else {
                // Display layering menu
                showLayerMenu(v);
            }
        } else {
            // With no selected layer, the add button runs the premium check directly. With one,
            // taps are routed by view id through the add-layer menu.
            if (!layerMenuEnabled) {
                int layers = layerHost.getLayerList().size();
                // Show upgrade dialog if not premium
                if (!LoginManager.getInstance().isPremium()
                        && layers >= 2) {
                    showUpgradeDialog();
                } else {
                    layerHost.setRefreshEnabled(false);
                }
            } else {
                int id = v.getId();
                int layers = layerHost.getLayerList().size();
                // The menu is hidden before the switch, so picking any item also closes it.
                if (addMenu.isShowing()) {
                    addMenu.hide();
                }
                // Each of the four menu items applies the same premium check before its own host
                // call. Any other id, such as the add button's, which has none set, shows the
                // menu.
                switch (id) {
                    case R.id.menuAddCutout:
                        // Check for premium version
                        if (!LoginManager.getInstance().isPremium()
                                && layers >= 2) {
                            showUpgradeDialog();
                        } else {
                            layerHost.setTouchLocked(false);
                        }
                        break;
                    case R.id.menuAddImage:
                        if (!LoginManager.getInstance().isPremium()
                                && layers >= 2) {
                            showUpgradeDialog();
                        } else {
                            layerHost.setSaveEnabled(false);
                        }
                        break;
                    case R.id.menuAddText:
                        if (!LoginManager.getInstance().isPremium()
                                && layers >= 2) {
                            showUpgradeDialog();
                        } else {
                            layerHost.setCurrentIndex(-1);
                        }
                        break;
                    case R.id.menuAddOverlay:
                        if (!LoginManager.getInstance().isPremium()
                                && layers >= 2) {
                            showUpgradeDialog();
                        } else {
                            layerHost.setRefreshEnabled(false);
                        }
                        break;
                    default:
                        addMenu.show();
                        break;
                }
            }
        }

    }

    private void showUpgradeDialog() {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.CustomDialogTheme);
        alertDialogBuilder.setTitle(activity.getString(R.string.want_more_layer));
        // The count shown in the message defaults to 4. With the layer menu on, it becomes 5 when
        // GL is available, or 3 when only GL rendering is on, and otherwise stays 4.
        int count = 4;
        if (layerMenuEnabled) {
            if (AppUtils.isGlAvailable()) {
                count = 5;
            } else if (AppUtils.isGlRendering()) {
                count = 3;
            }
        }
        // The count is turned into a string and used as the format argument of the resource text.
        String description = activity.getResources().getString(R.string.go_premium_increase_layer, count + "");
        alertDialogBuilder.setMessage(description);
        alertDialogBuilder.setPositiveButton(activity.getString(R.string.go_pro_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Records where the purchase intent came from before the pro page is opened.
                PurchaseManager.getInstance().trackPurchaseIntent("LayerView", "Add Layer - Popup");
                activity.openProPage();
            }
        });

        // The negative button only closes the dialog.
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showLayerMenu(View view) {
        // The menu acts on the host's current layer, which is the row just tapped, because onClick
        // opens the menu only for the current row.
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(R.menu.actions_layer, popupMenu.getMenu());
        MenuItem item = popupMenu.getMenu().findItem(R.id.menu_item_hide_layer);
        // The host's panel is closed before the menu is shown.
        layerHost.closePanel();
        // For a muted layer, the hide item is relabelled to "show" but keeps the same id, so one
        // menu case handles both directions.
        if (layerHost.getCurrentLayer().isMuted()) {
            item.setTitle(R.string.string_show);
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menu_item_hide_layer:
                        layerHost.refreshEditor();
                        break;
                    case R.id.menu_item_delete_layer:
                        layerHost.commitChanges();
                        break;
                }

                // Returning false leaves the click unconsumed by this listener.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Moves one entry by adjacent swaps so the entries in between shift by one. For example,
     * moving from 1 to 3 swaps (1,2) then (2,3): the item ends at 3, and the old entries at 2 and
     * 3 move down to 1 and 2.
     */
    public boolean moveLayer(int fromPosition, int toPosition) {

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(layerHost.getLayerList(), i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(layerHost.getLayerList(), i, i - 1);
            }
        }
        // Only the adapter is told here. The host is told once per drag, in
        // DragCallback.clearView.
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Passes a finished drag of a layer on to the host.
     *
     * @param dragFrom
     * @param dragTo
     */
    private void reorderLayers(int dragFrom, int dragTo) {
        layerHost.onLayerMoved(dragFrom, dragTo);
    }

    /**
     * Tracks one drag gesture. onMove can fire several times as the row passes others, so the
     * first source and the latest target are kept and reported together when the drag ends.
     */
    class DragCallback extends ItemTouchHelper.Callback {

        /**
         * -1 means no drag is in progress.
         */
        private int dragFrom = -1;
        private int dragTo = -1;

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Drags are vertical only. The swipe flags are 0, so items can't be swiped and
            // onSwiped has no work to do.
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = 0;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            // Only the first move of a gesture sets the origin. Later moves start from the row's
            // new position.
            if (dragFrom == -1) {
                dragFrom = from;
            }
            dragTo = to;
            return moveLayer(from, to);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // For example, dragging from 0 past 1 to 2 calls onMove(0,1) and then onMove(1,2),
            // which results in onLayerMoved(0,2). Dragging back to the starting row reports
            // nothing, and neither does a gesture with no move.
            if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
                reorderLayers(dragFrom, dragTo);
            }
            // Reset so the next gesture starts with no origin or target.
            dragTo = dragFrom = -1;
        }
    }

    /**
     * Row views: the layer thumbnail, the muted marker, and the background that shows the
     * current-layer highlight.
     */
    public class LayerViewHolder extends RecyclerView.ViewHolder {

        private SVGImageView filterImage;
        private ImageView layerImage;
        private View bgView;

        public LayerViewHolder(View itemView) {
            super(itemView);
            filterImage = (SVGImageView) itemView.findViewById(R.id.imgFilter);
            bgView = itemView.findViewById(R.id.viewBg);
            layerImage = (ImageView) itemView.findViewById(R.id.imgView);
        }
    }
}
