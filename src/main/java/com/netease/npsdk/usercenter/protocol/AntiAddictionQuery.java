/*
 * The work starts in the constructor. It sends an empty request through ComReq, and when the
 * answer arrives it parses it and calls the listener exactly once. Network failure, a server error
 * and success each end in one onCallBack, and each branch returns before the next is reached.
 * Nothing is kept after the callback, so each query needs a new instance. The listener and
 * activity are captured by the anonymous IHttpListener until ComReq calls it.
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
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Asks the server for the logged-in user's anti-addiction state (with the session) and hands it
 * to the listener: 0 with {"verified":v,"adult":a,"leftTime":ms}, the server's result code with
 * its message, or 10 on a network error.
 */
public class AntiAddictionQuery {

    public AntiAddictionQuery(final Activity activity, final NPInfoListener listener) {
        // The request body is an empty IPW; 2 and false go to ComReq unchanged.
        new ComReq().request(activity, 2, false, new IPW(),
                NPSdkProtocol.ANTI_ADDICTION_QUERY_REQ,
                NPSdkProtocol.ANTI_ADDICTION_QUERY_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        LogHelper.log("AntiAddictionQuery result = " + result + " " + notes);
                        if (!result) {
                            // Code 10 with the network-error string from resources; r is not read
                            // on this path.
                            listener.onCallBack(10, ResourceUtils.getString(activity, "toastmsg_network_error"));
                            return;
                        }
                        // Response layout: U16 result, str msg, then U8 verified, U8 adult,
                        // U64 leftTime (ms of play left today) when result is 0.
                        int code = r.readU16();
                        String msg = r.readUTF8AsStringWithULEB128Length();
                        // Any non-zero code returns here, so the fields after msg are never read.
                        if (code != 0) {
                            listener.onCallBack(code, msg);
                            return;
                        }
                        int verified = r.readU8();
                        int adult = r.readU8();
                        long leftTime = r.readU64();
                        // Only numbers go into the string, so no escaping is needed; e.g. verified
                        // 1, adult 0 and leftTime 3600000 give
                        // {"verified":1,"adult":0,"leftTime":3600000}.
                        listener.onCallBack(0, "{\"verified\":" + verified + ",\"adult\":" + adult
                                + ",\"leftTime\":" + leftTime + "}");
                    }
                });
    }
}
