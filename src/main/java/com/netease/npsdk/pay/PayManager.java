/*
 * Payment entry contract: init once with a context, then pay a game order or recharge currency or
 * wallet by order id, with each result answered on an NPPayListener.
 */
package com.netease.npsdk.pay;

import android.app.Activity;
import android.content.Context;

import com.netease.npsdk.helper.NPPayInfo;

/**
 * The payment side of the SDK (NPPayCenter).
 */
public interface PayManager {

    void init(Context context);

    void pay(Activity activity, NPPayInfo payItem, NPPayListener listener);

    void rechargeCurrency(Activity activity, String orderid, NPPayListener listener);

    void rechargeWallet(Activity activity, String orderid, NPPayListener listener);
}
