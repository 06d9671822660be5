/*
 * Builds a four-stage group: saturation 0, a colour overlay from a translucent solid image, a
 * composite curve and contrast 1.25. It matches BnwFilter's VINTAGE mode with an extra contrast
 * stage, but sizes the overlay from the bitmap argument, which is read only for its width and
 * height.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;
import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;

public class VintageFilter extends FilterGroup {

    public VintageFilter(Bitmap bitmap) {
        SaturationFilter saturationFilter = new SaturationFilter(0.0f);

        ColorOverlayFilter colOverlay = new ColorOverlayFilter();
        Bitmap filterBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(filterBitmap);
        // Alpha 76 of 255 leaves the fill about 30% opaque.
        canvas.drawARGB(76, 178, 122, 89);
        colOverlay.setBitmap(filterBitmap);

        CurveFilter curveFilter = new CurveFilter();
        PointF[] rgbCompositePoints = new PointF[]
                {
                        new PointF(0.0f, 0.15f),
                        new PointF(70 / 255f, 80 / 255f),
                        new PointF(170 / 255f, 190 / 255f),
                        new PointF(1.0f, 0.9f),
                };
        // Input 0 maps to 0.15 and input 1 to 0.9, so output stays between those bounds before the
        // contrast stage.
        curveFilter.setRgbCompositeControlPoints(rgbCompositePoints);

        ContrastFilter contrastFilter = new ContrastFilter(1.25f);

        addFilter(saturationFilter);
        addFilter(colOverlay);
        addFilter(curveFilter);
        addFilter(contrastFilter);
    }

}
