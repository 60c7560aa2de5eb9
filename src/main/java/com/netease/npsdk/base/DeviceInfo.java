/*
 * Caches facts about the device in static fields: init reads the package name, the screen size in
 * pixels, the total memory and the telephony device id once, and the getters return those copies.
 * Until init runs, the cached getters return "" or 0. Model, manufacturer and Android release are
 * read from Build on each call, so they work at any time. A later init overwrites every cached
 * value.
 */
package com.netease.npsdk.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * Facts of the device, read once by init.
 */
public class DeviceInfo {

    private static String sPackageName = "";
    /**
     * Never null: it starts as "" and init stores "" when the id is null or reading it throws.
     */
    private static String sIMEI = "";
    private static int sScreenWidth;
    private static int sScreenHeight;
    private static long sMemory;

    public static void init(Context context) {
        sPackageName = context.getPackageName();
        // The pixel sizes are those of the orientation at the time of init and are not refreshed
        // on rotation.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sScreenWidth = dm.widthPixels;
        sScreenHeight = dm.heightPixels;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        sMemory = mi.totalMem;
        try {
            // Only apps with a privileged permission may read it since Android 10.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            sIMEI = imei == null ? "" : imei;
        } catch (Exception e) {
            sIMEI = "";
        }
    }

    public static String getPackageName() {
        return sPackageName;
    }

    public static String getIMEI() {
        return sIMEI;
    }

    /** Android 6 and later give apps this fixed value instead of the MAC address. */
    public static String getMacAddress() {
        return "02:00:00:00:00:00";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getScreenWidth() {
        return sScreenWidth;
    }

    public static int getScreenHeight() {
        return sScreenHeight;
    }

    /** Total memory in bytes. */
    public static long getMemory() {
        return sMemory;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
