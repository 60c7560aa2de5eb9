/*
 * Holds process-wide SDK settings as mutable static fields, alongside fixed request codes and
 * server error codes. The URL fields start as null and are filled only by init. init picks test or
 * production hosts from DEBUG and, for the pay server, also from QA. DEBUG and QA must therefore
 * be set before init runs, and any code that reads a URL earlier sees null. Flags such as
 * INIT_SUCCESS and IS_CLICK_EMAIL_LOGIN are plain statics with no synchronization, shared by
 * whatever code reads and writes them.
 */
package com.netease.npsdk.base;

public class NPConst {

    /**
     * 当前sdk版本
     */
    public static String NPSDK_VERSION = "1.6.6";

    //支付服务器地址
    public static String BASE_URL;

    //fs地址
    public static String REQUEST_SERVER_URL;
    /**
     * Like REQUEST_SERVER_URL, these are built in init by appending a fixed path to BASE_URL.
     */
    public static String GET_USER_AVATARS;
    public static String STATISTIC_URL;
    public static String ACCOUNT_AGENT_GET_URL;

    // new url
    public static String NPL_BASE_URL;

    //手机号和邮箱注册
    public static String REGISTER_URL;

    //cp中心提供的url
    public static String CP_BIND_URL;

    //登录帮助
    public static String USER_HELP;

    /**
     * 重置密码
     */
    public static String RESET_PASSWPRD_URL;

    //实名认证
    public static String REAL_NAME_URL;

    //用户管理
    public static String USER_MANNAGE;

    //同步
    public static String SYNCHROKEY = "12345678";

    //SDK是否初始化完成
    public static boolean INIT_SUCCESS = false;

    public static boolean IS_USER_CENTER = true;

    // 是否支持邮箱登陆
    public static boolean IS_EMAIL_LOGIN = true;

    // 标记是否点击了邮箱登陆
    public static boolean IS_CLICK_EMAIL_LOGIN = false;

    // 登录默认模式
    public static String LOGIN_TYPE_DEFAULT = "";

    // 如果是访客则自动切换到邮箱登陆
    public static boolean IS_CCF_VISITOR = false;

    //是否打开debug模式，正式版发布需要关闭此模式,debug模式下使用测试环境
    public static boolean DEBUG = true;
    //是否QA服
    public static int QA = 1;
    public static boolean TOAST_ENABLE = true;
    public static boolean IS_WEBVIEW_DEBUG = false;
    public static boolean IS_PERMISSION = false;
    public static boolean IS_SHOW_FLOAT = true;
    //屏幕方向
    public static int SCREEN_ORI = 0;
    public static String LANG = "";
    //google pay 是否可以上报
    public static boolean IS_GOOGLE_PAY_SETUP = true;
    public static boolean SHOW_CAIS = false;

    ////////////////////////////////////////////////////////////////////////////////////

    public static final int URS_LOGIN = 1;
    public static final int URS_BIND = 2;
    public static final String NOT_ADULTS_AUTH = "not_adults_auth";
    public static final String NOT_REAL_NAME = "not_real_name_auth";

    public static final String INIT_FAIL = "init_fail";
    public static final String WX_CLOSE = "CLOSE_WX";
    public static final String WX_HOME = "WX_HOME";
    public static final String CCF_VISITOR = "ccf_visitor";
    public static final String CANCLE_USERPROTOCOL = "cancle_user_protocol";

    //需要获取验证码的场景：注册手机号
    public static final int CHECK_CODE_BY_PHONE_REG = 1;
    //需要获取验证码的场景：找回密码的手机号
    public static final int CHECK_CODE_BY_PHONE_FIND_PASSWD = 3;
    //需要获取验证码的场景：绑定手机号
    public static final int CHECK_CODE_BY_PHONE_BIND = 2;
    //需要获取验证码的场景：找回密码的邮箱
    public static final int CHECK_CODE_BY_EMAIL_FIND_PASSWD = 5;
    //需要获取验证码的场景：绑定邮箱
    public static final int CHECK_CODE_BY_EMAIL_BIND = 4;
    //需要获取验证码的场景：手机动态验证码二步登陆
    public static final String LOGIN_TYPE_MOBILE = "mobile";
    //需要获取验证码的场景：邮箱登陆
    public static final String LOGIN_TYPE_EMAIL = "email";

    public static final String LOGIN_TYPE_MOBILE_PASSWORD = "mobile_pass";

