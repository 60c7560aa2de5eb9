/*
 * Singleton that turns OrderInfo into a PAY_ORDER_REQ through ComReq. When the server answers code
 * 0, it replaces its table of pay parameters per channel. Callers run OrderInfo.init, then
 * getPayInfo, then, after the listener hears 0, the channel pay that calls getPayParam.
 */
package com.netease.npsdk.protocol;

import android.app.Activity;
import android.util.SparseArray;

import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.LogHelper;

/**
 * Places the order of OrderInfo on the pay server for the logged-in user and keeps the server's
 * answer: the pay parameters of each channel (the Alipay order string, the DrateNor instructions
 * or page). The listener gets the server's code and message; -1 and the notes when the server
 * cannot be reached.
 */
public class PayInfoIml {

    private static PayInfoIml instance;

    /**
     * Keyed by channel code, such as 2 for Alipay or 1001 to 1003 for DrateNor; the values are the
     * server's strings.
     */
    private SparseArray<String> mPayParams = new SparseArray<>();

    public static synchronized PayInfoIml instance() {
        if (instance == null) {
            instance = new PayInfoIml();
        }
        return instance;
    }

    public void getPayInfo(Activity activity, final NPInfoListener listener) {
        // The request must keep this field order and these widths: the type as one byte (0 to
        // 255), the fee as U64, and every string as UTF-8 with a ULEB128 length.
        IPW w = new IPW();
        w.writeU8(OrderInfo.getType());
        w.writeUTF8WithULEB128Length(OrderInfo.getProductId());
        w.writeUTF8WithULEB128Length(OrderInfo.getProductName());
        w.writeU64(OrderInfo.getTotalFee());
        w.writeUTF8WithULEB128Length(OrderInfo.getOrderId());
        w.writeUTF8WithULEB128Length(OrderInfo.getCallbackInfo());
        w.writeUTF8WithULEB128Length(OrderInfo.getCallbackURL());
        w.writeUTF8WithULEB128Length(OrderInfo.getCurrency());
        new ComReq().request(activity, 3, false, w, NPSdkProtocol.PAY_ORDER_REQ, NPSdkProtocol.PAY_ORDER_RESP,
                new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        // A failed request leaves the parameters of the previous order in place.
                        if (!result) {
                            listener.onCallBack(-1, notes);
                            return;
                        }
                        int code = r.readU16();
                        String msg = r.readUTF8AsStringWithULEB128Length();
                        LogHelper.log("getPayInfo code = " + code + " msg = " + msg);
                        if (code == 0) {
                            // Cleared first so that a channel of an earlier order cannot linger:
                            // if the last answer had 2 and 1001 and this one has only 1002,
                            // getPayParam(2) now yields null.
                            mPayParams.clear();
                            int count = r.readU16();
                            for (int i = 0; i < count; i++) {
                                // Arguments are evaluated left to right, so the I32 channel is
                                // read before its string; a repeated channel keeps the later
                                // string.
                                mPayParams.put(r.readI32(), r.readUTF8AsStringWithULEB128Length());
                            }
                        }
                        listener.onCallBack(code, msg);
                    }
                });
    }

    /**
     * The pay parameters the server gave for a channel of the login config, null if none.
     */
    public String getPayParam(int payType) {
        return mPayParams.get(payType);
    }
}
