/*
 * Posts a notification for each intent that AmbStatusReceiverForWakeful delivers. It passes the
 * intent extras to AmbNotificationService on the IntentService worker thread.
 */
package jp.ne.obbelor.libs.notifications;

import android.app.IntentService;
import android.content.Intent;

@Deprecated
public class AmbNotificationServiceForWakeful extends IntentService {
	public AmbNotificationServiceForWakeful() {
		super("AmbNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new AmbNotificationService().notify(intent.getExtras(), this.getApplicationContext());
	}
}
