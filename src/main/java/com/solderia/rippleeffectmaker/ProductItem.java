package com.solderia.rippleeffectmaker;

import java.util.ArrayList;

/**
 * A store product (sticker, overlay or frame pack) with its pictures and child items.
 */
public interface ProductItem {

    String getPreviewUrl();

    ArrayList getChildItems();

    String getThumbnailUrl();

    String getImageUrl();
}
