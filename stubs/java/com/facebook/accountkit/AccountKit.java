/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): the app's calls run, and nobody is signed in. */
package com.facebook.accountkit;

public final class AccountKit {
    /** Nobody is signed in, so there is never a current token. */
    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public static void logOut() {
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "No Account Kit account is signed in."));
    }
}
