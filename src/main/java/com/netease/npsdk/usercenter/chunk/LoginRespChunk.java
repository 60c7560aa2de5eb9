/*
 * Fields default to "" and 0, and that is what callers see when result is non-zero, because the
 * parser stops after msg.
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * LOGIN_RESP: the logged-in user (fields after msg only when result == 0).
 */
public class LoginRespChunk {
    public int result;
    public String msg = "";
    public String userName = "";
    public long userId;
    public String sessionId = "";
    public long expireAt;
    public int verified;
    public String ticket = "";
    public String account = "";
    public String avatar = "";
    public int adult;
    public String userTag = "";
    public int hasPswd;

    @Override
    public String toString() {
        return "LoginRespChunk{result=" + result + ", msg=" + msg + ", userName=" + userName + ", userId=" + userId
                + ", expireAt=" + expireAt + ", verified=" + verified + ", account=" + account + ", adult=" + adult
                + ", userTag=" + userTag + ", hasPswd=" + hasPswd + "}";
    }
}
