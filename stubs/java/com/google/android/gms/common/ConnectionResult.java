/* Stand-in for Play services' ConnectionResult (not served here; renamed package gms, obfuscated member names kept). */
package com.google.android.gms.common;

public class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** getErrorMessage */
    public String e() {
        return errorMessage;
    }
}
