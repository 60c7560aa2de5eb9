/*
 * Static WeChat settings that start empty and stay empty until the login config fills them.
 */
package com.netease.npsdk.pay.channel;

/**
 * The WeChat settings of the login config (LoginInfo fills them).
 */
public class WXfg {

    public static String APPID = "";
    public static String APP_SECRET = "";
    public static String MCHID = "";
    public static String APIKEY = "";
    public static String NOTIFY_URL = "";
}
