package com.solderia.rippleeffectmaker.util;

import com.solderia.rippleeffectmaker.application.GLApplication;

/**
 * What this device can take, by its memory tier (GLApplication.density holds the total memory in
 * GB): HD sticker images and full-resolution trims on the high tier, and how many layers an editor
 * may hold.
 */
public class DeviceCapability {
    private static DeviceCapability instance;
    private boolean hdMode;
    private int maxLayers;

    private DeviceCapability() {
        init(false);
    }

    public static synchronized DeviceCapability getInstance() {
        if (instance == null) {
            instance = new DeviceCapability();
        }
        return instance;
    }

    /** Reads the tier again; forceLowEnd treats the device as low tier whatever its memory. */
    public void init(boolean forceLowEnd) {
        hdMode = !forceLowEnd && GLApplication.isHighDensity();
        if (forceLowEnd || GLApplication.isLowDensity()) {
            maxLayers = 3;
        } else {
            maxLayers = hdMode ? 8 : 5;
        }
    }

    public boolean isHdMode() {
        return hdMode;
    }

    public int getMaxLayers() {
        return maxLayers;
    }
}
