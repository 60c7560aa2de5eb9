/*
 * Holds one saved account: string uid, session token, login type, account and display name. It is
 * set once through the constructor. Being Serializable lets it travel in a Bundle to
 * DeleteAccountFragment.
 */
package com.netease.npsdk.sh.login.bean;

import java.io.Serializable;

/**
 * A saved account of the login history.
 */
public class User implements Serializable {

    /**
     * Kept as a string. SecondLoginFragment parses it with Long.parseLong when it restores the
     * account.
     */
    private String uid;
    private String token;
    private int loginType;
    private String account;
    /**
     * Used as the display label when account is empty.
     */
    private String userName;

    public User(String uid, String token, int loginType, String account, String userName) {
        this.uid = uid;
        this.token = token;
        this.loginType = loginType;
        this.account = account;
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public int getLoginType() {
        return loginType;
    }

    public String getAccount() {
        return account;
    }

    public String getUserName() {
        return userName;
    }
}
