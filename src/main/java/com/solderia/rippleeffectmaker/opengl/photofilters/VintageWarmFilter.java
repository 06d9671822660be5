/*
 * Builds a four-stage group, added in this order: a red-only curve, an overlay blend against an
 * opaque solid image, a composite curve and a centred vignette. The bitmap argument is read only
 * for its width and height, which size the overlay image.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;

public class VintageWarmFilter extends FilterGroup {

    public VintageWarmFilter(Bitmap bitmap) {
        CurveFilter curveFilterG = new CurveFilter();
        // Red input 0 maps to 50/255 and input 1 stays 1, lifting red in the shadows. Green and
        // blue pass this stage unchanged.
        PointF[] redCompositePoints = new PointF[]
                {
                        new PointF(0.0f, 50 / 255f),
                        new PointF(1.0f, 1.0f),
                };
        curveFilterG.setRedControlPoints(redCompositePoints);

        OverlayBlendFilter overlayFilter = new OverlayBlendFilter();
        Bitmap vintageOverlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(vintageOverlayBitmap);
        // Alpha 0xFF (255) makes the fill fully opaque, as in FadeFilter's overlay.
        canvas.drawARGB(0xFF, 246, 221, 173);
        canvas.drawBitmap(vintageOverlayBitmap, 0, 0, null);
        overlayFilter.setBitmap(vintageOverlayBitmap);

        CurveFilter curveFilterB = new CurveFilter();
        // Besides the raised black point, 70 rises to 80 and 170 rises to 210 out of 255, with
        // white kept at 1.
        PointF[] rgbCompositePoints = new PointF[]
                {
                        new PointF(0.0f, 35 / 255.0f),
                        new PointF(70 / 255f, 80 / 255f),
                        new PointF(170 / 255f, 210 / 255f),
                        new PointF(1.0f, 1.0f),
                };
        // The third stage's composite curve, after the overlay, lifts black to 35/255.
        curveFilterB.setRgbCompositeControlPoints(rgbCompositePoints);

        VignetteFilter vignetteFilter = new VignetteFilter();
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));

        addFilter(curveFilterG);
        addFilter(overlayFilter);
        addFilter(curveFilterB);
        addFilter(vignetteFilter);
    }

}
