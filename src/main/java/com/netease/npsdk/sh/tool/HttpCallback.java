package com.netease.npsdk.sh.tool;

/**
 * The answer of HttpUtils.acAgentHttpGetAsync, on the main thread.
 */
public interface HttpCallback {

    void onNetworkSuccess(String result);

    void onNetworkFailure(String result);
}
