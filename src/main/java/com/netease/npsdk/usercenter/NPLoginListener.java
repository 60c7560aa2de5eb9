/*
 * Four callbacks the game implements: a login yields an NPUserInfo, the rest carry a message, and
 * logoutSuccess also carries a code.
 */
package com.netease.npsdk.usercenter;

/**
 * The game's login callbacks.
 */
public interface NPLoginListener {

    void loginSuccess(NPUserInfo userInfo);

    void loginFail(String msg);

    /** The session ended (switch account, logout, play time up). */
    void logoutSuccess(int code, String msg);

    /** The login screens were closed without a login. */
    void loginUiClose();
}
