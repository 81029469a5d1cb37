package com.facebook;

/** Stand-in for the Facebook SDK (not rebuilt): the token a login gave, and the current one. */
public final class AccessToken {
    /**
     * The current token is never persisted, unlike the SDK's.
     */
    private static AccessToken sCurrentAccessToken;
    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        sCurrentAccessToken = accessToken;
    }
}
