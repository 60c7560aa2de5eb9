/*
 * Hands each broadcast it receives to AmbNotificationServiceForWakeful. It points the intent at
 * that service and starts it with startWakefulService, which holds a wake lock while the service
 * starts.
 */
package jp.ne.obbelor.libs.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

@Deprecated
public class AmbStatusReceiverForWakeful extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, AmbNotificationServiceForWakeful.class));
		startWakefulService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}
}
