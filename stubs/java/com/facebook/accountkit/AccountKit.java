/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): a plain screen confirms the e-mail or phone number as given, no code is sent. */
package com.facebook.accountkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class AccountKit {
    private static AccessToken currentAccessToken;
    private static Account currentAccount;

    /** The address the stand-in's screen last confirmed, until logOut. */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void logOut() {
        currentAccessToken = null;
        currentAccount = null;
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount != null) callback.onSuccess(currentAccount);
        else callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED, "No Account Kit account is signed in."));
    }

    /**
     * The stand-in's own call (its confirm screen): signs the e-mail or phone number in. The account id is the address;
     * the token is the SHA-512 (hex) of "account-kit-stand-in:" and the address, which the server stand-in
     * (stubs/server Accounts) checks the same way.
     */
    public static AccessToken confirm(String email, PhoneNumber phoneNumber) {
        String address = email != null ? email : phoneNumber.toString();
        try {
            StringBuilder token = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(("account-kit-stand-in:" + address).getBytes(StandardCharsets.UTF_8))) {
                token.append(String.format("%02x", b));
            }
            currentAccount = new Account(address, phoneNumber, email);
            currentAccessToken = new AccessToken(address, token.toString());
            return currentAccessToken;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