    //微信登陆
    public static final String LOGIN_TYPE_WECHAT = "wechat";
    //facebook登陆
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    //google登陆
    public static final String LOGIN_TYPE_GOOGLE = "google";

    public static final String LOGIN_TYPE_VISITOR = "visitor";

    //获取验证码类型  1通过手机 2通过邮箱
    public static final int GET_VERITY_CODE_BY_PHONE = 1;
    /**
     * The values 1 and 2 here are the same numbers the unbind codes below use, so a bare value
     * does not show which setting it belongs to.
     */
    public static final int GET_VERITY_CODE_BY_EMAIL = 2;

    //手机号解绑
    public static final int UNBIND_PHONE = 1;
    //邮箱解绑
    public static final int UNBIND_EMAIL = 2;


    //用户相关错误码
    //session 过期
    public static final int USER_LOGIN_SESSION_EXPIRE = 20100;
    // 帐号被冻结
    public static final int USER_LOGIN_ACCOUNT_FREEZE = 20101;
    // sdk 服务器内部错误
    public static final int USER_LOGIN_SYSTEM_ERROR = 20200;
    //token校验失败
    public static final int URS_TOKEN_VALIDATION_FAILED = 20102;
    //未满18岁校验失败
    public static final int URS_UNDER_AGE_FAILED = 20103;
    //绑定账号不存在
    public static final int URER_BIND_ACCOUNT_INEXISTENT = 20103;
    //绑定账号已被登录
    public static final int URER_BIND_ACCOUNT_LOGINED = 20104;
    //绑定账号已被绑定
    public static final int URER_BIND_ACCOUNT_BINDED = 20105;


    // 参数为空
    public static final int COMMON_ERROR_CODE_MISSING_PARAMS = 10000;
    // 参数无效
    public static final int COMMON_ERROR_CODE_INVALID_PARAMS = 10001;


    //执行成功，通用
    public static final int COMMON_ERROR_CODE_SUCCESS = 0;
    //执行失败，通用
    public static final int COMMON_ERROR_CODE_FAIL_1 = 1;
    //执行失败，通用
    public static final int COMMON_ERROR_CODE_FAIL_2 = 2;
    //向微信后台获取下单交易id失败
    public static final int PAY_WECHAT_PREPAY_FAIL = 30100;
    //数据库写入订单交易id失败
    public static final int PAY_SAVE_ORDERNUM_FAIL = 30200;


    /**
     * Every URL is computed once here and is not recomputed when DEBUG or QA change later. Calling
     * init again rebuilds all the URL fields from the current flags.
     */
    public static void init() {
        REGISTER_URL = DEBUG ? "http://qa-portal.example/pass/sdk" : "https://portal.example/pass/sdk";
        CP_BIND_URL = DEBUG ? "http://qa-bind.example/pass/sdk" : "https://portal.example/pass/sdk";
        USER_HELP = DEBUG ? "http://qa-portal.example/pass/help" : "https://portal.example/pass/help";
        RESET_PASSWPRD_URL = DEBUG ? "http://qa-portal.example/pass/sdk/resetpwd" : "https://portal.example/pass/sdk/resetpwd";
        REAL_NAME_URL = DEBUG ? "http://qa-portal.example/pass/sdk/realname" : "https://portal.example/pass/sdk/realname";
        USER_MANNAGE = DEBUG ? "http://qa-portal.example/pass/sdk/manage" : "https://portal.example/pass/sdk/manage";
        // This is a three-way choice. DEBUG false gives the production pay server. DEBUG true with
        // QA equal to 1 gives the QA server, and DEBUG true with any other QA value gives the dev
        // server; for example, DEBUG=true with QA=2 picks the dev host.
        BASE_URL = DEBUG ? (QA == 1 ? "http://qa-pay.example/payserver" : "http://dev-pay.example/payserver") : "https://pay.example/payserver";
        // Must follow BASE_URL's assignment, because the four derived URLs concatenate its current
        // value. If the order were swapped, they would start with the previous BASE_URL or with
        // the text "null".
        REQUEST_SERVER_URL = BASE_URL + "/fs/service";
        GET_USER_AVATARS = BASE_URL + "/bs/avatars";
        STATISTIC_URL = BASE_URL + "/statistic";
        ACCOUNT_AGENT_GET_URL = BASE_URL + "/bs/account/get";
        // Unlike BASE_URL, this value ends with a slash.
        NPL_BASE_URL = DEBUG ? "http://qa-log.example/" : "https://log.example/";
    }
}
