package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK (not rebuilt): hands the result of a login or share screen to the
 * callback registered under its request code.
 */
public interface CallbackManager {
    /** Returns whether a callback took the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Takes one screen's result for a registered callback. */
    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {
        private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

        public void registerCallback(int requestCode, ResultHandler handler) {
            mHandlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            ResultHandler handler = mHandlers.get(requestCode);
            if (handler == null) {
                return false;
            }
            handler.onActivityResult(resultCode, data);
            return true;
        }
    }
}
