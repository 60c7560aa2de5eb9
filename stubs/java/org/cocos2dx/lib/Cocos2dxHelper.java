/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the current activity and the GL thread, here
 * one worker thread that runs the posted Runnables in order.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxHelper {
    private static Activity sActivity = null;
    private static final ExecutorService sGLThread = Executors.newSingleThreadExecutor();

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static void runOnGLThread(Runnable runnable) {
        // No GL context is current on this thread, unlike the engine's GL thread.
        sGLThread.execute(runnable);
    }
}
