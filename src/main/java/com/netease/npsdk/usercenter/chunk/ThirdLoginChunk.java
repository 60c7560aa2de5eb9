/*
 * Result and message, plus the SDK user id and session, which are set only when result is 0.
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * THIRD_LOGIN_RESP: the SDK account a WeChat or QQ login maps to.
 */
public class ThirdLoginChunk {
    public int result;
    public String msg = "";
    public long neUserid;
    public String neSessionid = "";
}
