/*
 * Builds a two-stage group: one CurveFilter carrying a composite curve plus separate red, green
 * and blue curves, followed by a centred vignette. Every curve keeps its endpoints at (0,0) and
 * (1,1), so only the values in between move.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;

public class ToneCurveFilter extends FilterGroup {

    public ToneCurveFilter() {
        CurveFilter toneCurve = new CurveFilter();
        // In the composite curve 46 falls to 40, while 95 rises to 105 and 200 rises to 205 (out
        // of 255).
        PointF[] rgbCompositePoints = new PointF[]
                {
                        new PointF(0.0f, 0.0f),
                        new PointF(46 / 255f, 40 / 255f),
                        new PointF(95 / 255f, 105 / 255f),
                        new PointF(200 / 255f, 205 / 255f),
                        new PointF(1.0f, 1.0f),
                };
        toneCurve.setRgbCompositeControlPoints(rgbCompositePoints);

        PointF[] blueCurve = new PointF[]
                {
                        new PointF(0.0f, 0.0f),
                        new PointF(63 / 255f, 46 / 255f),
                        new PointF(190 / 255f, 210 / 255f),
                        new PointF(1.0f, 1.0f),
                };
        toneCurve.setBlueControlPoints(blueCurve);

        PointF[] greenCurve = new PointF[]
                {
                        new PointF(0.0f, 0.0f),
                        new PointF(70 / 255f, 60 / 255f),
                        new PointF(190 / 255f, 205 / 255f),
                        new PointF(1.0f, 1.0f),
                };
        toneCurve.setGreenControlPoints(greenCurve);

        // Red is raised in the lower range (60 to 70) and lowered in the upper range (190 to 170),
        // the reverse of the blue and green curves.
        PointF[] redCurve = new PointF[]
                {
                        new PointF(0.0f, 0.0f),
                        new PointF(60 / 255.0f, 70 / 255.0f),
                        new PointF(190 / 255.0f, 170 / 255.0f),
                        new PointF(1.0f, 1.0f),
                };
        toneCurve.setRedControlPoints(redCurve);

        VignetteFilter vignetteFilter = new VignetteFilter();
        vignetteFilter.setVignetteCenter(new PointF(0.5f, 0.5f));
        // Start and end are set explicitly here, while BnwFilter's NOIR mode and VintageWarmFilter
        // set only the centre.
        vignetteFilter.setVignetteStart(0.5f);
        vignetteFilter.setVignetteEnd(0.75f);

        addFilter(toneCurve);
        addFilter(vignetteFilter);
    }
}
