/*
 * Logs in through QQ by exchanging an openid and access token for an SDK session. getUserInfo
 * sends the QQ app id, openid and token; the reply carries a QQ user-info chunk and a
 * third-party-login chunk, and both must report 0. On success the callback fills the static
 * UserInfo fields, then posts QQ_LOGIN_SUCCESS. The Handler saves the login info, sets the login
 * flag, notifies the login listener and starts the game heartbeat, starting the heartbeat service
 * only if that call succeeds. Failures reach the listener's loginFail.
 */
package com.netease.npsdk.usercenter.thirdlogin;

import android.os.Handler;
import android.os.Message;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolData;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.chunk.QQLoginChunk;
import com.netease.npsdk.usercenter.chunk.QQLoginChunkParser;
import com.netease.npsdk.usercenter.chunk.ThirdLoginChunk;
import com.netease.npsdk.usercenter.chunk.ThirdLoginChunkParser;
import com.netease.npsdk.usercenter.info.AcessInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.net.ProtocolException;

public class QQLogin {

    public static final int QQ_LOGIN_SUCCESS = 1;
    public static final int QQ_LOGIN_ERROR = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int REFRESH_TOKEN_ERROR = 4;
    public static final int GET_TOKEN_ERROR = 5;

    /**
     * The Handler runs on the Looper of the thread that created this object, and it hides the
     * auto-login UI before handling any message code, including unknown ones.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NPUserCenter.hideAutoLogin();
            switch (msg.what) {
                case QQ_LOGIN_SUCCESS:
                    // The login info is saved and the login flag set before the listener is told,
                    // so code reacting to loginSuccess already sees the logged-in state.
                    AcessInfo.savaUserLoginInfo(IUtils.getContext(), false);
                    IUtils.setLoginFlag(true);
                    // These values are the ones the response callback wrote into UserInfo before
                    // posting this message.
                    NPUserInfo np = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                    NPUserCenter.instance().getLoginListener().loginSuccess(np);
                    // Login is reported as successful before the heartbeat starts; a heartbeat
                    // status other than success only skips starting the heartbeat service.
                    HeartbeatUtils.startGameHeart(new HeartbeatUtils.HeartbeatCallBack() {
                        @Override
                        public void onResult(HeartBean heartBean) {
                            if (heartBean.getStatus() == HeartbeatConfig.HEART_CODE_SUCCESS) {
                                HeartbeatUtils.startHeartbeatService(IUtils.getContext());
                            }
                        }
                    });
                    break;
                case QQ_LOGIN_ERROR:
                    String error = String.valueOf(msg.obj);
                    // String.valueOf makes a null obj into "null", so only an empty message is
                    // replaced by the fixed Chinese "QQ login failed" text.
                    if (null == error || error.isEmpty()) {
                        error = "QQ登陆失败";
                    }
                    NPUserCenter.instance().getLoginListener().loginFail(error);
                    break;
                case NETWORK_ERROR:
                    // Network failures are reported with a fixed Chinese "network failed" text
                    // rather than a localized resource.
                    NPUserCenter.instance().getLoginListener().loginFail("网络失败");
                    break;
                default:
                    break;
            }
        }
    };

    public void getUserInfo(String openid, String token) {
        IPW w = new IPW();
        // The body holds three length-prefixed UTF-8 strings in order: the QQ app id from
        // ThirdLoginInfo, the openid, then the token.
        w.writeUTF8WithULEB128Length(ThirdLoginInfo.qqAppId);
        w.writeUTF8WithULEB128Length(openid);
        w.writeUTF8WithULEB128Length(token);
        ComReq cq = new ComReq();
        cq.request(IUtils.getContext(), 1, true, w,
                NPSdkProtocol.QQ_LOGIN_GET_USERINFO_REQ,
                NPSdkProtocol.QQ_LOGIN_GET_USERINFO_RESP,
                new IHttpListener() {
                    @Override
                    public void response(boolean result, IPR r, String notes) {
                        // This default text is replaced by the QQ chunk's msg whenever that chunk
                        // is present, even if the third-party-login chunk later fails.
                        String msg = "获取QQ用户信息失败";
                        LogHelper.log("QQLogin getUserInfo: " +
                                "#result=" + result);
                        if (result) {
                            ProtocolParser parser = new ProtocolParser();
                            QQLoginChunkParser qqChunkParser = new QQLoginChunkParser();
                            // Both chunk parsers are registered on one ProtocolParser, so a single
                            // parse of the reply yields both chunks by their response ids.
                            parser.addChunkParser(NPSdkProtocol.QQ_LOGIN_GET_USERINFO_RESP, qqChunkParser);

                            ThirdLoginChunkParser thirdLoginChunkParser = new ThirdLoginChunkParser();
                            parser.addChunkParser(NPSdkProtocol.THIRD_LOGIN_RESP, thirdLoginChunkParser);

                            ProtocolData protocolData;
                            try {
                                protocolData = parser.parse(r.byteArray());
                                QQLoginChunk qqChunk = (QQLoginChunk) protocolData.get(NPSdkProtocol.QQ_LOGIN_GET_USERINFO_RESP);
                                if (null != qqChunk) {
                                    msg = qqChunk.msg;
                                    LogHelper.log("QQLogin getUserInfo: #result=" + qqChunk.result
                                            + " #msg=" + qqChunk.msg);
                                    // Success needs three checks to pass: the QQ chunk result is
                                    // 0, the third-party-login chunk is present, and its result is
                                    // 0. Any other combination falls through to the error path.
                                    if (0 == qqChunk.result) {
                                        ThirdLoginChunk thirdLoginChunk = (ThirdLoginChunk) protocolData.get(NPSdkProtocol.THIRD_LOGIN_RESP);
                                        if (null != thirdLoginChunk) {
                                            LogHelper.log("QQLogin ThirdLoginChunk: #result=" + thirdLoginChunk.result
                                                    + " #msg=" + thirdLoginChunk.msg);
                                            if (thirdLoginChunk.result == 0) {
                                                // The session id and user id come from the
                                                // third-party-login chunk, while both the user name
                                                // and the extend field are set to the QQ nickname.
                                                UserInfo.setLoginType(LoginConst.LOGIN_TYPE_QQ);
                                                UserInfo.setSessionId(thirdLoginChunk.neSessionid);
                                                UserInfo.setUserId(thirdLoginChunk.neUserid);
                                                UserInfo.setUserName(qqChunk.nickname);
                                                UserInfo.setExtend(qqChunk.nickname);
                                                sendMessage(QQ_LOGIN_SUCCESS, "");
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (ProtocolException e) {
                                // A parse failure is only printed and then handled like any other
                                // failed reply.
                                e.printStackTrace();
                            }
                        }
                        // Notes of "networkerror" post NETWORK_ERROR. Everything else, including a
                        // parsed reply with a non-zero result, posts QQ_LOGIN_ERROR with the
                        // current msg.
                        if (null != notes && notes.equals("networkerror")) {
                            sendMessage(NETWORK_ERROR, "");
                            return;
                        }
                        sendMessage(QQ_LOGIN_ERROR, msg);
                    }
                }
        );
    }

    /**
     * Queues the code and text on mHandler, so listener calls happen on the Handler's thread after
     * the network callback returns.
     */
    private void sendMessage(int what, String error) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = error;
        mHandler.sendMessage(msg);
    }
}
