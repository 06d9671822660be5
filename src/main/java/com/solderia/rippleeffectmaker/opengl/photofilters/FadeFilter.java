/*
 * Builds a five-stage group: an overlay blend against a solid-colour image, then saturation 0.7,
 * brightness 0.85, a blue curve and contrast 1.2. The bitmap argument is read only for its width
 * and height, which size the overlay image, so it must be non-null.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.filter.BrightnessFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;
import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;

public class FadeFilter extends FilterGroup {

    public FadeFilter(Bitmap bitmap) {
        OverlayBlendFilter overlayFilter = new OverlayBlendFilter();
        Bitmap fadeOverlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(fadeOverlayBitmap);
        // Alpha 255 makes the overlay fully opaque over its whole area.
        canvas.drawARGB(255, 252, 243, 214);
        canvas.drawBitmap(fadeOverlayBitmap, 0, 0, null);

        overlayFilter.setBitmap(fadeOverlayBitmap);

        SaturationFilter saturationFilter = new SaturationFilter();
        saturationFilter.setSaturation(0.7f);

        BrightnessFilter brightnessFilter = new BrightnessFilter();
        brightnessFilter.setBrightness(0.85f);


        CurveFilter curveFilter = new CurveFilter();
        // Blue input 0 maps to 0.1 and input 1 stays 1, so blue is lifted in the shadows while the
        // top end is unchanged.
        PointF[] lumaPoint = new PointF[]
                {
                        new PointF(0.0f, 0.1f),
                        new PointF(1.0f, 1.0f),
                };
        curveFilter.setBlueControlPoints(lumaPoint);

        ContrastFilter contrastFilter = new ContrastFilter();
        contrastFilter.setContrast(1.2f);

        // The stages are held in the group in the order of these addFilter calls.
        addFilter(overlayFilter);
        addFilter(saturationFilter);
        addFilter(brightnessFilter);
        addFilter(curveFilter);
        addFilter(contrastFilter);
    }
}
