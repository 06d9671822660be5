/*
 * Builds a two-stage group with a ContrastFilter at 1.25 followed by a SaturationFilter at 0.3,
 * added in that order, and takes no parameters.
 */
package com.solderia.rippleeffectmaker.opengl.photofilters;

import com.solderia.rippleeffectmaker.opengl.filter.ContrastFilter;

public class ContrastSoftFilter extends FilterGroup {

    public ContrastSoftFilter() {
        ContrastFilter contrastFilter = new ContrastFilter(1.25f);
        SaturationFilter sf = new SaturationFilter(0.3f);

        addFilter(contrastFilter);
        addFilter(sf);
    }
}
