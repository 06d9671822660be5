package com.solderia.rippleeffectmaker.models;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.solderia.rippleeffectmaker.opengl.BitmapRenderer;
import com.solderia.rippleeffectmaker.opengl.ImageFilter;
import com.solderia.rippleeffectmaker.opengl.filter.BrightnessFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ColorBalanceFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;
import com.solderia.rippleeffectmaker.opengl.filter.CurveFilter;
import com.solderia.rippleeffectmaker.opengl.filter.ExposureFilter;
import com.solderia.rippleeffectmaker.opengl.filter.HueSaturationFilter;
import com.solderia.rippleeffectmaker.opengl.filter.WhiteBalanceFilter;
import com.solderia.rippleeffectmaker.opengl.photofilters.FilterGroup;
import com.solderia.rippleeffectmaker.opengl.video.MultiTextureFilter;
import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.util.FilterCreater.FilterType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A picture layer (image or text) that keeps its source picture and the adjustments made on it:
 * one slider value (-100..100) per adjustment type. The layer's texture shows the source through
 * those adjustments.
 */
public class FilterLayer extends MultiTextureFilter.VideoItem {
    public Bitmap thumbnail;
    protected Bitmap source;
    private final Map<FilterType, Integer> values = new EnumMap<>(FilterType.class);
    private FilterType selected = FilterType.BRIGHTNESS;

    public void setBitmap(Bitmap bitmap) {
        this.source = bitmap;
        this.bitmap = bitmap;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** A picture layer has no sticker set: it keeps the plain texture default. */
    @Override
    public float getDefaultValue() {
        return effectHolder != null ? super.getDefaultValue() : 0.33f;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    /** The adjustment the slider edits now. */
    public void setFilter(Filters.Filter filter) {
        if (filter != null) selected = filter.getType();
    }

    public int getFilterProgress() {
        return value(selected);
    }

    public int getProgress() {
        return getFilterProgress();
    }

    /** The two-way slider's report: its range and the value of the selected adjustment. */
    public void setSliderValues(Enums.SliderType type, int range, int progress) {
        values.put(selected, progress);
    }

    public void resetFilter() {
        values.clear();
    }

    public boolean hasAdjustments() {
        for (int value : values.values()) {
            if (value != 0) return true;
        }
        return false;
    }

    /** The source drawn through the adjustments; the source itself when there are none. */
    public Bitmap getFilterState() {
        if (source == null || source.isRecycled() || !hasAdjustments()) return source;
        Bitmap result = BitmapRenderer.getInstance().processBitmap(createFilter(), source);
        return result != null ? result : source;
    }

    /** The adjustments as one filter chain, in a fixed order. */
    public ImageFilter createFilter() {
        FilterGroup group = new FilterGroup();
        float exposure = fraction(FilterType.EXPOSURE), brightness = fraction(FilterType.BRIGHTNESS),
                contrast = fraction(FilterType.CONTRAST), gamma = fraction(FilterType.GAMMA),
                warmth = fraction(FilterType.WARMTH), tint = fraction(FilterType.TINT),
                saturation = fraction(FilterType.SATURATION);
        if (exposure != 0) {
            ExposureFilter filter = new ExposureFilter();
            filter.setExposure(exposure);
            group.addFilter(filter);
        }
        if (brightness != 0) {
            BrightnessFilter filter = new BrightnessFilter();
            filter.setBrightness(0.5f * brightness);
            group.addFilter(filter);
        }
        if (contrast != 0) {
            group.addFilter(new ContrastFilter(contrast < 0 ? 1 + contrast * 0.5f : 1 + contrast));
        }
        if (gamma != 0) {
            ColorBalanceFilter filter = new ColorBalanceFilter();
            filter.setLevels(0f, gamma > 0 ? 1 + gamma : 1 - Math.abs(gamma), 1f, 0f, 1f);
            group.addFilter(filter);
        }
        if (warmth != 0 || tint != 0) {
            WhiteBalanceFilter filter = new WhiteBalanceFilter();
            filter.setTemperature(warmth < 0 ? 5000 + warmth * 1000 : 5000 + warmth * 2000);
            filter.setTint(tint * 200f);
            group.addFilter(filter);
        }
        int hue = value(FilterType.HUE);
        if (hue != 0 || saturation != 0) {
            HueSaturationFilter filter = new HueSaturationFilter();
            filter.setHue(hue);
            filter.setSaturation(1 + saturation);
            group.addFilter(filter);
        }
        float red = fraction(FilterType.RED), green = fraction(FilterType.GREEN), blue = fraction(FilterType.BLUE);
        if (red != 0 || green != 0 || blue != 0) {
            CurveFilter filter = new CurveFilter();
            filter.setRedControlPoints(curve(red));
            filter.setGreenControlPoints(curve(green));
            filter.setBlueControlPoints(curve(blue));
            group.addFilter(filter);
        }
        return group;
    }

    private int value(FilterType type) {
        Integer value = values.get(type);
        return value == null ? 0 : value;
    }

    private float fraction(FilterType type) {
        return value(type) / 100f;
    }

    /** A channel curve whose middle point moves off the diagonal by a quarter of v. */
    private static PointF[] curve(float v) {
        float d = 0.25f * v * (float) Math.cos(Math.PI / 4);
        return new PointF[]{new PointF(0, 0), new PointF(0.5f - d, 0.5f + d), new PointF(1, 1)};
    }
}
