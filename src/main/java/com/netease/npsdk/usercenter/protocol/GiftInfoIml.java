/*
 * Lazily created singleton. checkGiftCode writes the code as a length-prefixed UTF-8 string, sends
 * it through ComReq, and passes the first two response fields to the listener. Every path calls
 * the listener once. Nothing about the code is checked before sending.
 */
package com.netease.npsdk.usercenter.protocol;

import android.app.Activity;

import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.LogHelper;

/**
 * Redeems a gift code for the logged-in user. The listener gets (0, the gift) or (the server's
 * code, its message); -1 and the notes when the server cannot be reached.
 */
public class GiftInfoIml {

    private static GiftInfoIml instance;

    /**
     * synchronized, so two threads calling it first at the same time still get one instance.
     */
    public static synchronized GiftInfoIml instance() {
        if (instance == null) {
            instance = new GiftInfoIml();
        }
        return instance;
    }

    public void checkGiftCode(Activity activity, String code, final NPInfoListener listener) {
        IPW w = new IPW();
        // The code is sent as given, with no trimming and no empty check.
        w.writeUTF8WithULEB128Length(code);
        new ComReq().request(activity, 3, false, w, NPSdkProtocol.GIFT_CODE_REQ, NPSdkProtocol.GIFT_CODE_RESP,
                new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        if (!result) {
                            // On a transport failure, ComReq's notes become the message.
                            listener.onCallBack(-1, notes);
                            return;
                        }
                        // This local code hides the parameter of the same name; from here on it is
                        // the server's result.
                        int code = r.readU16();
                        String msg = r.readUTF8AsStringWithULEB128Length();
                        LogHelper.log("checkGiftCode code = " + code + " msg = " + msg);
                        // Success and server errors both end here; the listener tells them apart
                        // by code 0.
                        listener.onCallBack(code, msg);
                    }
                });
    }
}
