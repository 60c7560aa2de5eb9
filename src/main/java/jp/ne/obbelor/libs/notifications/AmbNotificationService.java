/*
 * Posts one status-bar notification from either a Bundle or a Parameter. The Bundle form copies
 * its fields into a Parameter and calls the Parameter form. That form posts only when _isStatus is
 * set and createBuilder returns a builder. createBuilder finds its icons, URL scheme and channel
 * ID by resource name in the app's package, so those resources must exist.
 */
package jp.ne.obbelor.libs.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AmbNotificationService
{
	
	public static class Parameter
	{
		public String _tag = "";
		public String _message = "";
		public boolean _isStatus = false;
		public boolean _isSound = false;
	}
	
	public void notify(Bundle data, Context context)
	{
		Log.d("AmbNotificationService", "notify with Bundle");
		// The Bundle keys are is_status, is_sound, tag and message. A null Bundle or a false
		// is_status posts nothing.
		if (data != null && data.getBoolean("is_status"))
		{
			Parameter dataParameter = new Parameter();
			dataParameter._isStatus = data.getBoolean("is_status");
			dataParameter._isSound = data.getBoolean("is_sound");
			dataParameter._tag = data.getString("tag");
			dataParameter._message = data.getString("message");
			
			this.notify(context, dataParameter);
		}
	}
	
	public void notify(Context context, Parameter data)
	{
		Log.d("AmbNotificationService", "notify");
		if (data != null && data._isStatus)
		{
			NotificationCompat.Builder builder = this.createBuilder(data._message, context);
			if (builder != null)
			{
				if (data._isSound)
				{
					builder.setDefaults(Notification.DEFAULT_SOUND);
				}
				// The id is always 0, so only the tag tells notifications apart. A new post with
				// the same tag replaces the old one, and AmbStatusNotification removes it with
				// cancel(tag, 0).
				NotificationManagerCompat.from(context).notify(data._tag, 0, builder.build());
			}
		}
	}
	
	private NotificationCompat.Builder createBuilder(String message, Context context)
	{
		// A null or empty message gives null, and notify then posts nothing.
		if (TextUtils.isEmpty(message)) { return null; }
		
		Log.d("AmbNotificationService", "createBuilder");
		// パッケージ名を取得
		String packageName = context.getApplicationInfo().packageName;
		Resources resources = context.getResources();
		// 通知アイコン
		int smallIconId = resources.getIdentifier("ic_notify", "drawable", packageName);
		Bitmap largeIcon = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			largeIcon = BitmapFactory.decodeResource(resources, resources.getIdentifier("ic_launcher", "drawable", packageName));
		}
		
		// 短縮urlスキーム名を取得
		String scheme = context.getString(resources.getIdentifier("url_scheme", "string", packageName));
		// Notificationから呼び出すActivity URIを作成
		Uri uri = Uri.parse(scheme + "://" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		PendingIntent pintent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String channelId = context.getString(resources.getIdentifier("default_notification_channel_id", "string", packageName));
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), channelId)
				.setAutoCancel(true)
				.setContentIntent(pintent)
				.setContentText(message)
				.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
				.setSmallIcon(smallIconId)
				.setLargeIcon(largeIcon)
				.setTicker(message)
		;
		
		return notificationBuilder;
	}
}
