/*
 * Brush view that paints a selection mask over an image and previews it on a GPUImageView.
 * setBitmap prepares a downscaled input and a checkerboard preview. onProcessingChanged(true)
 * installs a tint-plus-mask filter chain, and onProcessingChanged(false) feeds the updated mask
 * back and switches to compare rendering when compare is active. Its menu view is inflated lazily
 * and kept for reuse.
 */
package com.solderia.rippleeffectmaker.view.stickers.blend;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.solderia.rippleeffectmaker.R;
import com.solderia.rippleeffectmaker.activities.CutoutActivity;
import com.solderia.rippleeffectmaker.enums.TouchMode;
import com.solderia.rippleeffectmaker.managers.BitmapUtils;
import com.solderia.rippleeffectmaker.opengl.GPUImageView;
import com.solderia.rippleeffectmaker.opengl.ShaderFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ColorFilter;
import com.solderia.rippleeffectmaker.opengl.filter.MaskFilter;
import com.solderia.rippleeffectmaker.opengl.photofilters.FilterGroup;
import com.solderia.rippleeffectmaker.view.CutoutView;
import com.solderia.rippleeffectmaker.view.EditToolView;
import com.solderia.rippleeffectmaker.view.customviews.UiControlTools;

public class MaskBrushView extends CutoutView implements UiControlTools.SliderListener {

	private float aspectRatio;

	private View populatedView;

	private MaskFilter maskFilter;

	private FilterGroup filterChain;

	private ColorFilter colorFilter;

	private boolean compareActive = false;

	private CutoutActivity cutoutActivity;

	private boolean fallbackPending = false;

	private Bitmap previewBitmap;

	public MaskBrushView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cutoutActivity = (CutoutActivity) context;
	}

	public View inflateView(EditToolView view) {
		// Inflation happens only on the first call; later calls return the same view without
		// binding the base view again.
		if (populatedView == null) {
			refreshMaskFromFilter();
			controlTools.setBaseView(view);
		}
		return populatedView;
	}

	public View getPopulatedView() {
		return populatedView;
	}

	protected void refreshMaskFromFilter() {
		populatedView = inflater.inflate(R.layout.view_creative_filter_menu, null);
		controlTools = (UiControlTools) populatedView.findViewById(R.id.maskOptions);
		controlTools.setOnTouchModeChangeListener(this);
		controlTools.setSelectedTouchMode(getTouchMode());
		// The menu starts hidden, and BlendColorView.onDone makes it visible.
		populatedView.setVisibility(GONE);
	}

	public void setGPUImageView(GPUImageView view) {
		this.gpuImageView = view;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setBitmap(Bitmap bitmap) {
		// inputBitmap and sourceBitmap share the downscaled copy, while aspectRatio comes from the
		// original, so 1200x800 gives 1.5.
		this.inputBitmap = BitmapUtils.scaleDownForProcessing(bitmap);
		this.sourceBitmap = this.inputBitmap;
		setRawMaskEnabled();
		aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
		touchMode = TouchMode.FG_MODE;
		// setGPUImageView must be called before this; otherwise previewBitmap stays unset, and
		// commitStroke depends on it.
		if (gpuImageView != null) {
			previewBitmap = BitmapUtils.fitWithCheckerboard(inputBitmap, gpuImageView.getWidth(), gpuImageView.getHeight());
			gpuImageView.processImage(inputBitmap);
			gpuImageView.requestRender();
		}
		super.setBitmap(inputBitmap);
	}

	@Override
	protected void onProcessingChanged(boolean processing) {
		if (processing) {
			// A fresh chain is built for each processing run. The tint is added before the mask
			// filter, which receives the input image and the current mask.
			filterChain = new FilterGroup();
			filterChain.clearFilters();
			colorFilter = new ColorFilter(ContextCompat.getColor(cutoutActivity, R.color.blue_alpha_60));
            maskFilter = new MaskFilter();
            maskFilter.setBitmap(inputBitmap);
            maskFilter.setMaskBitmap(maskBitmap);
            filterChain.addFilter(colorFilter);
            filterChain.addFilter(maskFilter);
            gpuImageView.setFilter(filterChain);
		}
		else {
			// Relies on the maskFilter built at an earlier processing start; maskBitmap is passed
			// in again so that the filter sees the latest strokes before rendering.
			maskFilter.reset();
            maskFilter.setMaskBitmap(maskBitmap);
            gpuImageView.requestRender();
            // Compare mode takes priority over the pending downscaled view.
            if (compareActive) {
                commitStroke();
            }
			else if (fallbackPending) {
            	prepareDownscaled();
			}
		}
	}

	public void refreshPreview() {
		gpuImageView.processImage(inputBitmap);
		gpuImageView.setFilter(filterChain);
		// Restores the input image and the stroke filter chain, then runs the end-of-processing
		// step, which reapplies compare rendering if compare is active.
		onProcessingChanged(false);
	}

	public boolean refreshMaskAfterSelect() {

		// Each call flips compare mode and clears any pending fallback; the returned state drives
		// the swatch colour in BlendColorView.
		compareActive = !compareActive;
		fallbackPending = false;
		if (compareActive) {
			commitStroke();
		}
		else {
			refreshPreview();
		}
		return compareActive;
	}

    public void prepareDownscaled() {
        ShaderFilter subregionFilter = new ShaderFilter();
        subregionFilter.setBitmap(maskBitmap);
        gpuImageView.setFilter(subregionFilter);
    }

	private void commitStroke() {
		MaskFilter compareFilter = new MaskFilter();
		// Compare rendering applies the current mask to the checkerboard preview instead of the
		// input image.
		compareFilter.setBitmap(previewBitmap);
		compareFilter.setMaskBitmap(maskBitmap);
		gpuImageView.setFilter(compareFilter);
	}

	@Override
	public void onStrokeStarted() {
		cutoutActivity.onEditStarted();
	}

	@Override
	public void onModeChanged() {
		cutoutActivity.onStickerChanged();
	}

	public View getOverlappingView() {
		return this;
	}


}
