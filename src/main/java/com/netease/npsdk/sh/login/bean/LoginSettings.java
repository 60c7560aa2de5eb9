/*
 * Process-wide holder of the LoginSettings preference file, created on first use. For now it only
 * writes the login flag.
 */
package com.netease.npsdk.sh.login.bean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The login settings kept in preferences.
 */
public class LoginSettings {

    private static LoginSettings sInstance;
    private final SharedPreferences mPrefs;

    private LoginSettings(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        mPrefs = context.getApplicationContext().getSharedPreferences("LoginSettings", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that concurrent first calls create one instance. On later calls the context
     * argument is ignored.
     */
    public static synchronized LoginSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LoginSettings(context);
        }
        return sInstance;
    }

    public void putLogin(boolean login) {
        // apply() writes asynchronously and returns at once.
        mPrefs.edit().putBoolean("login", login).apply();
    }
}
