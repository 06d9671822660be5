package com.solderia.rippleeffectmaker.login;

/**
 * Unchecked, so throwing methods need not declare it.
 */
public class InvalidLoginModeException extends RuntimeException {

    public InvalidLoginModeException(final String message) {
        super(message);
    }
}
