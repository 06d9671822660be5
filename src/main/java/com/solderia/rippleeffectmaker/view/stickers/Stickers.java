/*
 * Gson model for a sticker pack: its product metadata, its list of Sticker images and its download
 * progress. The ProductItem accessors map onto these fields, and the constructor builds a pack
 * from a category id, a name and a position.
 */
package com.solderia.rippleeffectmaker.view.stickers;

import com.android.volley.UrlTypes;
import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.ProductItem;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.util.FilterCreater;

import java.util.ArrayList;

public class Stickers extends Base implements ProductItem {

	private static final long serialVersionUID = 1L;

	public enum ProductType {
		SIGNIN_UNLOCK, PAID, FREE
	}
	@SerializedName("productId")
	private String productId;
	@SerializedName("displayName")
	private String displayName;
	@SerializedName("thumbUrl")
	private String thumbUrl;
	@SerializedName("videoId")
	private String videoId;

	@SerializedName("skuId")
	private String skuId;

	@SerializedName("pro")
	private int proLevel;

	@SerializedName("primaryCategoryId")
	private int primaryCategoryId;

	/**
	 * The image list is read from either a "body" key or a "storeProductImages" key.
	 */
	@SerializedName(value = "body", alternate = "storeProductImages")
	private ArrayList<Sticker> stickerImages;

	private FilterCreater.FilterType filterType;

	private int status;

	/**
	 * Progress starts at 0 and changes only through setProgress.
	 */
	private int progress = 0;

	private int position;

	public int getStatus() {
		return status;
	}

	public FilterCreater.FilterType getFilterType() {
		return filterType;
	}

	public Stickers(int categoryId, String databaseName, int index) {
		// productId and displayName hold the category id and the name, which getPreviewUrl and
		// getImageUrl return as they are.
		productId = String.valueOf(categoryId);
		this.displayName = databaseName;
		position = index;
	}

	@Override
	public String getPreviewUrl() {
		return productId;
	}

	public ArrayList<Sticker> getStickerImages() {
		return stickerImages;
	}

	@Override
	public ArrayList getChildItems() {
		return stickerImages;
	}

	public void setStickerImages(ArrayList<Sticker> stickerImages) {
		this.stickerImages = stickerImages;
	}

	@Override
	public String getThumbnailUrl() {
		return thumbUrl;
	}

	public UrlTypes.TYPE getUrlType() {
		// primaryCategoryId is used as an ordinal, so a value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		return UrlTypes.TYPE.values()[primaryCategoryId];
	}

	@Override
	public String getImageUrl() {
		return displayName;
	}

	public String getSkuId() {
		return skuId;
	}

	public ProductType getProductType() {
		// Pro level 0 maps to FREE and 1 to PAID; 2 and any other value map to SIGNIN_UNLOCK.
		switch (proLevel) {
			case 0 :
				return ProductType.FREE;
			case 1 :
				return ProductType.PAID;
			case 2 :
				return ProductType.SIGNIN_UNLOCK;
		}
		return ProductType.SIGNIN_UNLOCK;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getProductId() {
		return productId;
	}
}
