/*
 * Callback that reports whether the login config request succeeded, or why it failed.
 */
package com.netease.npsdk.sh.login.callback;

/**
 * The answer of the login config request.
 */
public interface NeInitCallBack {

    void onInitSuccess();

    /**
     * msg carries the failure reason given by the caller.
     */
    void onInitFail(String msg);
}
