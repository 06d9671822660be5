/*
 * Builds a three-stage group: contrast 1.2, a lighting stage, then saturation 1.15. The lighting
 * stage is picked by API level. On newer devices the given bitmap itself is its second input, not
 * a pre-rendered copy as in BnwFilter's DRAMA mode.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;
import android.os.Build;

import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;

public class PortraitFilter extends FilterGroup {
    private float intensity = 1.0f;

    public PortraitFilter(Bitmap bitmap) {
        // Uses the same sizing as BnwFilter: a 2000×1000 bitmap gives downScaling 1 and radius 20,
        // and larger images give a larger radius. The bitmap must be non-null here.
        int maxHighlightPixels = 2000000;
        double numPixels = (float) (bitmap.getWidth() * bitmap.getHeight());
        float downScaling = (float)Math.sqrt(maxHighlightPixels / numPixels);

        float blurRadius = 20f/downScaling;

        ContrastFilter contrastFilter = new ContrastFilter();
        contrastFilter.setContrast(1.2f);

        ImageFilter lighting = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            GrayscaleFilter lightingFilter = new GrayscaleFilter();
            lightingFilter.setIntensity(1.25f);
            lighting = lightingFilter;
        } else {
            ExposureFilter lightingFilter = new ExposureFilter();
            lightingFilter.setBlurRadius((int) blurRadius);
            lightingFilter.setExposureScale(1.4f);
            lightingFilter.setBitmap(bitmap);
            lighting = lightingFilter;
        }

        SaturationFilter saturationFilter = new SaturationFilter(1.15f);

        addFilter(contrastFilter);
        addFilter(lighting);
        addFilter(saturationFilter);
    }

}
