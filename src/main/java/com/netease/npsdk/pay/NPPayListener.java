/*
 * Payment result: the order id on success, a code and message on failure.
 */
package com.netease.npsdk.pay;

public interface NPPayListener {

    void paySuccess(String orderId);

    void payFail(int code, String msg);
}
