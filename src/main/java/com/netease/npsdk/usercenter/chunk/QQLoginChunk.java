/*
 * Result, message and nickname; the nickname stays "" unless result is 0.
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * The QQ_LOGIN_GET_USERINFO_RESP: the user's nickname.
 */
public class QQLoginChunk {
    public int result;
    public String msg = "";
    public String nickname = "";
}
