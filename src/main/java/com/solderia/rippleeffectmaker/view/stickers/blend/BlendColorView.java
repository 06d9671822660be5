/*
 * Edit tool that wraps a MaskBrushView, forwarding the bitmap, GPU view, touch mode and undo/redo
 * calls to it while managing a compare swatch, zoom state and back handling around it. The host
 * context must be a CutoutActivity. The swatch must be supplied through setBlackCompareView before
 * compare is toggled, because setCompareColor colours it directly.
 */
package com.solderia.rippleeffectmaker.view.stickers.blend;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.CutoutActivity;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.filter.Callbacks;
import com.solderia.rippleeffectmaker.fragments.RippleEditFragment;
import com.solderia.rippleeffectmaker.opengl.GPUImageView;
import com.solderia.rippleeffectmaker.view.EditToolView;

public class BlendColorView extends EditToolView implements Callbacks.SimpleCallback  {

	private MaskBrushView brushView;

	private ImageView blackCompareView;

	private TouchMode touchMode = TouchMode.FG_MODE;

	private CutoutActivity cutoutActivity;

	public BlendColorView(Context context) {
		super(context, null);
		this.cutoutActivity = (CutoutActivity) context;
		brushView = new MaskBrushView(context, null);
		// The brush reports its first touch back to this view through the SimpleCallback
		// interface.
		brushView.setFirstTouchListener(this);
	}
	@Override
	public View getPopulatedView() {
		return brushView.inflateView(this);
	}
	@Override
	public View getOverlappingView() {
		return brushView.getOverlappingView();
	}
	@Override
	public void setBitmap(Bitmap mRenderBitmap) {
		brushView.setBitmap(mRenderBitmap);
	}

	public void setGPUImageView(GPUImageView gpuImageView) {
		brushView.setGPUImageView(gpuImageView);
	}

	public Callbacks.ValueCallback getBrushSliderListener() {
		return brushView;
	}

	@Override
	public void onHide() {
		brushView.undo();
	}

	@Override
	public void onShow() {
		brushView.redo();
	}

	public void toggleCompare(GPUImageView gpuImageView) {
		// The GPU view argument is not used; the brush flips its compare state, and the returned
		// new state picks the swatch colour.
		setCompareColor(brushView.refreshMaskAfterSelect());
	}
	public void setBrushListener(Callbacks.EmptyCallback listener) {
		if (brushView!=null) {
			brushView.processAsync(listener);
		}
	}

	@Override
	public TouchMode getTouchMode() {
		if (brushView!=null) return brushView.getTouchMode();
		return TouchMode.FG_MODE;
	}

	@Override
	public TouchMode getDefaultTouchMode() {
		if (brushView!=null) return brushView.getDefaultTouchMode();
		return TouchMode.FG_MODE;
	}

	@Override
	public void onActivated() {
		super.onActivated();
		if (blackCompareView != null) {
			blackCompareView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean handleBack() {
		// When the base class does not consume the back press, the unsaved-changes dialog is shown
		// and the press is reported as handled; fragment must then be a RippleEditFragment.
		boolean res = super.handleBack();
		if (!res) {
			((RippleEditFragment)fragment).showUnsavedChangesDialog();
			return true;
		}
		return res;
	}

	public void setCompareColor(boolean showCompare) {
		// Blue marks compare as active, and the selected-icon colour marks it as inactive.
		blackCompareView.setBackgroundColor(ContextCompat.getColor(cutoutActivity, showCompare ? R.color.lightx_blue : R.color.icon_bg_selected));
	}

	@Override
	public void onDone() {
		// Requires inflateView to have run first, because that call creates the brush's populated
		// view.
		brushView.getPopulatedView().setVisibility(View.VISIBLE);
		cutoutActivity.hideSlider();
	}

	public boolean isBrushMode() {
		// Brush mode here means that the brush has a step to undo.
		return brushView.canUndo();
	}

	@Override
	public String getScreenName() {
		return cutoutActivity.getResources().getString(R.string.ga_blend_color);
	}

	@Override
	public void toggleZoom() {
		super.toggleZoom();
		// remember the brush mode while zooming and restore it afterwards
		if (isZoom()) {
			// The mode is saved before switching to zoom so that the second toggle can restore it:
			// a brush mode becomes TOUCH_ZOOM and returns when zoom turns off.
			touchMode = brushView.getTouchMode();
			brushView.setToolMode(TouchMode.TOUCH_ZOOM);
		} else {
			brushView.setToolMode(touchMode);
		}
	}

	public void setBlackCompareView(ImageView compareView) {
		this.blackCompareView = compareView;
		setCompareColor(false);
	}

	public void resetBrush(boolean resetZoom) {
		// resetZoom is not used; only the brush preview is rendered again.
		brushView.refreshPreview();
	}
}
