/*
 * Relays progress of a download started by tapping a single sticker thumbnail. Progress and start
 * events are dropped once the adapter's shared cancelled flag is set. On start it looks up the
 * stored overlay path for that sticker. A non-empty path is handed back to the calling activity,
 * which then finishes. An empty one shows a network error, and the host tab is refreshed either
 * way. onFinish cancels, closes the dialog and removes the pack.
 */
package com.solderia.rippleeffectmaker.view;

import android.text.TextUtils;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.MediaStorageManager;
import com.solderia.rippleeffectmaker.view.stickers.Sticker;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

class SelectionDownloadListener extends Callbacks.ProgressListener {
    final StickerAdapter adapter;
    final Stickers       stickers;
    final Sticker        sticker;

    SelectionDownloadListener(StickerAdapter adapter, Stickers stickers, Sticker sticker) {
        this.adapter = adapter;
        this.stickers = stickers;
        this.sticker = sticker;
    }

    @Override
    public void onPercent(int percent) {
        if (!adapter.cancelled) {
            adapter.updateDownloadProgress(percent, stickers.getStickerImages().size());
        }
    }

    @Override
    public void onStart() {
        if (!adapter.cancelled) {
            // StickerAdapter calls onStart from several places: after the whole pack is fetched,
            // after uploadSticker succeeds or fails, and at once for a pack that is already
            // downloaded.
            String path = MediaStorageManager.getInstance().getOverlayPath(stickers.getProductId(), sticker.getProductImageId());
            if (!TextUtils.isEmpty(path)) {
                adapter.returnSelectionResult(sticker, stickers, path);
            } else {
                adapter.activity.showErrorResource(R.string.NETWORK_ERROR_MESSAGE);
            }

            adapter.host.onTabSelected2(stickers.getProgress());
        }
    }

    @Override
    public void onFinish() {
        adapter.cancelled = true;
        adapter.hideDownloadProgress();
        adapter.downloadSticker(stickers);
    }
}
