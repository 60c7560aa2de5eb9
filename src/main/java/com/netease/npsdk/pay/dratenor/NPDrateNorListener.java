/*
 * NPDrateNorJSAPI calls onSuccess(0, order id) or onFail(3, page message).
 */
package com.netease.npsdk.pay.dratenor;

/**
 * The result of a DrateNor payment (channels 1001, 1002, 1003).
 */
public interface NPDrateNorListener {

    void onSuccess(int code, String msg);

    void onFail(int code, String msg);
}
