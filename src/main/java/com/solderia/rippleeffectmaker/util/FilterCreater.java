/*
 * Builds groups of selectable options: each create method reads localized strings from the
 * Context's Resources, wraps each option in a Filters.Filter tagged with a FilterType, and returns
 * them in a Filters group in insertion order. FilterType names every option and group. Its
 * getPosition matches the list index for the animation types, and for the blend types when none
 * are skipped. The methods share no state, and each call builds a new list.
 */
package com.solderia.rippleeffectmaker.util;

import android.content.Context;
import android.content.res.Resources;

import com.base.resources.R;
import com.solderia.rippleeffectmaker.models.Filters;

import java.util.ArrayList;

/**
 * Holds only static factory methods; each needs nothing but a Context to resolve its strings and
 * drawables.
 */
public class FilterCreater {
    /**
     * Builds the animation group of thirteen options, ANIM_NONE first, where each option's list
     * index equals its type's getPosition (0 to 12). Each option gets a title, an icon drawable
     * and a second string resource. The last five pass an extra true argument that the first eight
     * omit.
     */
    public static Filters createAnimationFilters(Context context) {
        Resources res = context.getResources();
        Filters filter = new Filters(FilterType.BLEND, res.getString(R.string.string_blend), res.getString(R.string.ga_blend));
        ArrayList<Filters.Filter> ownFilterList = new ArrayList<>();
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_NONE, res.getString(R.string.string_none), R.drawable.ic_none, res.getString(R.string.ga_blend_normal)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_SHIFT1, res.getString(R.string.string_shift1), R.drawable.ic_animation_shift1, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_SHIFT2, res.getString(R.string.string_shift2), R.drawable.ic_animation_shift2, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_SHIFT3, res.getString(R.string.string_shift3), R.drawable.ic_animation_shift3, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_SHIFT4, res.getString(R.string.string_shift4), R.drawable.ic_animation_shift4, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_ROTATE, res.getString(R.string.string_rotate), R.drawable.ic_animation_rotate, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_BLUR, res.getString(R.string.string_blur), R.drawable.ic_animation_blur, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_DROPLET, res.getString(R.string.string_droplet), R.drawable.ic_animation_droplet, res.getString(R.string.ga_blend_overlay)));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_ZOOM, res.getString(R.string.string_cutout_zoom), R.drawable.ic_animation_zoom, res.getString(R.string.ga_blend_screen), true));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_SHAKE, res.getString(R.string.string_shake), R.drawable.ic_animation_shake, res.getString(R.string.ga_blend_multiply), true));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_GLITCH, res.getString(R.string.string_glitch), R.drawable.ic_animation_glitch, res.getString(R.string.ga_blend_overlay), true));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_WARP, res.getString(R.string.string_warp), R.drawable.ic_animation_warp, res.getString(R.string.ga_blend_overlay), true));
        ownFilterList.add(new Filters.Filter(FilterType.ANIM_PIXELZE, res.getString(R.string.string_pixelize), R.drawable.ic_animation_pixelize, res.getString(R.string.ga_blend_overlay), true));
        filter.setFilters(ownFilterList);
        return filter;
    }

    /**
     * Same as createBlendFilters with withGlFilters false, so all eight blend options are included
     * and the GL check is never made.
     */
    public static Filters createDefaultBlendFilters(Context context) {
        return createBlendFilters(context, false);
    }

    /**
     * Builds the blend group in the order normal, screen, multiply, overlay, soft light, hard
     * light, lighten, darken, with no icons. When withGlFilters is true and GL is unavailable,
     * overlay and hard light are left out and six options remain.
     */
    public static Filters createBlendFilters(Context context, boolean withGlFilters) {
        Resources res = context.getResources();
        Filters filter = new Filters(FilterType.BLEND, res.getString(R.string.string_blend), res.getString(R.string.ga_blend));
        ArrayList<Filters.Filter> ownFilterList = new ArrayList<>();
        ownFilterList.add(new Filters.Filter(FilterType.BLEND_NORMAL, res.getString(R.string.string_blend_normal), res.getString(R.string.ga_blend_normal)));
        ownFilterList.add(new Filters.Filter(FilterType.BLEND_SCREEN, res.getString(R.string.string_blend_screen), res.getString(R.string.ga_blend_screen)));
        ownFilterList.add(new Filters.Filter(FilterType.BLEND_MULTIPLY, res.getString(R.string.string_blend_multiply), res.getString(R.string.ga_blend_multiply)));

        // Short-circuit: with withGlFilters false the option is added without calling
        // AppUtils.isGlAvailable; with it true, the result of that call decides.
        if (!withGlFilters || AppUtils.isGlAvailable()) {
            ownFilterList.add(new Filters.Filter(FilterType.BLEND_OVERLAY, res.getString(R.string.string_blend_overlay), res.getString(R.string.ga_blend_overlay)));
        }

        // Soft light is added whatever the GL check says. When overlay was skipped it lands at
        // list index 3 while BLEND_SOFTLIGHT.getPosition() is 4, so in the reduced list index and
        // position no longer agree.
        ownFilterList.add(new Filters.Filter(FilterType.BLEND_SOFTLIGHT, res.getString(R.string.string_blend_softlight), res.getString(R.string.ga_blend_softlight)));

        // Same rule as for overlay, evaluated again rather than stored, so isGlAvailable is called
        // twice per build when withGlFilters is true.
        if (!withGlFilters || AppUtils.isGlAvailable()) {
            ownFilterList.add(new Filters.Filter(FilterType.BLEND_HARDLIGHT, res.getString(R.string.string_blend_hardlight), res.getString(R.string.ga_blend_hardlight)));
        }
        ownFilterList.add(new Filters.Filter(FilterType.BLEND_LIGHTEN, res.getString(R.string.string_blend_lighten), res.getString(R.string.ga_blend_lighten)));
        ownFilterList.add(new Filters.Filter(FilterType.BLEND_DARKEN, res.getString(R.string.string_blend_darken), res.getString(R.string.ga_blend_darken)));

        filter.setFilters(ownFilterList);
        return filter;
    }

    /**
     * Builds the adjustments group of eleven options from brightness to blue; the group and each
     * option use the same string resource for both text arguments. None of these types has an
     * explicit position, so getPosition returns the enum ordinal, not the list index: BRIGHTNESS
     * is first in the list but has ordinal 17.
     */
    public static Filters createAdjustmentFilters(Context context) {
        Resources resource = context.getResources();
        Filters filter = new Filters(FilterType.ADJUSTMENT, resource.getString(R.string.string_adjustments), resource.getString(R.string.string_adjustments));
        ArrayList<Filters.Filter> ownFilterList = new ArrayList<>();
        ownFilterList.add(new Filters.Filter(FilterType.BRIGHTNESS, resource.getString(R.string.string_brightness), resource.getString(R.string.string_brightness)));
        ownFilterList.add(new Filters.Filter(FilterType.CONTRAST, resource.getString(R.string.string_contrast), resource.getString(R.string.string_contrast)));
        ownFilterList.add(new Filters.Filter(FilterType.EXPOSURE, resource.getString(R.string.string_exposure), resource.getString(R.string.string_exposure)));
        ownFilterList.add(new Filters.Filter(FilterType.GAMMA, resource.getString(R.string.string_gamma), resource.getString(R.string.string_gamma)));
        ownFilterList.add(new Filters.Filter(FilterType.WARMTH, resource.getString(R.string.string_brush_warmth), resource.getString(R.string.string_brush_warmth)));
        ownFilterList.add(new Filters.Filter(FilterType.TINT, resource.getString(R.string.string_tint), resource.getString(R.string.string_tint)));
        ownFilterList.add(new Filters.Filter(FilterType.HUE, resource.getString(R.string.string_hue), resource.getString(R.string.string_hue)));
        ownFilterList.add(new Filters.Filter(FilterType.SATURATION, resource.getString(R.string.string_saturation), resource.getString(R.string.string_saturation)));
        ownFilterList.add(new Filters.Filter(FilterType.RED, resource.getString(R.string.string_red), resource.getString(R.string.string_red)));
        ownFilterList.add(new Filters.Filter(FilterType.GREEN, resource.getString(R.string.string_green), resource.getString(R.string.string_green)));
        ownFilterList.add(new Filters.Filter(FilterType.BLUE, resource.getString(R.string.string_blue), resource.getString(R.string.string_blue)));
        filter.setFilters(ownFilterList);
        return filter;
    }

    /**
     * Builds the photo filter group of twenty options, FILTER_NONE first, again with one string
     * for both text arguments and the lowercase FilterType.filter as the group type. As with
     * adjustments, getPosition falls back to the ordinal: FILTER_NONE is list index 0 but ordinal
     * 28.
     */
    public static Filters createPhotoFilters(Context context) {
        Resources resource = context.getResources();
        Filters filter = new Filters(FilterType.filter, resource.getString(R.string.string_filter), resource.getString(R.string.string_filter));
        ArrayList<Filters.Filter> ownFilterList = new ArrayList<>();
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_NONE, resource.getString(R.string.string_none), resource.getString(R.string.string_none)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_VIVID, resource.getString(R.string.string_vivid), resource.getString(R.string.string_vivid)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_VINCI, resource.getString(R.string.string_vinci), resource.getString(R.string.string_vinci)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_NOSTALGIA, resource.getString(R.string.string_nostalgia), resource.getString(R.string.string_nostalgia)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_GRUNGE, resource.getString(R.string.string_grunge), resource.getString(R.string.string_grunge)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_LOMO, resource.getString(R.string.string_lomo), resource.getString(R.string.string_lomo)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_CLASSIC, resource.getString(R.string.string_classic), resource.getString(R.string.string_classic)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_NOIR, resource.getString(R.string.string_noir), resource.getString(R.string.string_noir)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_MORNING, resource.getString(R.string.string_morning), resource.getString(R.string.string_morning)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_MEMORY, resource.getString(R.string.string_memory), resource.getString(R.string.string_memory)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_POSTCARD, resource.getString(R.string.string_postcard), resource.getString(R.string.string_postcard)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_MARS, resource.getString(R.string.string_mars), resource.getString(R.string.string_mars)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_COLD, resource.getString(R.string.string_cold), resource.getString(R.string.string_cold)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_BLEACH, resource.getString(R.string.string_bleach), resource.getString(R.string.string_bleach)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_CLARITY, resource.getString(R.string.string_clarity), resource.getString(R.string.string_clarity)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_BNW_NORMAL, resource.getString(R.string.string_bnw), resource.getString(R.string.string_bnw)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_BNW_DRAMA, resource.getString(R.string.string_drama), resource.getString(R.string.string_drama)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_DARK, resource.getString(R.string.string_dark), resource.getString(R.string.string_dark)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_SUNLIT, resource.getString(R.string.string_sunlit), resource.getString(R.string.string_sunlit)));
        ownFilterList.add(new Filters.Filter(FilterType.FILTER_NATURE, resource.getString(R.string.string_nature), resource.getString(R.string.string_nature)));
        filter.setFilters(ownFilterList);
        return filter;
    }

    /**
     * Types constructed with an int keep that value as their position, and the rest report their
     * ordinal. Positions restart per family, so they are not unique: BLEND_SCREEN, ANIM_SHIFT1 and
     * PULSE_TWIRL all report 1. Ordinals follow declaration order, so inserting or reordering a
     * constant shifts getPosition for every later constant that has no explicit value.
     */
    public enum FilterType {
        BLEND_NORMAL(0),
        BLEND_SCREEN(1),
        BLEND_MULTIPLY(2),
        BLEND_OVERLAY(3),
        BLEND_SOFTLIGHT(4),
        BLEND_HARDLIGHT(5),
        BLEND_LIGHTEN(6),
        BLEND_DARKEN(7),
        BLEND_DODGE(8),
        BLEND_BURN(9),
        BLEND_EXCLUSION(10),
        /**
         * From here until ANIM_NONE no value is given, so BLEND_LUMINOSITY reports its ordinal 11.
         * It continues the blend numbering only because it directly follows BLEND_EXCLUSION(10).
         */
        BLEND_LUMINOSITY,
        BLEND_COLOR,
        BLEND_HUE,
        BLEND,
        EXPOSURE,
        CONTRAST,
        BRIGHTNESS,
        GAMMA,
        WARMTH,
        TINT,
        HUE,
        SATURATION,
        RED,
        GREEN,
        BLUE,
        ADJUSTMENT,
        filter,
        FILTER_NONE,
        FILTER_VIVID,
        FILTER_VINCI,
        FILTER_NOSTALGIA,
        FILTER_GRUNGE,
        FILTER_LOMO,
        FILTER_CLASSIC,
        FILTER_NOIR,
        FILTER_MORNING,
        FILTER_MEMORY,
        FILTER_POSTCARD,
        FILTER_MARS,
        FILTER_COLD,
        FILTER_BLEACH,
        FILTER_CLARITY,
        FILTER_BNW_NORMAL,
        FILTER_BNW_DRAMA,
        FILTER_DARK,
        FILTER_SUNLIT,
        FILTER_NATURE,
        TEXT,
        ADD_TEXT,
        FONT,
        TRANPARENCY,
        STROKE,
        SHADOW,
        COLLAGE_FIVE_ONE_2_FOUR,
        COLOR,
        ANIM_NONE(0),
        ANIM_SHIFT1(1),
        ANIM_SHIFT2(2),
        ANIM_SHIFT3(3),
        ANIM_SHIFT4(4),
        ANIM_ROTATE(5),
        ANIM_BLUR(6),
        ANIM_DROPLET(7),
        ANIM_ZOOM(8),
        ANIM_SHAKE(9),
        ANIM_GLITCH(10),
        ANIM_WARP(11),
        ANIM_PIXELZE(12),
        /**
         * The pulse family starts its positions at 1, not 0.
         */
        PULSE_TWIRL(1),
        PULSE_SWIRL(2),
        PULSE_PINCH(3),
        PULSE_WAVE(4),
        PULSE_SHIFT(5),
        PULSE_BULGE(6),
        PULSE_ROTATE(7),
        PULSE_ZOOM(8),
        PULSE_TRANSLATE(9);

        // -1 means no explicit position; the ordinal is used instead
        private int position = -1;

        /**
         * Used by constants declared without an argument; position keeps its -1 initializer.
         */
        FilterType() {
        }

        private FilterType(int position) {
            this.position = position;
        }

        /**
         * An explicit value of -1 cannot be told apart from no value, so it would also fall back
         * to the ordinal.
         */
        public int getPosition() {
            if (position != -1) {
                return position;
            }
            return ordinal();
        }
    }
}
