/*
 * A single static field holds the QQ app id; it starts empty.
 */
package com.netease.npsdk.usercenter.thirdlogin;

/**
 * The third-party login settings.
 */
public class ThirdLoginInfo {

    public static String qqAppId = "";
}
