/*
 * Maps user name and password onto the parent's account and credential fields.
 */
package com.netease.npsdk.usercenter.chunk;

/**
 * LOGIN_REQ with a user name and password (login type 0).
 */
public class LoginChunkBuilder extends BoltrendLoginChunkBuilder {

    public LoginChunkBuilder(String userName, String passWord) {
        super(userName, passWord, 0);
    }
}
