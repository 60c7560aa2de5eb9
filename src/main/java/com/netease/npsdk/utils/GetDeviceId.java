/*
 * ANDROID_ID is read through the context that IUtils.init stores. Before init this returns "", and
 * a null from Settings also becomes "".
 */
package com.netease.npsdk.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * The device id: the app's ANDROID_ID.
 */
public class GetDeviceId {

    public static String getDeviceId() {
        Context context = IUtils.getContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
