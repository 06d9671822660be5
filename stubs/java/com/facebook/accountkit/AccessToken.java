/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): the app's calls run, and nobody is signed in. */
package com.facebook.accountkit;

public final class AccessToken {
    private final String accountId, token;

    AccessToken(String accountId, String token) {
        this.accountId = accountId;
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }
}
