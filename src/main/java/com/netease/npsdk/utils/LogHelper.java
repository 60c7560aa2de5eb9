/*
 * A static debug switch, on by default, gates only log(). Both paths pass the message through
 * String.valueOf, so a null prints as "null".
 */
package com.netease.npsdk.utils;

import android.util.Log;

/**
 * The SDK's log: log() only while debug is on, e() always.
 */
public class LogHelper {

    private static final String TAG = "NPSDK";

    private static boolean sDebug = true;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void log(String msg) {
        if (sDebug) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * This writes under the caller's tag instead of NPSDK.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
