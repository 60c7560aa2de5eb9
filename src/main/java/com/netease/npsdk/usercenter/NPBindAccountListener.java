/*
 * Callback pair for an account binding; each side receives a message string.
 */
package com.netease.npsdk.usercenter;

public interface NPBindAccountListener {

    void onSuccess(String msg);

    void onFailure(String msg);
}
