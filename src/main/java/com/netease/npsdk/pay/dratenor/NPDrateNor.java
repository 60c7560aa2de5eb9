/*
 * Singleton that starts a DrateNor payment for the order placed by PayInfoIml. It takes the
 * server's parameters for the channel and either hands them to PaymentManager with the order's fee
 * or, when there is no provider, opens them as a page. A channel the server gave nothing for fails
 * at once with code 3.
 */
package com.netease.npsdk.pay.dratenor;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.dratenor.sdk.PaymentManager;
import com.dratenor.sdk.models.Payment;
import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.protocol.PayInfoIml;
import com.netease.npsdk.utils.LogHelper;

/**
 * DrateNor payments of the order placed by PayInfoIml. 1001 (Alipay) and 1002 (WeChat) run through
 * PaymentManager with the instructions the pay server gave for the channel; PaymentManager answers
 * the activity when it is a PaymentManagerEventListener (NeDrateNorActivity), and WeChat's answer
 * comes through WXPayEntryActivity. 1003 (UnionPay) opens the pay page in NPDrateNorWeb, whose
 * NPDrateNorJSAPI reports the result.
 */
public class NPDrateNor {

    private static NPDrateNor instance;

    public static synchronized NPDrateNor instance() {
        if (instance == null) {
            instance = new NPDrateNor();
        }
        return instance;
    }

    public void pay(Activity activity, int payType, Payment.PaymentProvider provider, NPDrateNorListener listener) {
        String instructions = PayInfoIml.instance().getPayParam(payType);
        LogHelper.log("NPDrateNor pay type = " + payType + " instructions = " + instructions);
        // The pay server gives no instructions for a channel it does not offer.
        if (TextUtils.isEmpty(instructions)) {
            listener.onFail(3, "NPDrateNor no instructions for " + payType);
            return;
        }
        // No provider means the page path: the instructions serve as the page URL, and the
        // listener is not called here; the page's own result arrives later through
        // NPDrateNorJSAPI.
        if (provider == null) {
            Intent intent = new Intent(activity, NPDrateNorWeb.class);
            intent.putExtra("url", instructions);
            activity.startActivity(intent);
            return;
        }
        PaymentManager manager = new PaymentManager();
        Payment payment = new Payment();
        payment.setActivity(activity);
        payment.setId(manager.getMethodId(provider));
        payment.setType(provider);
        // The amount in fen comes from OrderInfo and is narrowed to int: a fee of 600 is passed as
        // 600.
        payment.setAmount((int) OrderInfo.getTotalFee());
        payment.setInstructions(instructions);
        manager.pay(payment);
    }
}
