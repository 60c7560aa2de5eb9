/*
 * Stand-in for Hubble analytics' DATracker (not to be had here): it records and logs each
 * call it is given; nothing is sent.
 */
package com.netease.mobidroid;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DATracker {
    /**
     * Not in the real DATracker: the stub records each call here as a string, for tests to read.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private static final DATracker sInstance = new DATracker();

    public static void enableWithConfiguration(Context context, DAConfiguration configuration) {
        record("enable " + configuration);
    }

    public static DATracker getInstance() {
        return sInstance;
    }

    public void signUp(String userId) {
        record("signUp " + userId);
    }

    public void loginUser(String userId) {
        record("loginUser " + userId);
    }

    public void trackOrder(float amount, String currency, Map<String, String> attributes) {
        record("trackOrder " + amount + " " + currency + " " + attributes);
    }

    public void trackEvent(String eventName) {
        record("trackEvent " + eventName);
    }

    private static void record(String event) {
        events.add(event);
        Log.i("DATracker", event);
    }
}
