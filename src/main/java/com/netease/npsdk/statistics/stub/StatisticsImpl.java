/*
 * One shared instance whose methods only write to LogHelper; nothing is sent or stored. onStart
 * reads the package name, so context must be non-null.
 */
package com.netease.npsdk.statistics.stub;

import android.content.Context;

import com.netease.npsdk.utils.LogHelper;

/**
 * The SDK's statistics stub: it logs what it is given.
 */
public class StatisticsImpl {

    /**
     * Created when the class loads; callers go through this field.
     */
    public static final StatisticsImpl instance = new StatisticsImpl();

    public void onStart(Context context) {
        LogHelper.log("Statistics onStart: " + context.getPackageName());
    }

    public void login(String json) {
        LogHelper.log("Statistics login: " + json);
    }

    public void logout() {
        LogHelper.log("Statistics logout");
    }

    public void updateUser(String json) {
        LogHelper.log("Statistics updateUser: " + json);
    }

    public void onPause() {
        LogHelper.log("Statistics onPause");
    }

    public void onResume() {
        LogHelper.log("Statistics onResume");
    }

    public void onExit() {
        LogHelper.log("Statistics onExit");
    }
}
