/*
 * Private constants for a data file name, a directory name and login-record key names, plus a
 * static Context slot; the only public method is deprecated and empty.
 */
package com.netease.npsdk.usercenter.info;

import android.content.Context;

/**
 *
 * <p>
 *     登录用户信息的存储键（已废弃）
 * </p>
 *
 */
@Deprecated
public class AcessInfo {
	private static final String USER_INFO_FILE_NAME = "info.dat";
	private static String USER_INFO_DIR_NAME = "usersys";
	private static String USER_ID = "userid";
	private static String EXTEND = "extend";
	private static String USER_NAME = "username";
	private static String SESSION_ID ="sessionid";
	private static String EXPIRE_AT = "expireat";
	private static String LOGIN_TYPE = "logintype";
	private static String TICKET = "ticket";
	private static String ACCOUNT = "account";
	private static String AVATAR ="avatar";

	private static String ADULT ="adult";

	private static Context mContext;
	/**
	 * 已废弃，不执行任何操作
	 * */

	@Deprecated
	public static void savaUserLoginInfo(Context activity, boolean isLogout) {
	}
}
