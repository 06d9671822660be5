/* Stand-in for Google Sign-In (Play services auth, not served here; the app calls it under the renamed package gms with the obfuscated member names kept). It signs nobody in. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** DEFAULT_SIGN_IN */
    public static final GoogleSignInOptions f = new GoogleSignInOptions();

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
        }

        /** requestEmail */
        public Builder b() {
            return this;
        }

        /** requestIdToken */
        public Builder a(String serverClientId) {
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            return this;
        }

        /** build */
        public GoogleSignInOptions d() {
            return options;
        }
    }
}
