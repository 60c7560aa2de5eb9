/*
 * Static Android helpers shared across the SDK: dp and sp to pixel conversion, screen orientation
 * and locale queries, a locale switch, manifest meta-data reads with literal fallbacks, a version
 * number parsed from a bundled HTML asset, date and interval checks, and thread and process
 * checks. It also uploads device and user statistics on a background thread. Its only mutable
 * state is the static metrics field, which each unit conversion overwrites. upLoadInfo reads the
 * user id from UserInfo at the moment its thread runs, so it sends whatever that store holds then.
 */
package com.netease.npsdk.sh.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.netease.npsdk.base.DeviceInfo;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.GetDeviceId;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolUtils {
    /**
     * Holds the display metrics of whichever context was passed to the most recent dip2pixel or
     * sp2pixel call; every caller shares it.
     */
    private static DisplayMetrics metrics;

    /**
     * True only for null or the empty string; a string of spaces counts as not empty.
     */
    public static boolean isEmtpty(String rlt) {
        if (rlt == null || "".equals(rlt))
            return true;
        else
            return false;

    }

    public static boolean isEmail(String email) {
        Pattern p = Pattern.compile("^[A-Za-z0-9][\\w\\._]*[a-zA-Z0-9]+@[A-Za-z0-9-_]");
        p.matcher(email);
        return email.contains("@") && !email.startsWith("@") && !email.endsWith("@");
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 10dp at
     * density 1.5 gives 15.0 + 0.5, which casts to 15.
     */
    public static int dip2pixel(Context context, float dipValue) {
        metrics = context.getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics) + 0.5);
    }

    /**
     * Uses scaledDensity, which follows the user's font-size setting, and rounds the same way:
     * 14sp at scaledDensity 2.0 gives 28.0 + 0.5, which casts to 28.
     */
    public static int sp2pixel(Context context, float spValue) {
        metrics = context.getResources().getDisplayMetrics();
        final float fontScale = metrics.scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Opens an SMS composer addressed to number, with body prefilled through the sms_body extra;
     * startActivity throws ActivityNotFoundException if no app handles smsto: URIs.
     */
    public static void sendSmsWithBody(Context context, String number, String body) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + number));
        sendIntent.putExtra("sms_body", body);
        context.startActivity(sendIntent);
    }

    /**
     * The array resource is looked up by name at runtime through ResourceUtils, so renaming
     * area_code in the resources breaks this call.
     */
    public static String[] getAreaCodes(Context context) {
        return context.getResources().getStringArray(ResourceUtils.getArrayId(context, "area_code"));
    }

    public static String[] getEmailCodes(Context context) {
        return context.getResources().getStringArray(ResourceUtils.getArrayId(context, "email_name"));
    }

    /**
     * Gets the IPV4 non-loopback ip address of the lan device.
     */
    public static String getIPAddress() {
        // Stays empty if no interface has a non-loopback IPv4 address or if enumeration throws;
        // when several match, each one overwrites the last, so the last one enumerated is
        // returned.
        String ipAddress = "";
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();

                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipAddress = inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        LogHelper.log("URS get ip address:" + ipAddress);
        return ipAddress;
    }

    /**
     * Does the current screen meet landscape mode?
     */
    public static boolean isLandScreen(Context context) {

        // Any orientation other than landscape, including undefined, yields false.
        boolean isLand = false;
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            isLand = true;
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            isLand = false;
        }
        return isLand;
    }

    public static int getScreenOrienation(Context context) {
        Configuration mConfiguration = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向

        LogHelper.log("ori++++++++" + ori);
        return ori;
    }

    /**
     * get Game Channel Id
     */
    public static String getChannelId(Context context) {
        // When the meta-data lookup yields null, the literal default is returned instead, so
        // callers get a non-null value; the two lookups below work the same way.
        String cm = IUtils.getMetaDataString(context,
                "com.npsdk.channelid");
        if (cm == null) {
            cm = "npsdk_id";
        }
        return cm;
    }

    /**
     * get Game Channel Key
     */
    public static String getChannelKey(Context context) {
        String cm = IUtils.getMetaDataString(context,
                "com.npsdk.channelkey");
        if (cm == null) {
            cm = "npsdk_key";
        }
        return cm;
    }

    /**
     * get HaBoKey
     */
    public static String getHaBoKey(Context context) {
        String cm = IUtils.getMetaDataString(context,
                "com.habo.channelkey");
        if (cm == null) {
            cm = "habo_key";
        }
        return cm;
    }

    /**
     * get ToutiaoAppId
     */
    public static int getToutiaoAppId(Context context) {
        // No fallback is applied here, unlike the string lookups: the int from IUtils is returned
        // as is.
        int cm = IUtils.getMetaDataInt(context, "com.toutiao.app.id");
        return cm;
    }

    /**
     * get ToutiaoAppName
     */
    public static String getToutiaoAppName(Context context) {
        String cm = IUtils.getMetaDataString(context, "com.toutiao.app.name");
        if (cm == null) {
            cm = "toutiao";
        }
        return cm;
    }

    /**
     * 获取系统语言
     */
    public static String getLanguage(Context context) {
        // Joins language and country with a hyphen, e.g. zh and CN give "zh-CN"; a locale without
        // a country, such as the Locale.ENGLISH that changeLanguage sets, gives "en-" with a
        // trailing hyphen.
        Locale locale = context.getResources().getConfiguration().locale;
        StringBuffer buffer = new StringBuffer();
        buffer.append(locale.getLanguage());
        buffer.append("-");
        buffer.append(locale.getCountry());
        LogHelper.log("lang+++++++++" + locale.toString());
        return buffer.toString();
    }

    /**
     * 从assets中的协议文件读取协议版本号
     */
    public static int getProtocolVersion(Context context) {
        // Stays -1 when the asset can't be opened or read, or when no line contains "revised".
        int version = -1;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                context.getResources().getAssets().open("ne_sh_user_protocol.html")))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains("revised")) {

                    // Takes the text between the last = and the last double quote, skipping one
                    // character after the =; for a line ending revised="3"> start+2 lands on 3 and
                    // end on the closing quote, so "3" is parsed.
                    int start = line.lastIndexOf("=");
                    int end = line.lastIndexOf("\"");

                    version = Integer.parseInt(line.substring(start + 2, end));

                    // Returns at the first matching line; try-with-resources also closes the
                    // reader on this early return.
                    return version;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 判断是否为OPPO、vivo或OnePlus
     */
    public static boolean isOppoAndVivo() {
        LogHelper.log("modle++++++" + android.os.Build.MANUFACTURER);
        // Each check is case-sensitive: vivo matches in all-caps or all-lowercase anywhere in the
        // name, OPPO or oppo only as a prefix, and OnePlus only in that exact casing.
        String model = android.os.Build.MANUFACTURER;

        return model.contains("VIVO") || model.startsWith("OPPO") || model.contains("vivo") || model.startsWith("oppo")|| model.contains("OnePlus");
    }

    /**
     * 统计数据
     */
    public static void upLoadInfo(final Context context) {
        // Each call starts its own thread, so the network post does not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                JSONObject object_list = new JSONObject();
                JSONObject obj = new JSONObject();
                JSONArray array = new JSONArray();
                try {
                    LogHelper.log("getMiddleAppid:" + IUtils.getMiddleAppid());
                    object.put("appId", IUtils.getMiddleAppid());
                    String DeviceId = GetDeviceId.getDeviceId();
                    LogHelper.log("upLoadInfo DeviceId: " + DeviceId);
                    object.put("deviceKey", DeviceId);
                    object.put("model", DeviceInfo.getModel());
                    object.put("systemVersion", DeviceInfo.getAndroidVersion());
                    // The value is 0 before any setUserId call and again after UserInfo.reset.
                    object.put("userId", UserInfo.getUserId());

                    // The device object is stored under data as a JSON string, not as a nested
                    // object, and is wrapped with tag 1 and version 1 as the only element of
                    // dataList.
                    obj.put("data", object.toString());
                    obj.put("tag", 1);
                    obj.put("version", 1);
                    LogHelper.log("obj++++++" + obj.toString());
                    LogHelper.log("object++++++" + object.toString());
                    array.put(obj);
                    object_list.put("dataList", array);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogHelper.log("dataList++++++" + object_list.toString());
                // The post is still sent if a put threw; the body is then whatever was built,
                // possibly an object without dataList.
                HttpUtils.postRequest(NPConst.STATISTIC_URL, object_list.toString());

            }
        }).start();
    }

    /**
     * 按年、月、日比较两个时间；oldtime为0时返回true
     */
    public static boolean isYeasterDay(long oldtime, long newtime) {
        // A zero oldtime means no earlier time is recorded, so true is returned without comparing.
        if (oldtime != 0) {
            Date old = new Date(oldtime);
            Date now = new Date(newtime);
            // Fields use local time: true when oldtime falls on an earlier date than newtime.
            if (old.getYear() != now.getYear()) {
                return old.getYear() < now.getYear();
            } else if (old.getMonth() != now.getMonth()) {
                return old.getMonth() < now.getMonth();
            } else if (old.getDate() < now.getDate()) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 距上次登录是否已达到提示间隔（小时）
     */
    public static boolean isLoginPrompt(long oldtime, long newtime) {
        // mInterval is taken as hours and converted to milliseconds: with mInterval 2 the
        // threshold is 7,200,000 ms, so times exactly two hours apart already return true.
        if (newtime - oldtime >= LoginInfo.mInterval * 60 * 60 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps zh, tw and hk, ignoring case, to simplified Chinese, Taiwan and Hong Kong Chinese, and
     * any other code to English; language must be non-null because equalsIgnoreCase is called on
     * it.
     */
    public static void changeLanguage(Context context, String language) {
        Resources resources = context.getResources();

        // Change locale settings in the app.
        DisplayMetrics dm = resources.getDisplayMetrics();
        android.content.res.Configuration config = resources.getConfiguration();

        if (language.equalsIgnoreCase("zh"))
            config.locale = Locale.SIMPLIFIED_CHINESE;
        else if (language.equalsIgnoreCase("tw"))
            config.locale = Locale.TAIWAN;
        else if (language.equalsIgnoreCase("hk"))
            config.locale = new Locale("zh", "HK");
        else
            config.locale = Locale.ENGLISH;

        // Applies the edited locale to this Resources object, so later resource lookups through it
        // use the new language.
        resources.updateConfiguration(config, dm);

    }

    /**
     * 当前是否为主线程
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static String getMainProcessName(Context context) {
        // An empty string, not null, is returned for a null context or when reading
        // ApplicationInfo throws.
        String mainProcessName = "";
        if (context == null) return mainProcessName;
        try {
            ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
            if (applicationInfo != null) {
                mainProcessName = applicationInfo.processName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mainProcessName;
    }

    /**
     * Matches the current pid against the running-process list; returns null when the service or
     * the list is null, when no entry matches, or when a call throws.
     */
    private static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
                if (runningAppProcessInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfoList) {
                        if (appProcess != null) {
                            if (appProcess.pid == pid) {//使用pid对比
                                return appProcess.processName;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isMainProcess(Context context) {
        String mainProcessName = getMainProcessName(context);
        String currentProcess;
        LogHelper.log("currentProcess: " + mainProcessName);
        // Defaults to true: if either process name cannot be found, the process is treated as the
        // main one, and only two non-empty, differing names give false.
        boolean isSameProcessName = true;
        if (!TextUtils.isEmpty(mainProcessName)) {
            currentProcess = getCurrentProcessName(context.getApplicationContext());
            if (!TextUtils.isEmpty(currentProcess)) {
                isSameProcessName = mainProcessName.equals(currentProcess);
            }
        }
        return isSameProcessName;
    }

}
