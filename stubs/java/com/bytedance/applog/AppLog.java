/*
 * Stand-in for ByteDance's AppLog, the Toutiao analytics SDK (not to be had here): it logs the
 * config it was started with and records and logs each event it is given; nothing is sent.
 */
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLog {
    /**
     * Not in the real AppLog: the stub keeps each event here for tests.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, InitConfig initConfig) {
        Log.i("AppLog", "init " + initConfig);
    }

    public static void onEventV3(String event, JSONObject params) {
        events.add(event + " " + params);
        Log.i("AppLog", event + " " + params);
    }
}
