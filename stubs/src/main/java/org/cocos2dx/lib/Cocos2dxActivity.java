package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt). There is no GL
 * thread here, so runOnGLThread runs the task at once on the calling thread.
 */
public class Cocos2dxActivity extends Activity
{
    public void runOnGLThread(final Runnable runnable)
    {
        // The engine instead queues the task to its GL view's thread.
        runnable.run();
    }
}
