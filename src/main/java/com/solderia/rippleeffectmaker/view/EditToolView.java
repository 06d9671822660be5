/*
 * Serves as the abstract base for editing tool panels shown inside a toolbar fragment. The
 * constructor binds the hosting activity, the fragment, an inflater, the application singleton and
 * a per-instance executor, and each subclass supplies its menu view through getPopulatedView.
 * Every other hook has a default here, either a no-op or a fixed answer, so a subclass overrides
 * only the lifecycle, undo, overlay and touch-mode hooks it needs. Zoom is a plain flag shared by
 * toggleZoom, isZoom and setIsZoom. handleBack closes the fragment's alternate toolbar before it
 * lets the back press pass on.
 */
package com.solderia.rippleeffectmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.application.BaseApplication;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.managers.ExecutorFactory;
import com.solderia.rippleeffectmaker.opengl.video.VideoGPUImageView;

import java.util.concurrent.ExecutorService;

public abstract class EditToolView extends LinearLayout implements View.OnClickListener {
    protected View contentView;
    protected boolean isZoomEnabled;
    protected BaseApplication application;
    protected AppBaseActivity activity;
    protected ToolbarFragment fragment;
    protected LayoutInflater inflater;
    protected int taskId;
    protected ExecutorService executor;

    public EditToolView(Context context, ToolbarFragment fragment) {
        this(context, fragment, null, 0);
    }

    public EditToolView(Context context, ToolbarFragment fragment, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be an AppBaseActivity; any other Context makes this cast throw
        // ClassCastException, so the view cannot be built from an application context.
        this.activity = (AppBaseActivity) context;
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(activity);
        this.taskId = activity.getTaskId();
        this.application = BaseApplication.getInstance();
        this.executor = ExecutorFactory.createSingleThreadExecutor();

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The success flag is not consulted: a non-null callback's onTap fires whether success is true
     * or false, and a null callback is ignored.
     */
    public void notifyCallback(boolean success, Callbacks.EmptyCallback callback) {
        if (callback != null) {
            callback.onTap();
        }

    }

    public void toggleZoom() {
        isZoomEnabled = !isZoomEnabled;
    }

    public boolean isZoom() {
        return isZoomEnabled;
    }

    public void setIsZoom(boolean zoom) {
        isZoomEnabled = zoom;
    }

    public abstract View getPopulatedView();

    public String getScreenName() {
        return this.activity.getResources().getString(R.string.ga_ripple);
    }

    public View getOverlappingView() {
        return null;
    }

    public void setBitmap(Bitmap bitmap) {

    }

    public boolean canUndo() {
        return false;
    }

    public void onSelectedChanged(boolean selected) {

    }

    public void onSaveState() {

    }

    public void onHide() {

    }

    public void onShow() {

    }

    /**
     * Returns true, consuming the back press, only when the fragment exists and its alternate
     * toolbar is currently VISIBLE; that panel is then hidden. In every other case it returns
     * false, so the caller handles back itself.
     */
    public boolean handleBack() {
        if (this.fragment != null && this.fragment.getAltToolbar() != null && this.fragment.getAltToolbar().getVisibility() == VISIBLE) {
            PanelAnimator.hideToolbarPanel(this.fragment);
            return true;
        }

        return false;
    }

    public void onApply() {

    }

    public void onReset() {

    }

    public boolean hasOverlay() {
        return false;
    }

    public boolean hasUnsavedChanges() {
        return false;
    }

    public boolean canSwitchTool() {
        return false;
    }

    public TouchMode getTouchMode() {
        return null;
    }

    public TouchMode getDefaultTouchMode() {
        return null;
    }

    public void onDeactivated() {

    }

    public void onActivated() {

    }

    public void setDefaultPage(String tag) {

    }

    public void setGPUImageView(VideoGPUImageView gpuImageView) {

    }

    public boolean isSaved() {
        return true;
    }

    public void onPause() {

    }

}
