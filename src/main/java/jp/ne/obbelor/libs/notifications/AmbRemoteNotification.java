package jp.ne.obbelor.libs.notifications;

import android.content.Intent;

import androidx.annotation.Nullable;

public class AmbRemoteNotification
{
	
	// GCM sender ID
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Returns at once. No registration happens, and neither native callback is invoked from this
	 * class.
	 */
	public static void registerPushId() {
		return;
	}
	
	protected void onHandleIntent(@Nullable Intent intent)
	{
	}
	
	private static native void onRegistrationNative(String deviceToken);
	
	private static native void onFailureNative(String errorMessage);
}
