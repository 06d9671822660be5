/*
 * Pre-renders the given bitmap through a saturation-0 filter at construction and gives that copy
 * to a ColorMatrixFilter as its second input, followed by white balance at 4400. The saturation
 * filter is used only for that render and is not added to the group.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;

import com.solderia.rippleeffectmaker.opengl.BitmapRenderer;
import com.solderia.rippleeffectmaker.opengl.filter.WhiteBalanceFilter;

public class KelvinWarmthFilter extends FilterGroup {

    public KelvinWarmthFilter(Bitmap bitmap) {
        SaturationFilter saturationFilter = new SaturationFilter(0.0f);
        Bitmap firstBitmap = BitmapRenderer.getInstance().processBitmap(saturationFilter, bitmap);

        ColorMatrixFilter warmthFilter = new ColorMatrixFilter();
        warmthFilter.setBitmap(firstBitmap);

        WhiteBalanceFilter whiteBalanceFilter = new WhiteBalanceFilter();
        whiteBalanceFilter.setTemperature(4400);

        addFilter(warmthFilter);
        addFilter(whiteBalanceFilter);
    }
}
