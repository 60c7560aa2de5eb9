/*
 * Static store of the current user's session, shared by the whole process: ids, names, ticket,
 * expiry, login time and type, and flags for verification, adulthood and password. Each field has
 * a plain setter and getter, and code such as ToolUtils.upLoadInfo reads these getters directly.
 * reset() brings most fields back to empty or zero but leaves mUserTag and mHasPswd unchanged, so
 * those keep their values until they are set again.
 */
package com.netease.npsdk.usercenter.info;

public class UserInfo {
    public static final int HAS_PASSWORD = 1;

    public static final int REAL_NAME_FAIL = 0x0;
    public static final int REAL_NAME_SUCCESS = 0x1;
    private static String mSessionId = "";
    private static long mUserId = 0;
    private static String mUserName = "";
    private static String mExtend = "";
    private static String mPassWord = "";
    private static long mExpireAt = 0;
    /**
     * Starts at 0, the same value as REAL_NAME_FAIL.
     */
    private static int mVerified = 0;

    private static long mLoginTime = 0;

    private static int loginType = 0;

    private static String mTicket = "";

    private static String mAccount = "";

    /**
     * Null until setAvatarUrl is called; after reset the getter returns "" instead of null.
     */
    private static String mAvatarUrl;

    private static int mAdult;

    /**
     * Null until set, and reset does not clear it.
     */
    private static String mUserTag;

    /**
     * HAS_PASSWORD is 1; the value starts at 0 and reset leaves it unchanged.
     */
    private static int mHasPswd;

    /**
     * Call this to drop the current session, for example before a different account logs in.
     * Fields return to "" or 0, so getUserId gives 0 afterwards.
     */
    public static void reset() {
        mSessionId = "";
        mUserId = 0;
        mUserName = "";
        mExtend = "";
        mPassWord = "";
        mExpireAt = 0;
        mVerified = 0;
        mLoginTime = 0;
        loginType = 0;
        mTicket = "";
        mAccount = "";
        mAvatarUrl = "";
        mAdult = 0;
    }

    public static void setLoginType(int type) {
        loginType = type;

    }

    public static int getLoginType() {

        return loginType;

    }

    public static void setSessionId(String sessionId) {
        mSessionId = sessionId;

    }

    public static String getSessionId() {
        return mSessionId;

    }

    public static void setUserId(long userId) {
        mUserId = userId;

    }

    public static long getUserId() {
        return mUserId;

    }

    public static void setUserName(String userName) {
        mUserName = userName;

    }

    public static String getUserName() {
        return mUserName;

    }

    public static void setPassWord(String passwd) {
        mPassWord = passwd;

    }

    public static String getPassWord() {
        return mPassWord;

    }

    public static void setExtend(String ext) {
        mExtend = ext;

    }

    public static String getExtend() {
        return mExtend;

    }

    public static void setVerified(int verify) {
        mVerified = verify;
    }

    public static int getVerified() {
        return mVerified;
    }

    public static void setExpireAt(long expireAt) {
        mExpireAt = expireAt;

    }

    public static long getExpireAt() {
        return mExpireAt;

    }

    public static void setLoginTime(long loginTime) {
        mLoginTime = loginTime;

    }

    public static long getLoginTime() {
        return mLoginTime;

    }

    public static void setTicket(String ticket) {
        mTicket = ticket;

    }

    public static String getTicket() {
        return mTicket;

    }

    public static void setAccount(String account) {
        mAccount = account;

    }

    public static String getAccount() {

        return mAccount;

    }

    public static void setAvatarUrl(String url) {
        mAvatarUrl = url;
    }

    public static String getAvatarUrl() {
        return mAvatarUrl;
    }

    public static int getAdult() {
        return mAdult;
    }

    public static void setAdult(int Adult) {
        mAdult = Adult;
    }

    public static void setUserTag(String userTag) {
        mUserTag = userTag;
    }

    public static String getUserTag() {
        return mUserTag;
    }

    public static void setHasPswd(int hasPswd) {
        mHasPswd = hasPswd;
    }

    public static int getHasPswd() {
        return mHasPswd;
    }
}
