/*
 * Result, message and nickname; the nickname stays "" unless result is 0.
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * The WX_LOGIN_GET_ACCESS_TOKEN_RESP: the user's nickname.
 */
public class WXLoginChunk {
    public int result;
    public String msg = "";
    public String nickname = "";
}
