/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): the app's calls run, and nobody is signed in. */
package com.facebook.accountkit;

public final class Account {
    private final String id, email;
    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber, String email) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
