package com.library.resources.values;

import com.solderia.rippleeffectmaker.R;

/**
 * String resource ids the settings store reads.
 */
public class StringResources {

    /** Name of the shared-preferences file of the app's settings. */
    public static final int home_settings_file = R.string.home_settings_file;
}
