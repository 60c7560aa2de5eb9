/*
 * Callback interface through which the SDK tells the game how its start ended.
 */
package com.netease.nusdk.helper;

/**
 * The end of the SDK's start: result is "success" or "fail", msg the reason of a failure.
 */
public interface NEOnlineInitListener {
    void onResponse(String result, String msg);
}
