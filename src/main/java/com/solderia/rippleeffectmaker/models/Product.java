/*
 * Describes one purchasable item parsed by Gson, which can later be joined with store SkuDetails
 * through setSkuDetails. The overridden URL getters return other fields: the preview slot gives
 * the product id as text and the image slot gives the display name.
 */
package com.solderia.rippleeffectmaker.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.solderia.rippleeffectmaker.payment.SkuDetails;

public class Product extends BusinessObject {
    private static final long serialVersionUID = 1L;

    @SerializedName("productId")
    private int productId;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("thumbUrl")
    private String thumbUrl;

    @SerializedName("skuId")
    private String skuId;

    @SerializedName("discount")
    private double discount;

    @SerializedName("tenureMonths")
    private int tenureMonths;

    @SerializedName("lifeTime")
    private int lifeTime;

    /**
     * Has no SerializedName; it is set through setSkuDetails, and getSkuId prefers it over the
     * JSON skuId.
     */
    private SkuDetails skuDetails;

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    @Override
    public String getPreviewUrl() {
        return String.valueOf(productId);
    }

    @Override
    public String getImageUrl() {
        return displayName;
    }

    @Override
    public String getThumbnailUrl() {
        return thumbUrl;
    }

    /**
     * Prefers the store details' sku when it is non-empty, else falls back to the JSON skuId; for
     * example, an empty store sku with skuId set yields skuId.
     */
    public String getSkuId() {
        if (skuDetails != null && !TextUtils.isEmpty(skuDetails.getSku())) {
            return skuDetails.getSku();
        }
        return skuId;
    }

    public double getDiscount() {
        return discount;
    }

    public int getTenureMonths() {
        return tenureMonths;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /**
     * Only the exact value 1 counts; 0 or any other number reads as false.
     */
    public boolean isLifeTime() {
        return lifeTime == 1;
    }
}
