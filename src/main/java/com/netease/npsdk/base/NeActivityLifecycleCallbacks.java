/*
 * Writes one log line per lifecycle event of every activity, built from the event word and the
 * activity's simple class name, for example "activity resumed: MainActivity". It keeps no state,
 * so the number of activities and the order of their events do not matter to it.
 */
package com.netease.npsdk.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.netease.npsdk.utils.LogHelper;

/**
 * Registered on the application by NPSDKHelper.initThirdParty: logs the life of each activity of
 * the app.
 */
public class NeActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private void log(String event, Activity activity) {
        LogHelper.log("activity " + event + ": " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log("created", activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        log("started", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log("resumed", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log("paused", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        log("stopped", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log("destroyed", activity);
    }
}
