package com.solderia.rippleeffectmaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solderia.rippleeffectmaker.application.GLApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCapabilityTest {
    private final float density = GLApplication.density;

    @After
    public void restore() {
        GLApplication.density = density;
        DeviceCapability.getInstance().init(false);
    }

    @Test
    public void onlyAHighMemoryDeviceGetsHdAndTheMostLayers() {
        GLApplication.density = 4f;
        DeviceCapability.getInstance().init(false);
        assertTrue(DeviceCapability.getInstance().isHdMode());
        assertEquals(8, DeviceCapability.getInstance().getMaxLayers());

        DeviceCapability.getInstance().init(true);
        assertFalse(DeviceCapability.getInstance().isHdMode());
        assertEquals(3, DeviceCapability.getInstance().getMaxLayers());

        GLApplication.density = 2f;
        DeviceCapability.getInstance().init(false);
        assertFalse(DeviceCapability.getInstance().isHdMode());
        assertEquals(3, DeviceCapability.getInstance().getMaxLayers());
    }
}
