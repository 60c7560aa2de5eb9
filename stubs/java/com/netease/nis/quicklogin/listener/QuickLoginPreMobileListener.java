package com.netease.nis.quicklogin.listener;

import org.json.JSONObject;

/**
 * Stand-in (see QuickLogin): the answer to a number prefetch.
 */
public abstract class QuickLoginPreMobileListener {

    public abstract void onGetMobileNumberSuccess(String YDToken, String mobileNumber);

    public abstract void onGetMobileNumberError(String YDToken, String msg);

    public boolean onExtendMsg(JSONObject extendMsg) {
        return false;
    }
}
