/*
 * Binds rows of sticker packs for a store or downloads screen: a header, a price/action label, an
 * optional info button and a horizontal strip of thumbnails. Taps come back through onClick. A
 * thumbnail starts selecting one sticker, and the label starts buying, downloading or deleting the
 * whole pack. Both go through handleStickerClick. It buys first when the pack has an SKU without
 * entitlement, fetches the pack's files one at a time through downloadNextFile when the pack is
 * not downloaded, and otherwise selects or deletes. A modal dialog shows progress. The
 * downloadListener field, replaced on every tap, receives progress, completion and cancel, and
 * shares the cancelled flag with this adapter.
 */
package com.solderia.rippleeffectmaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.UrlTypes;
import com.android.volley.VolleyError;
import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.ProductActivity;
import com.solderia.rippleeffectmaker.constants.Constants;
import com.solderia.rippleeffectmaker.feed.FeedLoader;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.DownloadsFragment;
import com.solderia.rippleeffectmaker.fragments.StoreFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.login.FollowManager;
import com.solderia.rippleeffectmaker.login.LoginManager;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.models.UserInfo;
import com.solderia.rippleeffectmaker.payment.PurchaseManager;
import com.solderia.rippleeffectmaker.util.AppUtils;
import com.solderia.rippleeffectmaker.util.DeviceCapability;
import com.solderia.rippleeffectmaker.util.FilterCreater;
import com.solderia.rippleeffectmaker.util.FontUtils;
import com.solderia.rippleeffectmaker.view.stickers.LightxImageView;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;
import com.solderia.rippleeffectmaker.view.svg.SVGImageView;

import java.util.ArrayList;

