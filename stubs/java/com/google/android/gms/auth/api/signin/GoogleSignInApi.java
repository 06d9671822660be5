/* Stand-in for Google Sign-In (Play services auth, not served here; the app calls it under the renamed package gms with the obfuscated member names kept). It signs nobody in. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    static final String UNAVAILABLE = "Google sign-in is not available on this device.";

    /** silentSignIn: done at once, with no account. */
    public OptionalPendingResult<GoogleSignInResult> b(GoogleApiClient client) {
        return new OptionalPendingResult<>(new GoogleSignInResult(null, new Status(UNAVAILABLE)));
    }

    /** getSignInIntent: an intent no activity answers. */
    public Intent a(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** signOut */
    public PendingResult<Status> c(GoogleApiClient client) {
        return new PendingResult<>(new Status(null));
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null, new Status(UNAVAILABLE));
    }
}
