/*
 * Callback interface the game implements to hear login success, login failure and logout from the
 * SDK.
 */
package com.netease.nusdk.helper;

/**
 * Login results for the game. extra is the customParams of the login or logout call, never null.
 */
public interface NEOnlineLoginListener {
    void onLoginSuccess(NEOnlineUser user, Object extra);

    void onLoginFailed(String error, Object extra);

    void onLogout(Object extra);
}
