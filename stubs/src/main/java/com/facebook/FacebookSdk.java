package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): keeps the request
 * code offset under which login (offset + 0) and sharing (offset + 1) start their screens.
 */
public final class FacebookSdk {
    private static int sCallbackRequestCodeOffset = 0xface;

    private FacebookSdk() {
    }

    /**
     * Ignores the context, from which the SDK initializes itself.
     */
    public static synchronized void sdkInitialize(Context applicationContext, int callbackRequestCodeOffset) {
        sCallbackRequestCodeOffset = callbackRequestCodeOffset;
    }

    public static synchronized int getCallbackRequestCodeOffset() {
        return sCallbackRequestCodeOffset;
    }
}
