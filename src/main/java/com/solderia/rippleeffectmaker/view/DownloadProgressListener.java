/*
 * Relays progress of a whole-pack download, started from a pack's price label, back into
 * StickerAdapter. Progress updates and the host tab refresh are skipped once the adapter's shared
 * cancelled flag is set. onFinish, which the dialog's cancel button triggers, sets that flag,
 * closes the dialog and removes the pack.
 */
package com.solderia.rippleeffectmaker.view;

import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.view.stickers.Stickers;

class DownloadProgressListener extends Callbacks.ProgressListener {
    final StickerAdapter adapter;
    final Stickers     stickers;

    DownloadProgressListener(StickerAdapter adapter, Stickers stickers) {
        this.adapter = adapter;
        this.stickers = stickers;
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
