/*
 * Sends a real-name registration request (name, ID number, mobile number) as soon as the object is
 * constructed, so there is no separate start call. The request callback decodes the server reply
 * and posts a what/obj message through sendMessage. The Handler then updates the global verified
 * flag, shows a toast on failure and reports the outcome to the listener. The callback and the
 * Handler share only the result codes below and the Context and listener stored by the
 * constructor.
 */
package com.netease.npsdk.usercenter.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.usercenter.NPRealNameRegListener;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

public class RealNameRegProtocol {
    /**
     * These codes serve as Message.what values; the server's reg result 0 maps to REG_SUCCESS, and
     * any other server value maps to REG_ERROR.
     */
    public static final int REG_ERROR = 1;          // 实名认证失败
    public static final int REG_SUCCESS = 0;        // 实名认证成功
    public static final int NETWORK_ERROR = 2;      // 网络连接失败
    private Context mContext;
    private NPRealNameRegListener rnrListener = null;

    /**
     * A Handler built with the no-argument constructor is bound to the Looper of the thread that
     * constructs this object, so toasts and listener calls run there whatever thread delivers the
     * HTTP response.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REG_SUCCESS:
                    UserInfo.setVerified(1);
                    if (null != rnrListener) {
                        // For success, obj is the Integer fcm read from the reply, and the
                        // listener gets it as a decimal string; an fcm of 1 becomes "1".
                        int fcm = (Integer) msg.obj;
                        rnrListener.realNameRegSuccess("" + fcm);
                    }
                    break;
                case REG_ERROR: {
                    UserInfo.setVerified(0);
                    // String.valueOf turns a null obj into the text "null", so only an empty
                    // server message falls back to the localized failure text.
                    String error = String.valueOf(msg.obj);
                    if (null == error || error.isEmpty()) {
                        error = ResourceUtils.getString(mContext, "toastmsg_realname_fail");
                    }
                    Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                    if (null != rnrListener) {
                        // The listener always receives the fixed string "FAIL"; the server's
                        // message reaches the user only through the toast.
                        rnrListener.realNameRegFail("FAIL");
                    }
                    break;
                }
                case NETWORK_ERROR: {
                    UserInfo.setVerified(0);
                    String networkError = ResourceUtils
                            .getString(mContext, "toastmsg_network_error");
                    Toast.makeText(mContext, networkError, Toast.LENGTH_LONG).show();
                    if (null != rnrListener) {
                        rnrListener.realNameRegFail("FAIL");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public RealNameRegProtocol(Context context, String name, String IDNum,
                               String mobileNum, NPRealNameRegListener listener) {
        mContext = context;
        rnrListener = listener;

        LogHelper.log("name++++++++" + name);
        // The ID number and the mobile number are logged only as "null" or as a masked
        // placeholder.
        LogHelper.log("IDNum++++++++" + (IDNum == null ? "null" : "******"));
        LogHelper.log("mobileNum++++++++" + (mobileNum == null ? "null" : "******"));

        // The body holds the three fields in a fixed order, name then ID then mobile, each as
        // UTF-8 with a ULEB128 length prefix; the server reads them in this order.
        IPW w = new IPW();
        w.writeUTF8WithULEB128Length(name);
        w.writeUTF8WithULEB128Length(IDNum);
        w.writeUTF8WithULEB128Length(mobileNum);

        ComReq cq = new ComReq();
        cq.request(context, 2, false, w,
                NPSdkProtocol.REAL_NAME_REG_REQ,
                NPSdkProtocol.REAL_NAME_REG_RESP, new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        LogHelper.log("RealNameReg result = " + result);
                        int regResult = REG_ERROR;
                        String errMsg = "";
                        if (result) {
                            // The reply is read in wire order: a U16 result, a U8 fcm value, then
                            // a length-prefixed message. Reordering these reads would misparse
                            // every field.
                            regResult = r.readU16();
                            int fcm = r.readU8();
                            errMsg = r.readUTF8AsStringWithULEB128Length();

                            LogHelper.log("RealNameReg #regResult = "
                                    + regResult + " #errMsg=" + errMsg);
                            if (regResult == 0) {
                                sendMessage(REG_SUCCESS, fcm);
                                return;
                            }
                            sendMessage(REG_ERROR, errMsg);
                            return;
                        }
                        // When the request itself fails, notes equal to "networkerror" select
                        // NETWORK_ERROR. Any other failure posts REG_ERROR with an empty message,
                        // so the handler shows the default failure text.
                        if (null != notes && notes.equals("networkerror")) {
                            // The NETWORK_ERROR branch ignores obj and looks up the same resource
                            // text again.
                            sendMessage(NETWORK_ERROR, ResourceUtils
                                    .getString(mContext, "toastmsg_network_error"));
                        } else {
                            sendMessage(REG_ERROR, errMsg);
                        }
                    }
                });
    }

    /**
     * Wraps the code and payload in a Message and queues it on mHandler, so handling happens later
     * on the Handler's Looper rather than inside this call.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

}
