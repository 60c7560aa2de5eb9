/*
 * Connects the NEOnlineHelper account SDK to native game code through one static instance. init
 * stores the activity and registers that instance as the SDK's login listener. The static login,
 * logout and uploadPlayerInfo calls reuse the stored activity. The SDK's success, failure and
 * logout callbacks turn their results into strings and pass them to native methods on the
 * Cocos2d-x GL thread.
 */
package jp.ne.obbelor.libs.account.netease;

import android.app.Activity;

import com.netease.nusdk.helper.NEOnlineHelper;
import com.netease.nusdk.helper.NEOnlineLoginListener;
import com.netease.nusdk.helper.NEOnlineUser;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class NetEaseAccount implements NEOnlineLoginListener
{
	/**
	 * The shared instance is set only by init and cleared by deinit, and every static call reads
	 * it, so init must run first.
	 */
	private static NetEaseAccount _instance = null;
	private Activity _mainActivity = null;
	
	public NetEaseAccount()
	{
		
	}
	
	/**
	 * Only the first call takes effect; later calls keep the first activity and listener, even if
	 * they pass another activity.
	 */
	public static void init(Activity activity)
	{
		if (_instance != null)
		{
			return;
		}
		
		_instance = new NetEaseAccount();
		_instance._mainActivity = activity;
		
		// 创建登陆事件监听器
		NEOnlineHelper.setLoginListener(activity, _instance);
	}
	
	public static void deinit()
	{
		if (_instance != null)
		{
			_instance = null;
		}
	}
	
	public static void login()
	{
		NEOnlineHelper.login(_instance._mainActivity, "Login");
	}
	
	public static void logout()
	{
		NEOnlineHelper.logout(_instance._mainActivity, "Logout");
	}
	
	public static void uploadPlayerInfo(String roleName, String roleGrade, String serverName)
	{
		// The last two setRoleData arguments are always empty strings.
		NEOnlineHelper.setRoleData(_instance._mainActivity, roleName, roleGrade, serverName, "", "");
	}
	
	// 登陆成功
	@Override
	public void onLoginSuccess(NEOnlineUser user, Object extra)
	{
		// 登录返回的user对象包含了网易在线的一些信息，具体的参数可通过user对象的get方法获取
		
		JSONObject userJson = new JSONObject();
		try
		{
			// The user fields become one JSON string with the keys id, product_code, channel_id,
			// channel_user_id, token and user_name.
			userJson.put("id",              user.getId());
			userJson.put("product_code",    user.getProductCode());
			userJson.put("channel_id",      user.getChannelId());
			userJson.put("channel_user_id", user.getChannelUserId());
			userJson.put("token",           user.getToken());
			userJson.put("user_name",       user.getUserName());

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// If building the JSON fails, native code gets a failure with the message "json build
			// failed" and an empty extra instead of a success.
			eventLoginFailed("json build failed", "");
			
			return;
		}
		
		eventLoginSuccess(userJson.toString(), extra.toString());
	}
	
	// 登陆失败
	@Override
	public void onLoginFailed(String error, Object extra)
	{
		eventLoginFailed(error, extra.toString());
	}
	
	// 登出
	@Override
	public void onLogout(Object extra)
	{
		eventLogout(extra.toString());
	}
	
	private void eventLoginSuccess(final String userInfo, final String extra)
	{
		// The call is queued onto the Cocos2d-x GL thread, so the native handler runs there and
		// not on the SDK's callback thread. The other two event methods do the same.
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				netEaseAccountLoginSuccess(userInfo, extra);
			}
		});
	}
	
	private native void netEaseAccountLoginSuccess(String userInfo, String extra);
	
	private void eventLoginFailed(final String error, final String extra)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				netEaseAccountLoginFailed(error, extra);
			}
		});
	}
	
	private native void netEaseAccountLoginFailed(String error, String extra);

	private void eventLogout(final String extra)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				netEaseAccountLogout(extra);
			}
		});
	}
	
	private native void netEaseAccountLogout(String extra);
}
