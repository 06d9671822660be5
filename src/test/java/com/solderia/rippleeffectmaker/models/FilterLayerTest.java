package com.solderia.rippleeffectmaker.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.solderia.rippleeffectmaker.feed.Enums;
import com.solderia.rippleeffectmaker.util.FilterCreater.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterLayerTest {

    @Test
    public void eachAdjustmentKeepsItsOwnSliderValueUntilReset() {
        ImageLayer layer = new ImageLayer();
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        layer.setBitmap(picture);
        layer.updateFromSource();
        assertEquals(40, layer.width);
        assertFalse(layer.isVideo());

        layer.setFilter(new Filters.Filter(FilterType.CONTRAST, "Contrast", "Contrast"));
        layer.setSliderValues(Enums.SliderType.TWOWAY, 100, -30);
        layer.setFilter(new Filters.Filter(FilterType.HUE, "Hue", "Hue"));
        assertEquals(0, layer.getProgress());
        layer.setSliderValues(Enums.SliderType.TWOWAY, 100, 45);
        layer.setFilter(new Filters.Filter(FilterType.CONTRAST, "Contrast", "Contrast"));
        assertEquals(-30, layer.getFilterProgress());

        layer.resetFilter();
        assertEquals(0, layer.getFilterProgress());
        // without adjustments the layer shows its source as it is
        assertSame(picture, layer.getFilterState());
    }
}
