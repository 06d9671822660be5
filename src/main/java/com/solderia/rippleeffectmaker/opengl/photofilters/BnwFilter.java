/*
 * Builds a black-and-white filter group whose extra stages depend on the chosen Mode. Every mode
 * adds the same saturation-0 SaturationFilter first. DRAMA (above API 19), VENUS and MARS also
 * render GLApplication's second bitmap through that same filter at construction time via
 * BitmapRenderer, and pass the result to a later stage. Stage bitmaps come from the second bitmap
 * rather than from a parameter. VINTAGE reads its width and height, so it must be non-null for
 * that mode.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Build;

import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.opengl.BitmapRenderer;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ColorBalanceFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;
import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;

public class BnwFilter extends FilterGroup {

    public enum Mode {
        NORMAL,
        DRAMA,
        NOIR,
        VINTAGE,
        WASH,
        VENUS,
        MARS,
        POP
    }

    public BnwFilter(Mode mode) {
        SaturationFilter saturationFilter = new SaturationFilter(0.0f);

        Bitmap bitmap = GLApplication.getInstance().getSecondBitmap();
        // The blur radius grows with image size: exposureScale = sqrt(2,000,000 / pixels) and
        // blurRadius = 20 / exposureScale. A 4000×3000 bitmap gives sqrt(1/6) ≈ 0.408 and a radius
        // of about 49, which the int cast below truncates to 48. With no bitmap the radius stays
        // 20.
        int maxHighlightPixels = 2000000;
        float exposureScale = 1f;
        if (bitmap != null) {
            double numPixels = (float) (bitmap.getWidth() * bitmap.getHeight());
            exposureScale = (float) Math.sqrt(maxHighlightPixels / numPixels);
        }
        float blurRadius = 20f / exposureScale;

        switch (mode) {
            case DRAMA:
                new FilterGroup();
                ImageFilter ghostFilter;
                // On API 19 and lower, a GrayscaleFilter replaces the exposure stage and the
                // second bitmap is not pre-rendered.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    ghostFilter = new GrayscaleFilter(1.25f);
                } else {
                    // The same saturationFilter instance renders the second bitmap now and is also
                    // added to the group below.
                    Bitmap bitmapRet = BitmapRenderer.getInstance().processBitmap(saturationFilter, GLApplication.getInstance().getSecondBitmap());
                    ExposureFilter lightingFilter = new ExposureFilter();
                    lightingFilter.setBlurRadius((int) blurRadius);
                    lightingFilter.setExposureScale(1.5f);
                    lightingFilter.setBitmap(bitmapRet);
                    ghostFilter = lightingFilter;
                }

                addFilter(saturationFilter);
                addFilter(ghostFilter);
                break;

            case NOIR:
                ColorBalanceFilter bf = new ColorBalanceFilter();
                bf.setBalance(0.2f, 1.0f, 0.85f);

                VignetteFilter vf = new VignetteFilter();
                vf.setVignetteCenter(new PointF(0.5f, 0.5f));

                addFilter(saturationFilter);
                addFilter(bf);
                addFilter(vf);
                break;


            case VINTAGE:
                ColorOverlayFilter colOverlay = new ColorOverlayFilter();
                Bitmap colBmp = GLApplication.getInstance().getSecondBitmap();
                Bitmap filterBitmap = Bitmap.createBitmap(colBmp.getWidth(), colBmp.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(filterBitmap);
                // Fills a bitmap the size of the second bitmap with one colour at alpha 76 of 255
                // (about 30%). This becomes the overlay's second input.
                canvas.drawARGB(76, 178, 122, 89);
                colOverlay.setBitmap(filterBitmap);

                CurveFilter curveFilter = new CurveFilter();
                // Input 0 maps to 0.15 and input 1 to 0.9, so the output never reaches pure black
                // or white. The middle points lift 70 to 80 and 170 to 190 out of 255.
                // VintageFilter uses the same overlay and curve plus a contrast stage.
                PointF[] rgbCompositePoints = new PointF[]
                        {
                                new PointF(0.0f, 0.15f),
                                new PointF(70 / 255f, 80 / 255f),
                                new PointF(170 / 255f, 190 / 255f),
                                new PointF(1.0f, 0.9f),
                        };
                curveFilter.setRgbCompositeControlPoints(rgbCompositePoints);

                addFilter(saturationFilter);
                addFilter(colOverlay);
                addFilter(curveFilter);
                break;

            case WASH:
                CurveFilter lowpoly = new CurveFilter();
                // With only two points, the curve is a straight line from 0.15 to 0.85 that
                // compresses the tonal range.
                PointF[] lowpolyPoints = new PointF[]
                        {
                                new PointF(0.0f, 0.15f),
                                new PointF(1.0f, 0.85f),
                        };
                lowpoly.setRgbCompositeControlPoints(lowpolyPoints);

                addFilter(saturationFilter);
                addFilter(lowpoly);
                break;

            case VENUS:
                // As in DRAMA, the pre-rendered saturation-0 copy of the second bitmap becomes
                // this stage's second input. MARS below does the same with a ColorMatrixFilter.
                Bitmap secondBitmap = BitmapRenderer.getInstance().processBitmap(saturationFilter, GLApplication.getInstance().getSecondBitmap());

                MarsFilterStage stage = new MarsFilterStage();
                stage.setBitmap(secondBitmap);

                addFilter(saturationFilter);
                addFilter(stage);
                break;

            case MARS:
                Bitmap secondBmp = BitmapRenderer.getInstance().processBitmap(saturationFilter, GLApplication.getInstance().getSecondBitmap());

                ColorMatrixFilter mars = new ColorMatrixFilter();
                mars.setBitmap(secondBmp);

                addFilter(saturationFilter);
                addFilter(mars);
                break;

            case POP:
                ContrastFilter popFilter = new ContrastFilter();
                popFilter.setContrast(1.2f);

                addFilter(saturationFilter);
                addFilter(popFilter);
                break;

            case NORMAL:
                addFilter(saturationFilter);
                break;
        }
    }

}
