/*
 * Result plus guest credentials; both stay "" unless result is 0.
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * QUICK_REG_RESP: the new guest account's name and password.
 */
public class QuickRegChunk {
    public int result;
    public String userName = "";
    public String passWord = "";
}
