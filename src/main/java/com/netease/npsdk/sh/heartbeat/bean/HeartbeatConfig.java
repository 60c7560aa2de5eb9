/*
 * Holds the result codes shared by the heartbeat code, along with a few mutable static fields. The
 * negative values are local failures. 200 and the 140xxx values are server results, as the inline
 * comments describe. Every member is static, so all callers in the process read and write the same
 * values.
 */
package com.netease.npsdk.sh.heartbeat.bean;

public class HeartbeatConfig {

    //鉴权码
    public static String TICKET = "";
    //鉴权码获取失败
    public final static int AUTH_TICKET_FAILURE = -2;
    //获取ticket未知结果错误
    public final static int AUTH_TICKET_UNKNOWN_RES_ERROR = -5;
    //开始游戏未知结果错误
    public final static int START_GAME_UNKNOWN_RES_ERROR = -6;
    //心跳未知结果错误
    public final static int HEAET_BEAT_UNKNOWN_RES_ERROR = -7;
    //心跳请求失败
    public final static int HEART_REQ_ERROR = -3;
    //其他错误
    public final static int OTHER_ERROR = -4;
    //请求成功
    public final static int HEART_CODE_SUCCESS = 200;
    //签名错误
    public final static int HEART_CODE_ERR_SIGNATURE = 140004;
    //ticket错误
    public final static int HEART_CODE_ERR_TICKET = 140005;
    /**
     * The only server code here without an inline description.
     */
    public final static int HEART_CODE_IGNORE_CAIS = 140007;
    //成人模式不受时间限制
    public final static int HEART_CODE_ADULT = 140008;
    //当前不允许登录
    public final static int HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME = 140009;
    //当前时间在防沉迷限制时间内
    public final static int HEART_CODE_IN_CAIS = 140010;
    //进入游戏未调用startGameCais
    public final static int HEART_CODE_NOT_START_GAME = 140011;
    //服务器错误
    public final static int HEART_CODE_SERVER_ERROR = 140012;
    /**
     * These three fields are plain public static values with no locking or volatile. Every reader
     * sees whichever write happened last in the process, and the initial values are 0 and false.
     */
    public static long sTime = 0;
    public static boolean isClick = false;
    public static boolean isPay = false;

}
