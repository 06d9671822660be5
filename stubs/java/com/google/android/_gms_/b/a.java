/* Stand-in for Play services' ProviderInstaller (obfuscated name kept): the JVM's security provider needs no update, so there is nothing to install. */
package com.google.android._gms_.b;

import android.content.Context;

import com.google.android._gms_.common.GooglePlayServicesNotAvailableException;
import com.google.android._gms_.common.GooglePlayServicesRepairableException;

/** ProviderInstaller */
public final class a {
    private a() {
    }

    /** installIfNeeded */
    public static void a(Context context) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
