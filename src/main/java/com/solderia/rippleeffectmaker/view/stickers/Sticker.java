/*
 * Gson model for one sticker image with a list of blend configurations. It tracks which
 * configuration is current and exposes that configuration's blend type and opacity through the
 * Blendable methods. getBlendType loads the current configuration lazily, once, and nextConfig
 * steps through the list cyclically; both overwrite the shared blendType and opacity fields.
 */
package com.solderia.rippleeffectmaker.view.stickers;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.Blendable;
import com.solderia.rippleeffectmaker.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Sticker implements Serializable, Blendable {

	private static final long serialVersionUID = 1L;

	@SerializedName("imgUrl")
	private String imgUrl;
	@SerializedName("thumbUrl")
	private String thumbUrl;

	@SerializedName("contentUrl")
	private String contentUrl;

	private int placeholderRes;

	@SerializedName("productImageId")
	private String productImageId;

	@SerializedName("configList")
	private ArrayList<Config> configList;


	private int selectedIndex = -1;

	private int configIndex = 0;

	private float opacity = 0.33f;

	private int blendType = -1;

	private boolean configLoaded;

	

	@Override
	public float getOpacity(float defaultOpacity) {

		return opacity;
	}
	
	@Override
	public int getBlendType() {
		// Runs once per instance; with no configurations it falls back to blend type 0 and opacity
		// 0.33f.
		if (!configLoaded) {
			configLoaded = true;
			if (configList != null && configList.size() > 0) {
				blendType = configList.get(configIndex).getBlendType();
				// Opacity arrives as a string, so a non-numeric value throws
				// NumberFormatException.
				opacity = Float.parseFloat(configList.get(configIndex).getOpacity());
			} else {
				blendType = 0;
				opacity = 0.33f;
			}
		}
		return blendType;
	}

	public int getPlaceholderRes() {
		return placeholderRes > 0 ? placeholderRes : R.drawable.ic_placeholder_lightx;
	}

	public void reset() {

	}

	@Override
	public int nextConfig() {
		if (configList != null && configList.size() > 0) {
			// The index wraps around: with three configs, index 2 advances to 3 and is reset to 0.
			configIndex++;
			if (configIndex >= configList.size()) {
				configIndex = 0;
			}
			blendType = getConfigList().get(configIndex).getBlendType();
			opacity = Float.parseFloat(getConfigList().get(configIndex).getOpacity());
		}
		else {
			blendType = 0;
			opacity = 0.33f;
		}
		return blendType;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}


	public String getProductImageId() {
		return productImageId;
	}

	public String getImageUrl(boolean v3) {
		// contentUrl is preferred only when v3 is false and contentUrl is non-empty; otherwise
		// imgUrl is returned.
		if (!v3 && !TextUtils.isEmpty(contentUrl)) {
			return contentUrl;
		}
		return imgUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public ArrayList<Config> getConfigList() {
		return configList;
	}

	public static class Config implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("blendType")
		private int blendType;
		@SerializedName("opacity")
		private String opacity;

		public int getBlendType() {
			return blendType;
		}

		public String getOpacity() {
			return opacity;
		}
	}

	@Override
	public void setOpacity(float value) {
		this.opacity = value;
	}
}
