/* Stand-in for Play services' ProviderInstaller (obfuscated name kept): the JVM's security provider needs no update, so there is nothing to install. */
package com.google.android.gms.b;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

/** ProviderInstaller */
public final class a {
    private a() {
    }

    /** installIfNeeded */
    public static void a(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
