/*
 * init must run first. It keeps the application context and fills the statics that the getters
 * return. The two manifest ids are parsed to long once, and become 0 when absent or not numeric.
 * The login and init flags are plain statics set by the login and logout code, so they last only
 * as long as the process and start false.
 */
package com.netease.npsdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.netease.npsdk.sh.tool.ToolUtils;

/**
 * The SDK's state in memory: the app context, the ids of the game in the SDK (manifest meta-data
 * com.npsdk.appid and com.npsdk.middlechannelid), and the init and login flags.
 */
public class IUtils {

    private static Context sContext;
    private static long sMiddleAppid;
    private static long sMiddleChannelId;
    private static boolean sLoginFlag;
    private static boolean sInitFlag;

    public static void init(Context context) {
        // The application context is kept, not the Activity passed in, so the static field holds
        // no screen alive.
        sContext = context.getApplicationContext();
        // Example: meta-data 1234 stored as an Integer comes back as "1234" and then 1234. When
        // the key is absent, parseLong(null) throws NumberFormatException, which gives 0.
        sMiddleAppid = parseLong(getMetaDataString(sContext, "com.npsdk.appid"));
        sMiddleChannelId = parseLong(getMetaDataString(sContext, "com.npsdk.middlechannelid"));
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static Handler getMainHandler() {
        // A new Handler is made on every call. All of them post to the main looper, so Runnables
        // run on the UI thread.
        return new Handler(Looper.getMainLooper());
    }

    public static long getMiddleAppid() {
        return sMiddleAppid;
    }

    public static long getMiddleChannelId() {
        return sMiddleChannelId;
    }

    /** The same channel id the analytics use. */
    public static String getChannelId() {
        // This reads sContext, so it needs init to have run.
        return ToolUtils.getChannelId(sContext);
    }

    public static boolean getLoginFlag() {
        return sLoginFlag;
    }

    public static void setLoginFlag(boolean flag) {
        sLoginFlag = flag;
    }

    public static boolean getInitFlag() {
        return sInitFlag;
    }

    public static void setInitFlag(boolean flag) {
        sInitFlag = flag;
    }

    /** An action name of this app for the broadcasts of the SDK. */
    public static String transName(String name) {
        // This also needs init. Example: package com.example.game and name "login" give
        // "com.example.game.login".
        return sContext.getPackageName() + "." + name;
    }

    private static Bundle metaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. The callers below handle that.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The meta-data value as a String (numbers too), null when absent. */
    public static String getMetaDataString(Context context, String key) {
        Bundle data = metaData(context);
        Object value = data == null ? null : data.get(key);
        // String.valueOf lets numeric meta-data come back as text.
        return value == null ? null : String.valueOf(value);
    }

    /** The meta-data value as an int, 0 when absent. */
    public static int getMetaDataInt(Context context, String key) {
        Bundle data = metaData(context);
        // Bundle.getInt gives 0 both for a missing key and for a value stored as another type.
        return data == null ? 0 : data.getInt(key);
    }
}
