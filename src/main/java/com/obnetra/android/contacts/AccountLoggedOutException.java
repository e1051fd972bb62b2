/*
 * Checked exception that adds nothing to Exception: each of its four constructors passes its
 * message and cause straight to the matching Exception constructor.
 */
package com.obnetra.android.contacts;

public class AccountLoggedOutException extends Exception {

    private static final long serialVersionUID = -1615047000441104286L;

    public AccountLoggedOutException() {
        super();
    }

    public AccountLoggedOutException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AccountLoggedOutException(String message) {
        super(message);
    }

    public AccountLoggedOutException(Throwable throwable) {
        super(throwable);
    }
}
