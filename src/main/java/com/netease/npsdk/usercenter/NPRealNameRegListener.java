/*
 * Result callbacks for a real-name registration, success or failure, each with a message.
 */
package com.netease.npsdk.usercenter;

public interface NPRealNameRegListener {

    void realNameRegSuccess(String msg);

    void realNameRegFail(String msg);
}
