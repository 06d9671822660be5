/*
 * Gson model for a store response whose "body" object holds the sticker packs and a promotional
 * SKU id; the accessors return null while body is absent.
 */
package com.solderia.rippleeffectmaker.view.stickers;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.models.Base;
import com.solderia.rippleeffectmaker.models.BusinessObject;

import java.util.ArrayList;

public class StickerList extends Base {

	private static final long serialVersionUID = 1L;

	@SerializedName("body")
	private Body body;

	@Override
	public ArrayList<Stickers> getItems() {
		if (body != null) {
			return body.storeProducts;
		}
		return null;
	}

	public class Body extends BusinessObject {
		private static final long serialVersionUID = 1L;

		@SerializedName("storeProducts")
		private ArrayList<Stickers> storeProducts;

		@SerializedName("promotionalSkuId")
		private String promotionalSkuId;

		
	}

	public void setStickers(ArrayList<Stickers> storeProducts) {
		if (body == null) {
			// Body is created on demand, so setting stickers also works when no body was
			// deserialized.
			body = new Body();
		}
		body.storeProducts = storeProducts;
	}

	public String getPromotionalSkuId() {
		if (body != null) {
			return body.promotionalSkuId;
		}
		return null;
	}
}
