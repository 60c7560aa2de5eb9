/*
 * Wraps the Bugly crash-report SDK in static calls. `init` must run first with an Activity. After
 * that, a user id, log lines and key/value user data can be attached to crash reports.
 */
package jp.ne.obbelor.plugins;

import android.app.Activity;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class BuglyInterface
{
	public static void init (final Activity activity) {
	    CrashReport.initCrashReport(activity, "YOUR_BUGLY_APP_ID", false);
	    BuglyLog.setCache(12288);
	}

	public static void setUserIdentifier (String userIdentifier) {
		CrashReport.setUserId(userIdentifier);
	}

	public static void writeLog (String message) {
		BuglyLog.i("writeLog", message);
	}

	/**
	 * Takes the Activity from the Cocos2dx context, so the cast assumes that context is an
	 * Activity.
	 */
	public static void addKeyValue (String key, String uniqueId) {
	    Activity instance = (Activity)Cocos2dxActivity.getContext();
		CrashReport.putUserData(instance, key, uniqueId);
	}
}
