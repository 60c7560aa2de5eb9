/*
 * Integer codes for the login screen layout, matched against LoginInfo.mType as it is read from
 * the init reply.
 */
package com.netease.npsdk.sh.login.bean;

public class LoginUIiType {
    public static final int LOGIN_TYPE_PHONE = 0;//纯手机登录
    public static final int LOGIN_TYPE_ONE_THRID = 1;//纯第三方登录
    public static final int LOGIN_TYPE_SECOND_THRID = 2;//手机全部第三方登录
    public static final int LOGIN_TYPE_ACCOUNT_PASS = 3;//账号密码登录
    public static final int LOGIN_TYPE_ONEKEY = 4;//手机1键登录全部第三方登录
}
