package com.facebook;

/** Stand-in for the Facebook SDK (not rebuilt): an error that a login or share screen returned. */
public class FacebookException extends RuntimeException {
    /**
     * The SDK also has forms that take a cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
