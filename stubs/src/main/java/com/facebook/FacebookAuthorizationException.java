package com.facebook;

/** Stand-in for the Facebook SDK (not rebuilt): the login screen refused authorization. */
public class FacebookAuthorizationException extends FacebookException {
    /**
     * The SDK also has forms that take a cause.
     */
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
