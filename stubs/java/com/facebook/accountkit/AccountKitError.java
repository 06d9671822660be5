/* Stand-in for Facebook Account Kit (account-kit-sdk 4.39.0; the service is closed and its AAR needs Play services auth 11.8 parts): a plain screen confirms the e-mail or phone number as given, no code is sent. */
package com.facebook.accountkit;

public final class AccountKitError {
    public enum Type {
        LOGIN_INVALIDATED("Login invalidated");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type type;
    private final String userFacingMessage;

    public AccountKitError(Type type, String userFacingMessage) {
        this.type = type;
        this.userFacingMessage = userFacingMessage;
    }

    public Type getErrorType() {
        return type;
    }

    public String getUserFacingMessage() {
        return userFacingMessage;
    }
}
