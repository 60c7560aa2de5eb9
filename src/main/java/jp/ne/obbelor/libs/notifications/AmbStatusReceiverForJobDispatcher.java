/*
 * Broadcast receiver named in AmbStatusNotification's cancel intents on Android 8.0 and later; its
 * onReceive is empty.
 */
package jp.ne.obbelor.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AmbStatusReceiverForJobDispatcher extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
