/*
 * Immutable holder of the user id, name and session id as given to the constructor, read back
 * through getters.
 */
package com.netease.npsdk.usercenter;

/**
 * The logged-in user as the game sees it.
 */
public class NPUserInfo {

    private long userId;
    private String userName;
    private String sessionId;

    public NPUserInfo(long userId, String userName, String sessionId, String extend) {
        this.userId = userId;
        this.userName = userName;
        this.sessionId = sessionId;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getSessionId() {
        return sessionId;
    }
}
