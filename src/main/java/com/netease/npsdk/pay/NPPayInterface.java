/*
 * Singleton that starts one payment for the order PayInfoIml last placed. The channel code picks
 * Alipay or WeChat, and both paths read what PayInfoIml.getPayInfo stored, so they expect that
 * call to have answered 0 first. init runs on the main thread before any pay. Codes other than 2
 * and 16 start nothing.
 */
package com.netease.npsdk.pay;

import android.app.Activity;
import android.content.Context;

import com.alipay.sdk.app.PayTask;
import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.pay.channel.WXPay;
import com.netease.npsdk.protocol.PayInfoIml;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.util.Map;

/**
 * Runs a pay channel for the order placed by PayInfoIml: 2 Alipay through PayTask, 16 WeChat
 * through WXPay. The listener hears on the main thread; WeChat's own answer arrives at
 * WXPayEntryActivity.
 */
public class NPPayInterface {

    private static NPPayInterface instance;

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized NPPayInterface instance() {
        if (instance == null) {
            instance = new NPPayInterface();
        }
        return instance;
    }

    /**
     * WXPay makes its Handler when first created: this makes it on the main thread.
     */
    public void init(Context context) {
        WXPay.instance();
    }

    public void pay(final Activity activity, int type, final NPPayListener listener) {
        LogHelper.log("NPPayInterface pay type = " + type);
        switch (type) {
            case 2:
                // Read on the calling thread before the worker starts; it is null when the server
                // gave no Alipay parameters.
                final String orderInfo = PayInfoIml.instance().getPayParam(2);
                // payV2 blocks until Alipay answers, so it runs off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                        LogHelper.log("NPPayInterface alipay result = " + result);
                        IUtils.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Only resultStatus "9000" counts as paid; any other or missing
                                // status reports code 3 with Alipay's memo.
                                if ("9000".equals(result.get("resultStatus"))) {
                                    // The id reported is the game's order id from OrderInfo, not
                                    // one taken from Alipay's result.
                                    listener.paySuccess(OrderInfo.getOrderId());
                                } else {
                                    listener.payFail(3, result.get("memo"));
                                }
                            }
                        });
                    }
                }).start();
                break;
            case 16:
                WXPay.instance().wxPay(activity, listener);
                break;
        }
    }
}
