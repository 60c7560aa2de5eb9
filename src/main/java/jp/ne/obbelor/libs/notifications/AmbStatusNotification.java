/*
 * Schedules and cancels local notifications by tag. schedule enqueues a delayed WorkManager job
 * that runs AmbNotificationServiceForWorkManager, one job per tag. It also records the tag and a
 * request code in a SQLite table, and keeps the job id in memory under that code. cancel and
 * cancelAll look up codes in the table. For each code they remove the posted notification, any
 * alarm for that code and the mapped job, then delete the rows. Creating an instance cancels every
 * job tagged WORK_REQUEST_TAG.
 */
package jp.ne.obbelor.libs.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AmbStatusNotification extends SQLiteOpenHelper
{
	private static final String DB_NAME = "jpneambition_sn.sqlite";
	private static final int DB_VERSION = 1;
	private static final String WORK_REQUEST_TAG = "AmbNotificationServiceForWorkManager";
	/**
	 * The next request code to hand out. It starts at 1 for each new instance, while table rows
	 * from an earlier instance keep their own codes.
	 */
	private int _requestCode = 1;
	private SQLiteDatabase _db = null;
	/**
	 * Maps a request code, as a string, to its job id. The map lives only in memory, so codes
	 * recorded by an earlier instance have no entry.
	 */
	private HashMap<String, UUID> _workRequestIdMap = new HashMap();
	
	public AmbStatusNotification()
	{
		super(Cocos2dxHelper.getActivity().getApplicationContext(), AmbStatusNotification.DB_NAME, null, AmbStatusNotification.DB_VERSION);
		_db = this.getWritableDatabase();
		// Jobs scheduled before this instance are dropped here. Their table rows stay for cancel
		// and cancelAll to clear.
		WorkManager.getInstance(Cocos2dxHelper.getActivity().getApplicationContext()).cancelAllWorkByTag(AmbStatusNotification.WORK_REQUEST_TAG);
	}
	
	public void end()
	{
		_db.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE status_notification (")
				.append("tag TEXT NOT NULL DEFAULT '' PRIMARY KEY, ")
				.append("request_code INTEGER NOT NULL DEFAULT 0")
				.append(");");
		db.execSQL(sb.toString());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Runs only when DB_VERSION is raised, and every stored tag and code is lost.
		db.execSQL("DROP TABLE status_notification;");
		this.onCreate(db);
	}
	
	public void schedule(String tag, double fireSecond, String message, boolean isSound)
	{
		Activity activity = Cocos2dxHelper.getActivity();
		
		Data inputData = new Data.Builder().putString("message", message)
				.putString("notification_tag", tag)
				.putBoolean("is_status", true)
				.putBoolean("is_sound", isSound)
				.build();
		Log.d("AmbStatusNotification", "notification: fireSecond -> " + fireSecond + " data -> " + inputData.getKeyValueMap().toString());
		// Math.round gives whole seconds; for example, 59.5 becomes a 60 s delay and 59.4 a 59 s
		// delay.
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AmbNotificationServiceForWorkManager.class)
				.setInitialDelay(Math.round(fireSecond), TimeUnit.SECONDS)
				.setInputData(inputData)
				.addTag(AmbStatusNotification.WORK_REQUEST_TAG)
				.build();
		// The tag is the unique work name, so scheduling the same tag again replaces its pending
		// job.
		WorkManager.getInstance(activity.getApplicationContext()).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
		
		String insert = "REPLACE INTO status_notification VALUES(?, ?);";
		// tag is the primary key, so REPLACE overwrites an earlier row for the same tag.
		// Scheduling "a", then "b", then "a" leaves the rows (a,3) and (b,2), while the map holds
		// codes 1, 2 and 3.
		_db.execSQL(insert, new Object[]{String.valueOf(tag), _requestCode});
		_workRequestIdMap.put(String.valueOf(_requestCode), request.getId());
		_requestCode++;
	}
	
	public void cancelAll()
	{
		Cursor cursor = _db.rawQuery("SELECT tag,request_code FROM status_notification;", null);
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return;
		}
		Activity activity = Cocos2dxHelper.getActivity();
		
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity.getApplicationContext());
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		do
		{
			this.cancelSettings(activity, alarmManager, notificationManager, cursor.getString(0), cursor.getInt(1));
		}
		while (cursor.moveToNext());
		cursor.close();
		
		_db.execSQL("DELETE FROM status_notification;");
	}
	
	public void cancel(String tag)
	{
		String queryCode = "SELECT request_code FROM status_notification WHERE tag=?;";
		Cursor cursor = _db.rawQuery(queryCode, new String[]{String.valueOf(tag)});
		// An unknown tag returns without touching the notification, alarm or job.
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return;
		}
		int code = cursor.getInt(0);
		Activity activity = Cocos2dxHelper.getActivity();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity.getApplicationContext());
		AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		this.cancelSettings(activity, alarmManager, notificationManager, tag, code);
		cursor.close();
		
		String delete = "DELETE FROM status_notification WHERE tag=?;";
		_db.execSQL(delete, new Object[]{String.valueOf(tag)});
	}
	
	private void cancelSettings(Activity activity, AlarmManager alarmManager, NotificationManagerCompat notificationManager, String tag, int code)
	{
		// The broadcast PendingIntent is rebuilt with the same receiver class and request code so
		// that AlarmManager.cancel matches an alarm registered with them. Id 0 matches the id that
		// AmbNotificationService.notify uses.
		PendingIntent intent = this.createPendingIntent(activity, this.createIntent(activity), code);
		notificationManager.cancel(tag, 0);
		alarmManager.cancel(intent);
		String workTag = String.valueOf(code);
		// The map holds only jobs scheduled by this instance. For other codes, only the
		// notification and the alarm are cancelled.
		if (_workRequestIdMap.containsKey(workTag))
		{
			UUID id = _workRequestIdMap.get(workTag);
			WorkManager.getInstance(activity.getApplicationContext()).cancelWorkById(id);
			_workRequestIdMap.remove(workTag);
			Log.d("AmbStatusNotification", "cancel:" + tag);
			Log.d("AmbStatusNotification", "_workRequestIdMap:" + _workRequestIdMap.toString());
		}
	}
	
	private Intent createIntent(Activity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			return new Intent(activity.getApplicationContext(), AmbStatusReceiverForJobDispatcher.class);
		}
		else
		{
			return new Intent(activity.getApplicationContext(), AmbStatusReceiverForWakeful.class);
		}
	}
	
	private PendingIntent createPendingIntent(Activity activity, Intent intent, int reqCode)
	{
		return PendingIntent.getBroadcast(activity.getApplicationContext(), reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
