/*
 * Base subtype for list-style results that adds getResults, which returns null unless a subclass
 * overrides it. It also redeclares the thumbnail, preview and image URL getters as null, so
 * subclasses can override each one on its own.
 */
package com.solderia.rippleeffectmaker.models;

import java.util.ArrayList;

public class BusinessObject extends Base {

    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private long lastSyncTime = 0;

    public ArrayList<?> getResults() {
        return null;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }

    @Override
    public String getPreviewUrl() {
        return null;
    }

    @Override
    public String getImageUrl() {
        return null;
    }
}
