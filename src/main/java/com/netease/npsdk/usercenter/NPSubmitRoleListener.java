/*
 * Callbacks for submitting role info, success or failure, each with a message.
 */
package com.netease.npsdk.usercenter;

public interface NPSubmitRoleListener {

    void onSuccess(String msg);

    void onFailure(String msg);
}
