/*
 * Result code and server message of a code check; the message defaults to "".
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * CHECK_VERIFY_CODE_RESP.
 */
public class CheckVerifyCodeChunk {
    public int result;
    public String errorMsg = "";
}
