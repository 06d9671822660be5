/* Stand-in for Google Sign-In (Play services auth, not served here; the app calls it under the renamed package gms with the obfuscated member names kept). It signs nobody in. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    /** getId */
    public String a() {
        return id;
    }

    /** getIdToken */
    public String b() {
        return idToken;
    }
}
