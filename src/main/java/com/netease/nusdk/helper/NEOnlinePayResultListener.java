/*
 * Callback interface through which the SDK reports a payment's order number and then its outcome.
 */
package com.netease.nusdk.helper;

/**
 * Pay results for the game: the order number once the SDK takes the order, then success or the
 * failure status.
 */
public interface NEOnlinePayResultListener {
    void onSuccess(String orderNo);

    void onFailed(String status);

    void onOderNo(String orderNo);
}
