package com.solderia.rippleeffectmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solderia.rippleeffectmaker.application.GLApplication;
import com.solderia.rippleeffectmaker.models.Filters;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilterCreaterTest {

    private final float density = GLApplication.density;

    @After
    public void restoreDensity() {
        GLApplication.density = density;
    }

    private static List<FilterCreater.FilterType> types(Filters filters) {
        List<FilterCreater.FilterType> types = new ArrayList<>();
        for (Filters.Filter f : filters.getFilters()) {
            types.add(f.getType());
        }
        return types;
    }

    @Test
    public void lowMemoryDevicesGetNoGlOnlyBlendModes() {
        GLApplication.density = 2.0f; // GB of memory: the low tier
        List<FilterCreater.FilterType> gl = types(FilterCreater.createBlendFilters(RuntimeEnvironment.getApplication(), true));
        assertFalse(gl.contains(FilterCreater.FilterType.BLEND_OVERLAY));
        assertFalse(gl.contains(FilterCreater.FilterType.BLEND_HARDLIGHT));
        assertEquals(6, gl.size());

        List<FilterCreater.FilterType> all = types(FilterCreater.createBlendFilters(RuntimeEnvironment.getApplication(), false));
        assertTrue(all.contains(FilterCreater.FilterType.BLEND_OVERLAY));
        assertEquals(8, all.size());
    }
}
