/*
 * Holds the product list parsed from the "body" array and exposes it through getResults and
 * getProducts, which return the same list.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Products extends BusinessObject {

    private static final long serialVersionUID = 1L;

    @SerializedName("body")
    private ArrayList<Product> products;

    @Override
    public ArrayList<Product> getResults() {
        return products;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }

    /**
     * Collects each product's getSkuId in list order, so store details win where they are set; an
     * absent list gives an empty list, not null.
     */
    public ArrayList<String> getSkuIds() {
        ArrayList<String> skuIds = new ArrayList<>();
        if (products != null) {
            for (Product product : products) {
                skuIds.add(product.getSkuId());
            }
        }
        return skuIds;
    }
}
