/*
 * The same block dialog as NeUserInCais, only with the time-period text and the limited-time
 * reason passed to the login listener.
 */
package com.netease.npsdk.sh.heartbeat;

import com.netease.npsdk.usercenter.bean.BoltrendResult;

/**
 * Blocking notice for a minor outside the hours when play is allowed (status 140009, broadcast
 * "OutTime"+appid); ends the login or the session as NeUserInCais does.
 */
public class NeUserCaisTimePeriod extends NeUserInCais {

    public NeUserCaisTimePeriod() {
        super("ne_sh_user_cais_time_period_content", BoltrendResult.NOT_ADULTS_LIMITED_TIME_TOP);
    }
}
