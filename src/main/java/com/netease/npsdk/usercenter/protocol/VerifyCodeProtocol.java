/*
 * Lazily created singleton that wraps two verification-code requests. getVerifyCode asks the
 * server to send a code for an account, showing a loading dialog while the request is in flight.
 * checkVerifyCode submits a code, and optionally a password, through a chunk builder and parses
 * the chunked reply. Both report through NPInfoListener.onCallBack with 0 for success, 10 for a
 * network error, 13 when fetching a code fails and 14 when checking a code fails. getVerifyCode
 * also updates the global LoginInfo.mHavePass.
 */
package com.netease.npsdk.usercenter.protocol;

import android.app.Activity;

import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolData;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.usercenter.chunk.CheckVerifyCodeChunk;
import com.netease.npsdk.usercenter.chunk.CheckVerifyCodeChunkBuilder;
import com.netease.npsdk.usercenter.chunk.CheckVerifyCodeChunkParser;
import com.netease.npsdk.usercenter.widget.LoadingDialog;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.net.ProtocolException;

public class VerifyCodeProtocol {

    private static VerifyCodeProtocol instance = null;

    /**
     * The first call creates the instance and later calls reuse it. The class holds no per-request
     * state, so every request carries its own listener and dialog.
     */
    public static VerifyCodeProtocol instance() {
        if (null == instance) {
            instance = new VerifyCodeProtocol();
        }
        return instance;
    }

    public void getVerifyCode(final Activity activity, final int type, String account, final NPInfoListener infoListener) {
        // The dialog is shown before the request is sent and dismissed first thing in the
        // callback, on success and failure alike.
        final LoadingDialog loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();

        IPW w = new IPW();
        // The body is the type as one unsigned byte followed by the account as a length-prefixed
        // UTF-8 string.
        w.writeU8(type);
        w.writeUTF8WithULEB128Length(account);

        ComReq cq = new ComReq();
        cq.request(activity, 1, false, w,
                NPSdkProtocol.GET_VERIFY_CODE_REQ,
                NPSdkProtocol.GET_VERIFY_CODE_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        loadingDialog.dismiss();
                        LogHelper.log("getVerifyCode: result=" + result);
                        // This default text is used only when the request fails without
                        // "networkerror" notes.
                        String errMsg = ResourceUtils.getString(activity, "toastmsg_getcaptcha_error");
                        int checkResult = 0;
                        String msg;
                        int intervalTime;
                        if (result) {
                            // The reply is read in order: a U8 result, a length-prefixed message,
                            // a U8 resend interval and a U8 has-password flag.
                            checkResult = r.readU8();
                            msg = r.readUTF8AsStringWithULEB128Length();
                            intervalTime = r.readU8();
                            // The has-password flag is stored globally before the listener is
                            // called, so the listener can already read it.
                            LoginInfo.mHavePass = r.readU8();
                            LogHelper.log("getVerifyCode response: #checkResult=" + checkResult
                                    + " #msg=" + msg + " #intervalTime=" + intervalTime
                                    + " #mHavePass=" + LoginInfo.mHavePass);
                            if (0 == checkResult) {  // 0：接收验证码成功
                                // A zero result passes the interval as a decimal string, for
                                // example 60 becomes "60". A non-zero result passes the server's
                                // message with code 13.
                                infoListener.onCallBack(0, "" + intervalTime);
                            } else {
                                infoListener.onCallBack(13, msg);
                            }
                            return;
                        }
                        // Code 10 is sent only for notes "networkerror". Any other failed request
                        // gets code 13 with the get-captcha error text.
                        if (null != notes && notes.equals("networkerror")) {
                            infoListener.onCallBack(10, ResourceUtils.getString(activity, "toastmsg_network_error"));
                        } else {
                            infoListener.onCallBack(13, errMsg);
                        }
                    }
                });
    }

    /**
     * The request does not show a loading dialog and does not touch LoginInfo.
     */
    public void checkVerifyCode(final Activity activity, int type, String account, String code, String passwd, final NPInfoListener infoListener) {
        CheckVerifyCodeChunkBuilder checkCodeChunkBuilder = new CheckVerifyCodeChunkBuilder(type, account, code, passwd);
        // The chunk type sent is 2 while a user is logged in and 1 otherwise.
        int chunkType = 1;
        if (IUtils.getLoginFlag()) {
            chunkType = 2;
        }
        ComReq cq = new ComReq();
        cq.request(activity, chunkType, true, checkCodeChunkBuilder,
                NPSdkProtocol.CHECK_VERIFY_CODE_REQ,
                NPSdkProtocol.CHECK_VERIFY_CODE_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        LogHelper.log("checkVerifyCode: #response=" + result);
                        String errMsg = "";
                        if (result) {
                            // The parser is registered only for CHECK_VERIFY_CODE_RESP, and that
                            // same id is used to pull the typed chunk out of the parsed data.
                            ProtocolParser parser = new ProtocolParser();
                            CheckVerifyCodeChunkParser checkCodeChunkParser = new CheckVerifyCodeChunkParser();
                            parser.addChunkParser(
                                    NPSdkProtocol.CHECK_VERIFY_CODE_RESP,
                                    checkCodeChunkParser);

                            ProtocolData protocolData;
                            try {
                                protocolData = parser.parse(r.byteArray());
                                CheckVerifyCodeChunk checkCodeChunk = (CheckVerifyCodeChunk) protocolData
                                        .get(NPSdkProtocol.CHECK_VERIFY_CODE_RESP);
                                // A missing chunk or a non-zero result falls through to the error
                                // path; the chunk's errorMsg, when the chunk exists, becomes the
                                // message reported with code 14.
                                if (null != checkCodeChunk) {
                                    errMsg = checkCodeChunk.errorMsg;
                                    LogHelper.log("checkVerifyCode: #result=" + checkCodeChunk.result + " #msg=" + checkCodeChunk.errorMsg);
                                    if (0 == checkCodeChunk.result) {
                                        infoListener.onCallBack(0, errMsg);
                                        return;
                                    }
                                }
                            } catch (ProtocolException e1) {
                                e1.printStackTrace();
                            }
                        }
                        // This check also runs after a successful request whose chunk failed.
                        // Notes of "networkerror" give code 10 with the localized network text,
                        // and everything else gives code 14.
                        if (null != notes && notes.equals("networkerror")) {
                            infoListener.onCallBack(10, ResourceUtils.getString(activity, "toastmsg_network_error"));
                            return;
                        }
                        infoListener.onCallBack(14, errMsg);
                    }
                });
    }
}
