/* Stand-in for Play services base (see GooglePlayServicesNotAvailableException): there is no Play services app to repair, so there is no repair dialog. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
