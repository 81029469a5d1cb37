package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native side of the cocos2d-x engine: AppActivity.nativeCommonCallToCpp. Each
 * (channel, json) is what the Lua script would receive; it is recorded in order and logged.
 */
@Implements(AppActivity.class)
public class ShadowCocos2dxNative extends ShadowActivity
{
    private static final List<String[]> calls = new ArrayList<String[]>();

    @Implementation
    protected static void nativeCommonCallToCpp(String funcName, String args)
    {
        Log.i("cocos", "nativeCommonCallToCpp " + funcName + " " + args);
        synchronized (calls) {
            calls.add(new String[] { funcName, args });
        }
    }

    /** Hands out the calls recorded since the last take, oldest first. */
    public static List<String[]> takeCalls()
    {
        synchronized (calls) {
            List<String[]> taken = new ArrayList<String[]>(calls);
            calls.clear();
            return taken;
        }
    }
}
