/*
 * Single callback through which PayInfoIml.getPayInfo reports the pay server's code and message.
 */
package com.netease.npsdk.helper;

/**
 * The answer of a query: code 0 = success, else an error with its message.
 */
public interface NPInfoListener {

    void onCallBack(int code, String info);
}
