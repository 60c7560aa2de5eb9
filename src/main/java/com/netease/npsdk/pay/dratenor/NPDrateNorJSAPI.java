/*
 * Bridge object whose payResult the page's script calls on a WebView background thread, so it
 * posts to the UI thread before it touches the listener or the activity.
 */
package com.netease.npsdk.pay.dratenor;

import android.webkit.JavascriptInterface;

import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.sh.pay.NePayFragment;
import com.netease.npsdk.utils.LogHelper;

/**
 * The page's object "sfpapi" in NPDrateNorWeb: the UnionPay page reports its result here, which
 * goes to the pay dialog's DrateNor listener on the main thread, and the page closes.
 */
public class NPDrateNorJSAPI {

    private NPDrateNorWeb mActivity;

    public NPDrateNorJSAPI(NPDrateNorWeb activity) {
        mActivity = activity;
    }

    /**
     * code 0: paid; anything else: failed, msg says why.
     */
    @JavascriptInterface
    public void payResult(final int code, final String msg) {
        LogHelper.log("NPDrateNorJSAPI payResult code = " + code + " msg = " + msg);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 0 reports success as code 0 with OrderInfo's order id; any other code
                // reports code 3 with the page's message.
                if (code == 0) {
                    NePayFragment.getNPS2PListener().onSuccess(0, OrderInfo.getOrderId());
                } else {
                    NePayFragment.getNPS2PListener().onFail(3, msg);
                }
                mActivity.finish();
            }
        });
    }
}