public class StickerAdapter extends EditToolView implements View.OnClickListener,
        PurchaseManager.FinishListener {

    /**
     * Rebuilt on every showDownloadProgress call, with any previous dialog dismissed first, so
     * this field always holds the latest one.
     */
    private LoadingDialog downloadDialog;
    private int scrollLayoutRes = R.layout.view_horizontal_scroll_container_details;

    private int visibleCount = 8;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * downloadSticker relies on it to come back from its worker thread before touching views.
     */
    private Handler handler;
    /**
     * Set to true by either listener's onFinish; both listeners check it before updating progress
     * or the host.
     */
    boolean cancelled = false;

    /**
     * onClick assigns this before it calls handleStickerClick, because some branches call the
     * listener at once.
     */
    private Callbacks.ProgressListener downloadListener;

    ToolbarFragment host;

    public StickerAdapter(Context context, ToolbarFragment host) {
        super(context, host);

        this.host = host;
        handler = new Handler();
    }

    /**
     * The price label's listener is set once here; bindStickerView only swaps its tag, so one
     * listener serves every recycled row.
     */
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = inflateItemView(scrollLayoutRes, parent);


        StickerViewHolder holder = new StickerViewHolder(view);
        HorizontalRecyclerView.ItemAdapter itemAdapter = holder.horizontalList.getAdapter(holder.itemView.getContext(), 0);
        holder.horizontalList.setAdapter(itemAdapter);
        holder.priceText.setOnClickListener(this);

        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, holder.priceText, holder.headerText);

        return holder;
    }

    /**
     * With no parent, the view is inflated against this view for layout params but not attached,
     * because the flag is false.
     */
    public View inflateItemView(int layoutRes, ViewGroup parent) {
        View view;
        if (parent != null) {
            view = inflater.inflate(layoutRes, parent, false);
        } else {
            view = inflater.inflate(layoutRes, this, false);
        }

        FontUtils.applyFontRecursively(activity, view);
        return view;
    }


    public void bindStickerView(RecyclerView.ViewHolder holder, final Stickers stickers, final int position) {
        final StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

        TextView headerText = stickerViewHolder.headerText;

        // Hidden on every bind; nothing in this adapter makes it visible.
        stickerViewHolder.progressBar.setVisibility(View.GONE);

        // The header text is the pack's getImageUrl value; an empty value hides the header.
        if (!TextUtils.isEmpty(stickers.getImageUrl())) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(stickers.getImageUrl());
        } else {
            headerText.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(stickers.getVideoId()) && host instanceof StoreFragment) {
            stickerViewHolder.infoButton.setOnClickListener(this);
            stickerViewHolder.infoButton.setTag(stickers);
            stickerViewHolder.infoButton.setVisibility(View.VISIBLE);
        } else {
            stickerViewHolder.infoButton.setVisibility(View.GONE);
        }


        // onClick reads the pack from these tags, since this adapter is the click listener for all
        // rows.
        stickerViewHolder.priceText.setTag(stickers);
        holder.itemView.setTag(stickers);

        updateButtonState(stickers, holder);

        if (stickers.getStickerImages() != null && stickers.getStickerImages().size() > 0) {


            // Stores the adapter position in the pack. Later downloads, deletes and purchases pass
            // it back to host.onTabSelected2 or onPageSelected2. It is only set when the pack has
            // stickers.
            stickers.setProgress(position);

            final ArrayList<Sticker> stickerList = stickers.getStickerImages();
            stickerViewHolder.horizontalList.setAdapterData(visibleCount, stickerList.size(), new HorizontalRecyclerView.ItemBinder() {
                @Override
                public View bindView(int groupIndex, int index, RecyclerView.ViewHolder holder) {

                    // Each thumbnail is card_width_small wide and wraps its height.
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams((int) getResources().getDimension(R.dimen.card_width_small), ViewGroup.LayoutParams.WRAP_CONTENT);

                    Sticker sticker = stickerList.get(index);

                    // The margin reads the full onboard_padding_12 value again, but stickers and
                    // frames get a third of it as inner padding; if it resolves to 12 px, the
                    // margin is 12 and the padding is 12 / 3 = 4 on each side.
                    int gap = (int) getResources().getDimension(R.dimen.onboard_padding_12);
                    layoutParams.setMargins((int) getResources().getDimension(R.dimen.onboard_padding_12),
                            gap, 0, 0);


                    if (UrlTypes.TYPE.sticker == stickers.getUrlType() || UrlTypes.TYPE.frame == stickers.getUrlType()) {
                        gap = gap / 3;
                        holder.itemView.setPadding(gap, gap, gap, gap);
                    } else {
                        holder.itemView.setPadding(0, 0, 0, 0);
                    }


                    // The item view must be both a LightxImageView and an SVGImageView, or these
                    // casts throw ClassCastException.
                    holder.itemView.setLayoutParams(layoutParams);
                    ((LightxImageView) holder.itemView).setScaleType(ImageView.ScaleType.FIT_CENTER);

                    holder.itemView.setBackground(ContextCompat.getDrawable(activity, R.drawable.rounded_corner_bg_white));
                    ((SVGImageView) holder.itemView).setImageURI(sticker.getThumbUrl());
                    // The id_stickers tag is how onClick tells a thumbnail from the price label;
                    // id_position holds the index, and the plain tag holds the sticker itself.
                    holder.itemView.setTag(R.id.id_stickers, stickers);
                    holder.itemView.setTag(R.id.id_position, index);
                    holder.itemView.setTag(sticker);
                    holder.itemView.setOnClickListener(StickerAdapter.this);

                    return holder.itemView;
                }
            });

        }
    }


    /**
     * Label for an unlocked pack: a store host shows "downloaded", and any other host offers
     * delete.
     */
    private int getDownloadedText() {
        if (host instanceof StoreFragment) {
            return R.string.string_downloaded;
        } else {
            return R.string.delete;
        }
    }

    /**
     * Sets the label from premium state, SKU, entitlement and unlock state. Premium users see
     * downloaded/delete or download. Non-premium users with an owned SKU see downloaded/delete or
     * purchased. An unowned SKU shows the price or the buy text. A pack with no SKU shows
     * downloaded/delete or download only if it is accessible; otherwise the label keeps whatever
     * text and visibility the recycled holder last had.
     */
    private void updateButtonState(final Stickers stickers, RecyclerView.ViewHolder holder) {

        String paymentId = stickers.getSkuId();


        if (!LoginManager.getInstance().isPremium()) {
            if (!TextUtils.isEmpty(paymentId)) {
                if (PurchaseManager.getInstance().hasEntitlement(paymentId)) {
                    StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                    stickerViewHolder.priceText.setVisibility(View.VISIBLE);
                    if (FollowManager.getInstance().isStickerUnlocked(stickers.getProductId())) {
                        stickerViewHolder.priceText.setText(getDownloadedText());
                    } else {
                        stickerViewHolder.priceText.setText(R.string.string_purchased);
                    }
                } else {
                    StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                    stickerViewHolder.priceText.setVisibility(View.VISIBLE);
                    String price = PurchaseManager.getInstance().getPrice(paymentId);

                    // When the purchase manager returns no price string, the generic buy text is
                    // shown instead.
                    if (!TextUtils.isEmpty(price)) {
                        stickerViewHolder.priceText.setText(price);
                    } else {
                        stickerViewHolder.priceText.setText(activity.getResources().getString(R.
                                string.string_buy));
                    }
                }

            } else if (isAccessible(stickers)) {
                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                stickerViewHolder.priceText.setVisibility(View.VISIBLE);
                if (FollowManager.getInstance().isStickerUnlocked(stickers.getProductId())) {
                    stickerViewHolder.priceText.setText(getDownloadedText());
                } else {
                    stickerViewHolder.priceText.setText(R.string.string_download);
                }
            }
        } else {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
            stickerViewHolder.priceText.setVisibility(View.VISIBLE);
            if (FollowManager.getInstance().isStickerUnlocked(stickers.getProductId())) {
                stickerViewHolder.priceText.setText(getDownloadedText());
            } else {
                stickerViewHolder.priceText.setText(R.string.string_download);
            }
        }

    }


    /**
     * Purchase gate first, then download status. After a successful purchase the method calls
     * itself with a null sticker, so a thumbnail tap on an unpaid pack fetches the whole pack. The
     * SelectionDownloadListener set by onClick is still in place, so when the pack finishes it
     * selects the tapped sticker.
     */
    private void handleStickerClick(final Stickers stickers, final Sticker sticker) {

        if (!TextUtils.isEmpty(stickers.getSkuId()) && !PurchaseManager.getInstance().hasEntitlement(stickers.getSkuId())) {

            if (!AppUtils.isNetworkConnected()) {
                activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                return;
            }

            startPurchase(stickers, new PurchaseManager.FinishListener() {
                @Override
                public void onFinished(int result) {
                    // Any nonzero result goes to handleDownloadError, which reacts to only one
                    // code.
                    if (result == 0) {
                        refreshHostFragment();
                        host.onTabSelected2(stickers.getProgress());
                        handleStickerClick(stickers, null);
                    } else {
                        handleDownloadError(result);
                    }
                }
            });
            return;
        }

        // Besides 2 and -1, status 0 is set before a fresh fetch and 1 after a failed file.
        int downloadStatus = FollowManager.getInstance().getStickerStatus(stickers.getProductId());

        // status 2: the pack is already downloaded
        if (downloadStatus != 2) {

            if (!AppUtils.isNetworkConnected()) {
                activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
                return;
            }

            // Whole-pack path: register or reset the pack, open the dialog at 0 of N, and start
            // the chain at index 0. A null image list gives N = 0, and downloadNextFile then goes
            // straight to completion.
            if (sticker == null) {
                // status -1: the pack is not yet known to the download list
                if (downloadStatus == -1) {
                    FollowManager.getInstance().saveSticker(stickers);
                } else {
                    FollowManager.getInstance().setStickerStatus(stickers.getProductId(), 0);
                }
                showDownloadProgress(0, stickers.getStickerImages() == null ? 0 : stickers.getStickerImages().size());
                downloadNextFile(stickers, 0);

            } else {
                // Both outcomes call onStart, and SelectionDownloadListener then decides from the
                // stored overlay path whether to return the selection or show a network error.
                activity.uploadSticker(sticker, stickers, new Callbacks.ResultCallback() {
                    @Override
                    public void onSuccess(String url) {
                        if (downloadListener != null)
                            downloadListener.onStart();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (downloadListener != null)
                            downloadListener.onStart();
                    }
                });
            }
        } else {
            // Thumbnail on a downloaded pack: select at once. A label tap deletes only in a
            // downloads host; in a store host it does nothing.
            if (sticker != null) {
                downloadListener.onStart();
            } else {
                if (host instanceof DownloadsFragment) {
                    confirmDelete(stickers);
                }
            }
        }
    }

    /**
     * Removes the pack's record and stored overlay on a worker thread, then on the handler thread
     * hides the activity progress and refreshes the pack's row. A store host uses onTabSelected2;
     * a downloads host uses onPageSelected2, then onPrepare. Both listeners also call this on
     * cancel.
     */
    final void downloadSticker(final Stickers stickers) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                FollowManager.getInstance().removeSticker(stickers.getProductId());
                MediaStorageManager.getInstance().clearOverlay(stickers.getProductId());

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        activity.hideProgress();

                        if (host instanceof StoreFragment) {
                            host.onTabSelected2(stickers.getProgress());
                        } else if (host instanceof DownloadsFragment) {
                            host.onPageSelected2(stickers.getProgress());
                            host.onPrepare();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Clicking either AlertDialog button also dismisses the dialog, so the empty negative handler
     * just closes it.
     */
    public void confirmDelete(final Stickers stickers) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.CustomDialogTheme);

        alert.setMessage(activity.getString(R.string.delete_download_message));

        alert.setPositiveButton(activity.getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Shown before the background removal; downloadSticker hides it when it posts
                // back.
                activity.showDefaultProgress(false);
                downloadSticker(stickers);

            }
        });

        alert.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });

        alert.create().show();
    }

    /**
     * Runs only while the activity is active, and is posted to the handler. The dialog cannot be
     * closed by back or an outside tap, so its cancel text is the only exit; that routes to the
     * listener's onFinish. Any exception while building the dialog is swallowed, leaving no
     * dialog.
     */
    public void showDownloadProgress(final int current, final int total) {

        if (activity.isActivityActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (downloadDialog != null && downloadDialog.isShowing())
                            downloadDialog.dismiss();

                        downloadDialog = new LoadingDialog(activity, "", R.layout.layout_overlay_download, -1);
                        TextView progressText = (TextView) downloadDialog
                                .findViewById(R.id.progress);

                        TextView downloading = (TextView) downloadDialog
                                .findViewById(R.id.downloading);

                        TextView downloadingWarning = (TextView) downloadDialog
                                .findViewById(R.id.downloadingWarning);

                        TextView cancel = (TextView) downloadDialog
                                .findViewById(R.id.cancel);

                        cancel.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (downloadListener != null)
                                    downloadListener.onFinish();

                            }
                        });

                        FontUtils.applyFont(activity, FontUtils.Fonts.CUSTOM_FONT_REGULAR, progressText, cancel, downloading, downloadingWarning);
                        downloadDialog.setCancelable(false);
                        downloadDialog.show();
                        // Called after show so that its isShowing check passes and the initial
                        // numbers appear.
                        updateDownloadProgress(current, total);
                    } catch (Exception ex) {

                    }
                }
            });
        }
    }

    /**
     * Goes through the same handler as showDownloadProgress, so a hide queued after a pending show
     * runs after it and is not lost.
     */
    public void hideDownloadProgress() {
        if (activity.isActivityActive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Example: current 3, total 12 gives (int)(300f / 12) = 25 on the ring and "3/12" as text.
     * Does nothing unless the dialog is showing and has the ring view.
     */
    public void updateDownloadProgress(final int current, final int total) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (downloadDialog != null && downloadDialog.isShowing()) {
                    CircularProgressBar percentProgress = (CircularProgressBar) downloadDialog
                            .findViewById(R.id.percentProgress);
                    TextView progressText = (TextView) downloadDialog
                            .findViewById(R.id.progress);

                    if (percentProgress != null) {
                        int value = (int) (current * 100f / total);
                        percentProgress.setProgress(value);
                        progressText.setText(current + "/" + total);

                    }

                }
            }
        });
    }

    /**
     * Fetches one file at a time; each load callback starts the next index. A failed file marks
     * status 1 but the chain goes on. For a pack of 3 the listener gets 0, 1 and 2; the call with
     * index 3 clears the overlay, unlocks the pack, hides the dialog and calls onStart. So the
     * dialog never reads 3/3.
     */
    private void downloadNextFile(final Stickers stickers, final int index) {

        if (stickers.getStickerImages() != null && index < stickers.getStickerImages().size()) {

            if (downloadListener != null) {
                downloadListener.onPercent(index);
            }
            Sticker sticker = stickers.getStickerImages().get(index);

            FeedLoader.getInstance().loadCachedFile(sticker.getImageUrl(DeviceCapability.getInstance().isHdMode()), sticker.getProductImageId(), stickers.getProductId(), new Callbacks.ResultCallback() {
                @Override
                public void onSuccess(String url) {
                    downloadNextFile(stickers, index + 1);
                }

                @Override
                public void onError(VolleyError error) {
                    FollowManager.getInstance().setStickerStatus(stickers.getProductId(), 1);
                    downloadNextFile(stickers, index + 1);
                }
            }, null);
        } else {

            if (activity instanceof ProductActivity) {
                ((ProductActivity) activity).clearOverlay();
            }

            FollowManager.getInstance().unlockSticker(stickers.getProductId());
            hideDownloadProgress();
            if (downloadListener != null) {
                downloadListener.onStart();
            }
        }
    }

    /**
     * Free packs are always accessible; without an SKU, access needs a login; otherwise it needs
     * entitlement for the SKU.
     */
    private boolean isAccessible(Stickers stickers) {

        if (stickers.getProductType() == Stickers.ProductType.FREE) {
            return true;
        } else if (TextUtils.isEmpty(stickers.getSkuId())) {
            return LoginManager.getInstance().isLoggedIn();
        } else {
            return PurchaseManager.getInstance().hasEntitlement(stickers.getSkuId());
        }
    }


    /**
     * Success refreshes the store list and clears a ProductActivity's overlay; handleStickerClick
     * passes startPurchase its own listener instead of this one.
     */
    @Override
    public void onFinished(int result) {

        if (result == 0) {
            refreshHostFragment();
            if (activity instanceof ProductActivity) {
                ((ProductActivity) activity).clearOverlay();
            }

        } else {

            handleDownloadError(result);

        }
    }

    /**
     * Only result -1005, and only in a store host, gets a response; other error codes are ignored
     * here.
     */
    private void handleDownloadError(int result) {
        if (result == -1005) {
            if (host instanceof StoreFragment)
                ((StoreFragment) host).showIntroPopup(false);
        }
    }

    @Override
    public View getPopulatedView() {
        // Rows come from createViewHolder and bindStickerView instead.
        return null;
    }

    @Override
    public void onClick(View view) {
        // A sticker cell picks that sticker; the price label buys, downloads or deletes the pack.
        // The info button has no action in this adapter.
        Object pack = view.getTag(R.id.id_stickers);
        // The listener is built before handleStickerClick, because the downloaded-pack branch
        // calls onStart synchronously.
        if (pack instanceof Stickers) {
            downloadListener = new SelectionDownloadListener(this, (Stickers) pack, (Sticker) view.getTag());
            handleStickerClick((Stickers) pack, (Sticker) view.getTag());
        } else if (view.getId() != R.id.btnInfo && view.getTag() instanceof Stickers) {
            downloadListener = new DownloadProgressListener(this, (Stickers) view.getTag());
            handleStickerClick((Stickers) view.getTag(), null);
        }
    }

    /**
     * Puts the result on the activity and finishes it. The position comes from indexOf, which
     * gives -1 if the sticker is not in the list. The blend mode extra is added only when the pack
     * has a filter type. The opacity extra carries stickers.getStatus().
     */
    void returnSelectionResult(Sticker sticker, Stickers stickers, String path) {

        Intent intent = new Intent();
        intent.putExtra("SELECTED_STICKER_POSITION", stickers.getStickerImages().indexOf(sticker));


        FilterCreater.FilterType filterType = stickers.getFilterType();
        if (filterType != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("SELECTED_STICKER_BLENDMODE", filterType);
            intent.putExtras(bundle);
        }

        intent.putExtra("SELECTED_STICKER_OPACITY", stickers.getStatus());
        intent.putExtra("SELECTED_STICKER", sticker);
        intent.putExtra("SELECTED_PARENT_STICKER", stickers);
        intent.putExtra("SEARCH_IMAGE_RESPONSE", path);

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }


    /**
     * Entitlement is checked again after login, so an account that already owns the SKU gets a
     * toast and a refresh instead of a purchase flow; in that case the listener is never called.
     */
    private void startPurchase(final Stickers stickers, final PurchaseManager.FinishListener listener) {
        if (AppUtils.isNetworkConnected()) {
            activity.requireLoginWithType(new LoginManager.UserInfoCallback() {
                @Override
                public void onUserInfo(UserInfo user) {
                    if (!PurchaseManager.getInstance().hasEntitlement(stickers.getSkuId())) {
                        PurchaseManager.getInstance().launchPurchase(activity, listener, stickers.getSkuId());
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.already_access_to_product), Toast.LENGTH_SHORT).show();
                        refreshHostFragment();
                    }
                }
            }, Constants.LoginIntentType.START_PURCHASE);
        } else {
            activity.showNetworkError();
        }
    }

    /**
     * Only store hosts have a list to refresh; other hosts are left as they are.
     */
    private void refreshHostFragment() {
        if (host instanceof StoreFragment) {
            ((StoreFragment) host).refreshList();
        }
    }


    /**
     * Looks up the row's views once per holder so binding does no repeated findViewById calls.
     */
    public static class StickerViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout scrollContainer;
        public TextView priceText, headerText;
        public HorizontalRecyclerView horizontalList;
        public ProgressBar progressBar;
        public ImageView infoButton;

        public StickerViewHolder(View itemView) {
            super(itemView);
            scrollContainer = (RelativeLayout)
                    itemView.findViewById(R.id.layout_horzontal_scroll_container);

            priceText = (TextView) itemView.findViewById(R.id.tvPrice);
            progressBar = (ProgressBar) itemView.findViewById(R.id.seeallPgBar);
            headerText = (TextView) itemView.findViewById(R.id.header_text);
            horizontalList = (HorizontalRecyclerView) itemView.findViewById(R.id.horizontal_list_view);
            infoButton = (ImageView) itemView.findViewById(R.id.btnInfo);

        }
    }


}
