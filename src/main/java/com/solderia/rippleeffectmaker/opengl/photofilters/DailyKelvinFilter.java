/*
 * Builds a two-stage group of saturation followed by white balance, with both values picked by
 * Mode.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.solderia.rippleeffectmaker.opengl.filter.WhiteBalanceFilter;

public class DailyKelvinFilter extends FilterGroup {

    public enum Mode {
        WARM,
        COLD
    }

    public DailyKelvinFilter(Mode mode) {
        SaturationFilter saturationFilter = new SaturationFilter();
        WhiteBalanceFilter whiteBalanceFilter = new WhiteBalanceFilter();

        // A null mode throws NullPointerException here. A Mode with no case would leave both
        // filters at their default settings.
        switch (mode) {
            case WARM:
                saturationFilter.setSaturation(1.5f);
                whiteBalanceFilter.setTemperature(6500);
                break;

            case COLD:
                saturationFilter.setSaturation(0.8f);
                whiteBalanceFilter.setTemperature(4500);
                break;
        }

        addFilter(saturationFilter);
        addFilter(whiteBalanceFilter);
    }
}
