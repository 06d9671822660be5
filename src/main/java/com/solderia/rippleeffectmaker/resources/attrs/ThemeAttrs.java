package com.solderia.rippleeffectmaker.resources.attrs;

import com.solderia.rippleeffectmaker.R;

/**
 * Styleable attribute sets read by position in custom views (values/attrs_trim.xml).
 */
public final class ThemeAttrs {
    public static final int[] UiControlTools = R.styleable.UiControlTools;

    private ThemeAttrs() {
    }

    public static final class RangeSeekBarStyleable {
        public static final int[] RangeSeekBar = R.styleable.StoryzRangeSeekbar;

        private RangeSeekBarStyleable() {
        }
    }
}
