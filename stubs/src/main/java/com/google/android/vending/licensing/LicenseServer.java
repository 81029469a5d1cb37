package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for Google Play's licence server, which the download service asks before it fetches
 * expansion files. The server is not rebuilt: this one always refuses.
 */
public final class LicenseServer {
    private LicenseServer() {
    }

    public static boolean allowsAccess(Context context, String base64PublicKey, byte[] salt) {
        // The key and salt are ignored.
        return false;
    }
}
