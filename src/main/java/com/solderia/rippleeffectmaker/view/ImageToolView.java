/*
 * Adapts the ripple editor to the EditToolView hooks. It owns one RippleEditorView, created in the
 * constructor with no attributes, and forwards each hook to one editor method. Those hooks include
 * the menu and overlay views, the bitmap, the GPU view, show, hide, activation, save state and
 * zoom. Back is always consumed here: when stroke points are present, the fragment, which must be
 * a RippleEditFragment, asks to confirm exit; otherwise an interstitial is scheduled and the
 * activity finishes.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.solderia.rippleeffectmaker.ads.AdManager;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.models.Post;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;

public class ImageToolView extends EditToolView {
    private RippleEditorView toolView;

    public ImageToolView(Context context, ToolbarFragment fragment) {
        super(context, fragment);
        toolView = new RippleEditorView(context, null);
    }

    @Override
    public View getPopulatedView() {
        return toolView.createMenuView();
    }

    @Override
    public View getOverlappingView() {
        return toolView.createMotionView();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        toolView.loadImage(bitmap);
    }

    @Override
    public void setGPUImageView(VideoGPUImageView gpuImageView) {
        toolView.setGpuImageView(gpuImageView);
    }

    @Override
    public void onActivated() {
        super.onActivated();
        toolView.releaseResources();
    }

    @Override
    public void onHide() {
        super.onHide();
        toolView.undo(null);
    }

    @Override
    public void onShow() {
        super.onShow();
        toolView.redo();
    }

    @Override
    public boolean canSwitchTool() {
        // The answer is whatever the editor's toggleRecording returns, so each query also runs
        // that editor call.
        return toolView.toggleRecording();
    }

    @Override
    public void onDeactivated() {
        toolView.shareIfReady();
    }

    @Override
    public boolean hasUnsavedChanges() {
        // Likewise, each unsaved-changes query runs toggleRemovePoints on the editor and returns
        // its result.
        return toolView.toggleRemovePoints();
    }

    public void setPost(Post post) {
        toolView.setPost(post);
    }

    @Override
    public void toggleZoom() {
        super.toggleZoom();
        // The editor receives the inverse of the zoom flag after toggling: turning zoom on passes
        // false, and turning it off passes true.
        toolView.restoreToolMode(!isZoom());
    }

    public void clearSelection() {
        toolView.updateMotionDuration();
    }

    @Override
    public void onSaveState() {
        toolView.postStory();
    }

    public void undoLast() {
        toolView.stopRecording();
    }

    public void setInverted(boolean inverted) {
        toolView.setShareOnLoad(inverted);
    }

    public boolean hasSelection() {
        return toolView.hasStrokePoints();
    }

    public void setCallback(Callbacks.EmptyCallback callback) {
        toolView.saveDraft(callback);
    }

    @Override
    public boolean isSaved() {
        return this.toolView.isSaved();
    }

    @Override
    public boolean handleBack() {
        if (hasSelection()) {
            ((RippleEditFragment) this.fragment).confirmExit();
        } else {
            AdManager.getInstance().scheduleInterstitial();
            this.activity.finish();
        }
        return true;
    }
}
