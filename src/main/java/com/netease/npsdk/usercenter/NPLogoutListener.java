package com.netease.npsdk.usercenter;

/**
 * Handed to the logout protocols; the end of a session reaches the game through
 * NPLoginListener.logoutSuccess.
 */
public interface NPLogoutListener {
}
