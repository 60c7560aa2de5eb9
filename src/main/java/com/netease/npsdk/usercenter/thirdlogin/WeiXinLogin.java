/*
 * Runs the WeChat login. onLogin asks the installed WeChat app for authorization through SendAuth.
 * getAccesssToken takes the authorization code that comes back and sends it to the login server
 * through ComReq. The reply is parsed into a WeChat chunk and a third-party login chunk, and
 * success fills the static UserInfo fields. Every outcome is posted through sendMessage to
 * mHandler, which reports to NPUserCenter's login listener and either shows a toast or starts the
 * heartbeat.
 */
package com.netease.npsdk.usercenter.thirdlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolData;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.chunk.ThirdLoginChunk;
import com.netease.npsdk.usercenter.chunk.ThirdLoginChunkParser;
import com.netease.npsdk.usercenter.chunk.WXLoginChunk;
import com.netease.npsdk.usercenter.chunk.WXLoginChunkParser;
import com.netease.npsdk.usercenter.info.AcessInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.ProtocolException;

public class WeiXinLogin {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs WeiXinLogin, so
     * listener calls and toasts run there rather than on the network callback thread.
     * hideAutoLogin runs first for every message kind.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            NPUserCenter.hideAutoLogin();
            switch (msg.what) {
                case WX_LOGIN_SUCCESS:
                    // The login screens close, as on the other logins' success.
                    IUtils.getContext().sendBroadcast(new Intent("ExitFragment_" + IUtils.getMiddleAppid()));
                    AcessInfo.savaUserLoginInfo(IUtils.getContext(), false);
                    IUtils.setLoginFlag(true);
                    // NPUserInfo is read from the UserInfo statics that getAccesssToken sets
                    // before it posts WX_LOGIN_SUCCESS, so those setters must run before
                    // sendMessage.
                    NPUserInfo npUserInfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                    NPUserCenter.instance().getLoginListener().loginSuccess(npUserInfo);
                    // The heartbeat service starts only when the game heartbeat reply status
                    // equals HEART_CODE_SUCCESS. Any other status leaves the login reported as
                    // successful but without the service.
                    HeartbeatUtils.startGameHeart(new HeartbeatUtils.HeartbeatCallBack() {
                        @Override
                        public void onResult(HeartBean heartBean) {
                            if (heartBean.getStatus() == HeartbeatConfig.HEART_CODE_SUCCESS) {
                                HeartbeatUtils.startHeartbeatService(IUtils.getContext());
                            }
                        }
                    });
                    break;
                case WX_LOGIN_ERROR:
                    String errorStr = String.valueOf(msg.obj);
                    if (errorStr == null || errorStr.isEmpty()) {
                        errorStr = ResourceUtils.getString(IUtils.getContext(), "toastmsg_wechatlogin_fail");
                    }
                    NPUserCenter.instance().getLoginListener().loginFail(errorStr);
                    Toast.makeText(IUtils.getContext(), errorStr, Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR: // 访问网络失败时
                    Toast.makeText(IUtils.getContext(), ResourceUtils.getString(IUtils.getContext(), "toastmsg_network_error"), Toast.LENGTH_LONG).show();
                    NPUserCenter.instance().getLoginListener().loginFail(ResourceUtils.getString(IUtils.getContext(), "toastmsg_network_error"));
                    break;
                // Any other what value reports the generic WeChat failure text to the listener,
                // with no toast.
                default:
                    NPUserCenter.instance().getLoginListener().loginFail(ResourceUtils.getString(IUtils.getContext(), "toastmsg_wechatlogin_fail"));
                    break;
            }
        }
    };

    /**
     * 登录成功
     */
    public static final int WX_LOGIN_SUCCESS = 1;

    /**
     * 登录失败
     */
    public static final int WX_LOGIN_ERROR = 2;

    /**
     * 访问网络失败
     */
    public static final int NETWORK_ERROR = 3;


    /**
     * 用授权码请求 access_token 并完成微信登录
     */
    @Deprecated
    public void getAccesssToken(String code) {
        // Each write puts a ULEB128 length before the UTF-8 bytes. For example,
        // "authorization_code" is 18 bytes, so it goes out as one length byte of 18 followed by
        // those bytes.
        IPW ipw = new IPW();
        ipw.writeUTF8WithULEB128Length(WXfg.APPID);
        // The app secret stays with the login server.
        ipw.writeUTF8WithULEB128Length("");
        ipw.writeUTF8WithULEB128Length(code);
        ipw.writeUTF8WithULEB128Length("authorization_code");
        ComReq comReq = new ComReq();
        // The request goes out as WX_LOGIN_GET_ACCESS_TOKEN_REQ and waits for
        // WX_LOGIN_GET_ACCESS_TOKEN_RESP. The listener receives a success flag, a reader over the
        // raw reply, and an error text.
        comReq.request(IUtils.getContext(), 1, false, ipw, NPSdkProtocol.WX_LOGIN_GET_ACCESS_TOKEN_REQ, NPSdkProtocol.WX_LOGIN_GET_ACCESS_TOKEN_RESP, new IHttpListener(){

            @Override
            public void response(boolean isSuccess, IPR ipr, String errorMsg) {
                LogHelper.log("getAccesssToken result = " + isSuccess);
                // msg stays empty unless the WeChat chunk is present, so an error report carries
                // either the server's text or an empty string.
                String msg = "";
                if (isSuccess){
                    ProtocolParser protocolParser = new ProtocolParser();
                    WXLoginChunkParser wxLoginChunkParser = new WXLoginChunkParser();
                    // Both chunk parsers are registered because one reply can carry both the
                    // WeChat chunk and the third-party login chunk. A missing chunk shows up as
                    // null, as the checks below expect.
                    protocolParser.addChunkParser(NPSdkProtocol.WX_LOGIN_GET_ACCESS_TOKEN_RESP, wxLoginChunkParser);
                    ThirdLoginChunkParser thirdLoginChunkParser = new ThirdLoginChunkParser();
                    protocolParser.addChunkParser(NPSdkProtocol.THIRD_LOGIN_RESP, thirdLoginChunkParser);
                    try {
                        ProtocolData protocolData = protocolParser.parse(ipr.byteArray());
                        WXLoginChunk wxLoginChunk = (WXLoginChunk) protocolData.get(NPSdkProtocol.WX_LOGIN_GET_ACCESS_TOKEN_RESP);
                        if (wxLoginChunk != null){
                            msg = wxLoginChunk.msg;
                            LogHelper.log("getAccesssToken wxLoginChunk: #result=" + wxLoginChunk.result + " #msg=" + wxLoginChunk.msg);
                            // Success needs result 0 in both chunks. A nonzero result, a missing
                            // chunk or a ProtocolException all fall through to the error reporting
                            // below.
                            if (wxLoginChunk.result == 0){
                                ThirdLoginChunk thirdLoginChunk = (ThirdLoginChunk)protocolData.get(NPSdkProtocol.THIRD_LOGIN_RESP);
                                if (thirdLoginChunk != null){
                                    LogHelper.log("getAccesssToken thirdLoginChunk: #result=" + thirdLoginChunk.result + " #msg=" + thirdLoginChunk.msg);
                                    if (thirdLoginChunk.result == 0){
                                        UserInfo.setLoginType(LoginConst.LOGIN_TYPE_WX);
                                        UserInfo.setSessionId(thirdLoginChunk.neSessionid);
                                        UserInfo.setUserId(thirdLoginChunk.neUserid);
                                        UserInfo.setUserName(wxLoginChunk.nickname);
                                        // The WeChat nickname fills both the user name and the
                                        // extend field.
                                        UserInfo.setExtend(wxLoginChunk.nickname);
                                        sendMessage(WX_LOGIN_SUCCESS, "");
                                        // Returning here skips the error posting below, so each
                                        // response posts exactly one message.
                                        return;
                                    }
                                }
                            }
                        }

                    } catch (ProtocolException e) {
                        e.printStackTrace();
                    }
                }

                // Only the errorMsg "networkerror" selects NETWORK_ERROR. Every other failure,
                // including a successful transport whose chunks failed, posts WX_LOGIN_ERROR with
                // msg.
                if (errorMsg != null && errorMsg.equals("networkerror")){
                    sendMessage(NETWORK_ERROR, ResourceUtils.getString(IUtils.getContext(), "toastmsg_network_error"));
                }else {
                    sendMessage(WX_LOGIN_ERROR, msg);
                }
            }

        });
    }

    /**
     * Every call passes a String as obj, and mHandler reads it with String.valueOf for
     * WX_LOGIN_ERROR.
     */
    private void sendMessage(int what, String msg){
        Message message = new Message();
        message.what = what;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    public void onLogin(Context context) {
        // The API is created with false as the signature-check flag and registered under the same
        // app id that the token request sends.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXfg.APPID, false);
        api.registerApp(WXfg.APPID);
        // When WeChat is not installed, only a toast is shown: no request is sent and the login
        // listener is not called.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context,ResourceUtils.getString(context, "toastmsg_wechatlogin_notinstalled"), Toast.LENGTH_LONG).show();
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope asks for access to the user's profile. WeChat returns the
            // state string with its authorization response, which lets that response be matched to
            // this request.
            req.scope = "snsapi_userinfo";
            req.state = "boltrend_sdk";
            api.sendReq(req);
        }
    }
}
