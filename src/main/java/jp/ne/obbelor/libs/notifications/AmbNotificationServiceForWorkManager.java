/*
 * WorkManager job that posts the notification set up by AmbStatusNotification.schedule, reading
 * the keys that schedule writes.
 */
package jp.ne.obbelor.libs.notifications;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AmbNotificationServiceForWorkManager extends Worker
{
	public AmbNotificationServiceForWorkManager(@NonNull Context context, @NonNull WorkerParameters params)
	{
		super(context, params);
	}
	
	@NonNull
	@Override
	public Result doWork()
	{
		Log.d("AmbNotificationService", "doWork");
		Data data = this.getInputData();
		// This compares references, so only the shared Data.EMPTY instance counts as no input; the
		// work then fails without posting.
		if (data == Data.EMPTY) {
			return Result.failure();
		}
		Log.d("AmbNotificationService", "inputData: " + data.getKeyValueMap().toString());
		
		AmbNotificationService service = new AmbNotificationService();
		AmbNotificationService.Parameter parameter = new AmbNotificationService.Parameter();
		parameter._isStatus = data.getBoolean("is_status", false);
		parameter._isSound = data.getBoolean("is_sound", false);
		// The tag key here is notification_tag, not the tag key used by the Bundle path.
		parameter._tag = data.getString("notification_tag");
		parameter._message = data.getString("message");
		
		service.notify(this.getApplicationContext(), parameter);
		// Success is reported even when notify posts nothing, for example when the message is
		// empty.
		return Result.success();
	}
}
