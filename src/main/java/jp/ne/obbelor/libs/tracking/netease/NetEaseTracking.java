/*
 * Forwards tracking data from game scripts to NEOnlineHelper.setData, using the Activity stored by
 * init. init must run before setData or setEvent. An event is sent as setData under the fixed key
 * "submitEvent".
 */
package jp.ne.obbelor.libs.tracking.netease;

import android.app.Activity;

import com.netease.nusdk.helper.NEOnlineHelper;

public class NetEaseTracking {

	/**
	 * オブジェクト系
	 */
	static private Activity _mainActivity = null;

	/**
	 * スクリプトからのアクセス : 初期化
	 */
	public static void init(Activity mainActivity)
	{
		_mainActivity = mainActivity;
	}
	
	/**
	 * スクリプトからのアクセス : 固有データの設定
	 */
	public static void setData(String key, String value)
	{
	     NEOnlineHelper.setData(_mainActivity, key, value);
	}
	
	/**
	 * スクリプトからのアクセス : イベントの送信
	 */
	public static void setEvent(String event)
	{
	     NEOnlineHelper.setData(_mainActivity, "submitEvent", event);
	}

}
