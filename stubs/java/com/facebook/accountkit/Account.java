/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): a plain screen confirms the e-mail or phone number as given, no code is sent. */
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
