/*
 * String and int constants naming outcomes of account binding and of minor-protection limits; the
 * string values themselves are the tokens that callers compare against.
 */
package com.netease.npsdk.usercenter.bean;

public class BoltrendResult {

    //游客绑定成功
    public static final String VISITOR_BIND_SUCCESS = "visitor_bind_success";
    //已绑定
    public static final String HAS_BIND_FAILURE = "has_bind";

    //绑定失败
    public static final String BIND_FAILURE = "bind_failure";

    //不能绑定
    public static final String LOGIN_TYPE_NO_SUPPORT = "unable_to_bind";

    //绑定成功，切换账号code
    public static final int SWITCH_ACCOUNT_CODE = 90881;
    /**
     * Unlike the constants around it this field is not final, so an assignment anywhere changes
     * the value that every reader sees.
     */
    public static String SWITCH_ACCOUNT_MSG = "switchAccount";

    //第三方绑定成功
    public static final String THIRD_BIND_SUCCESS = "third_bind_success";

    //未成年受实名额度限制
    public static final String NOT_ADULTS_LIMITED_QUANTUM = "not_adults_limited_quantum";
    //未成年未实名认证禁止继续游戏
    public static final String NOT_REAL_NAME_AUTH_TIMEUP = "not_real_name_auth_timeup";
    //未成年未实名认证无法登录
    public static final String NOT_REAL_NAME_AUTH_DEVICE_LIMITED = "not_real_name_auth_device_limited";
    //未成年晚上禁止登录
    public static final String NOT_ADULTS_LIMITED_TIME_TOP = "not_adults_limited_time_top";
}
