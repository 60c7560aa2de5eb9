package com.netease.nis.quicklogin.listener;

import org.json.JSONObject;

/**
 * Stand-in (see QuickLogin): the answer to a one-pass token request.
 */
public abstract class QuickLoginTokenListener {

    public abstract void onGetTokenSuccess(String YDToken, String accessCode);

    public abstract void onGetTokenError(String YDToken, String msg);

    public boolean onExtendMsg(JSONObject extendMsg) {
        return false;
    }
}
