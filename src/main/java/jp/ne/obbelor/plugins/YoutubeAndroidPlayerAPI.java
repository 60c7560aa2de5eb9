/*
 * Static bridge that forwards video requests to AppActivity: setting an id cues that video, and
 * show and back-button calls delegate there. The native method reports popup dismissal back to
 * C++.
 */
package jp.ne.obbelor.plugins;

import android.util.Log;

import org.cocos2dx.cpp.AppActivity;

public final class YoutubeAndroidPlayerAPI 
{
	public native void callCppVideoPopupDidDisappearCallback(boolean isNextVideoLoaded);

	public static String youtubeVideoID;

	private static final String TAG = "YoutubeAndroidPlayerAPI";

	public YoutubeAndroidPlayerAPI()
	{
		Log.d(TAG, "activityOnCreate");
	}

	public static void startYoutubeActivity()
	{
		AppActivity.showYoutubeView();
	}

	public static void setYoutubeVideoID(String videoID)
	{
		// An empty id is ignored and the previous video stays cued; null is not equal to "" and
		// passes through.
		if(!"".equals(videoID))
		{
			Log.d(TAG, "setYoutubeVideoID = " + videoID);

			youtubeVideoID = videoID;

			AppActivity.cueNewVideo(youtubeVideoID);
		}
	}

	public static void showYoutubeView(){
		AppActivity.showYoutubeView();
	}

	public static boolean handleBackButton() {
		return AppActivity.handleBackButton();
	}
}
