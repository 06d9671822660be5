/* Stand-in for Play services base (not served here; the app calls it under the renamed package _gms_). */
package com.google.android._gms_.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
