/*
 * Holds the integer login-type codes shared by the login flows. Non-negative values name a login
 * method, and negative values mark the switch-account and switch-method flows instead of a method.
 */
package com.netease.npsdk.base;

public class LoginConst {
    public static final int LOGIN_TYPE_DEFAULT = 0;
    //手机号验证码登陆
    public static final int LOGIN_TYPE_PHONE_SMS = 1;
    //手机号密码登陆
    public static final int LOGIN_TYPE_PHONE_PSWD = 2;
    //邮箱密码登陆
    public static final int LOGIN_TYPE_EMAIL_PSWD = 3;
    //urs邮箱密码登陆
    public static final int LOGIN_TYPE_URS_EMAIL = 4;
    //游客登陆
    public static final int LOGIN_TYPE_VISITOR = 5;
    //微信小游戏首次登陆
    public static final int LOGIN_TYPE_VG = 6;
    //微信登陆
    public static final int LOGIN_TYPE_WX = 7;
    //facebook登陆
    public static final int LOGIN_TYPE_FACEBOOK = 8;
    //google登陆
    public static final int LOGIN_TYPE_GOOGLE = 9;
    //qq登陆
    public static final int LOGIN_TYPE_QQ = 10;
    //一键登陆
    public static final int LOGIN_TYPE_ONEKEY = 11;
    //登陆成功后切换账号
    public static final int LOGIN_TYPE_CCF = -1;
    //切换登陆方式
    public static final int LOGIN_TYPE_MORE = -2;
}
