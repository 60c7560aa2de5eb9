/*
 * Runs a silent re-login with the stored user id and session while a dialog that cannot be
 * cancelled is on screen, then sends the user to the next screen based on the result. The
 * constructor starts autoLogin. Its network callback copies the server's answer into UserInfo and
 * posts one of the local result codes through sendMessage. Every result is handled on mHandler,
 * which first dismisses the dialog. On success the flow goes through the user agreement, the
 * real-name and heartbeat checks, the announcement rules and the visitor login prompt before it
 * can report loginSuccess. A rejected session clears the saved credentials and opens the login
 * screen that matches the last login type.
 */
package com.netease.npsdk.usercenter.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolData;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.heartbeat.NeUserCaisLimitFragment;
import com.netease.npsdk.sh.heartbeat.NeUserCaisTimePeriod;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.NeAnnouncementFragment;
import com.netease.npsdk.sh.login.NeBoltrendLoginFragment;
import com.netease.npsdk.sh.login.NeEmailLoginFragment;
import com.netease.npsdk.sh.login.NeLoginFragment;
import com.netease.npsdk.sh.login.NePhoneLoginFragment;
import com.netease.npsdk.sh.login.OneKeyManager;
import com.netease.npsdk.sh.login.OnekeyLoginFragment;
import com.netease.npsdk.sh.login.SecondLoginFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginUIiType;
import com.netease.npsdk.sh.protocol.NeLoginPromptFragment;
import com.netease.npsdk.sh.protocol.NeRealNameAuthFragment;
import com.netease.npsdk.sh.protocol.NeRealNameAuthNoCompleteFragment;
import com.netease.npsdk.sh.protocol.ProtocolManager;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.statistics.stub.StatisticsImpl;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.chunk.LoginRespChunk;
import com.netease.npsdk.usercenter.chunk.LoginRespChunkParser;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.GuestAccountUtils;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.net.ProtocolException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the host Activity because every follow-up fragment is added to that Activity's fragment
 * manager, and the toasts, preferences and broadcast all go through it.
 */
public class AutoLoginDialog extends Dialog {

    private static final int AUTO_LOGIN_TIME = 1000;
    /**
     * These are the local result codes posted by sendMessage. They share one switch with the
     * HeartbeatConfig statuses and -1, and Java rejects duplicate case labels, so all of those
     * constants must differ from 1 to 4 and from each other.
     */
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_ERROR = 2;// 自动登录失败
    private static final int NETWORK_ERROR = 3;// 网络错误
    private static final int LOGIN_FAIL = 4;// 自动登录失败

    Activity mContext;
    /**
     * Reset to false at the start of each autoLogin. While it is true, the handler only dismisses
     * the dialog and drops the result.
     */
    boolean interruptAuto = false;
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the dialog.
     * The network and heartbeat callbacks post into it, so their UI work runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message dismisses the dialog first, including heartbeat statuses posted back
            // after the dialog is already gone. The isShowing check turns that second pass into a
            // no-op.
            if (isShowing()) {
                dismiss();
            }
            if (!interruptAuto) {
                // String.valueOf turns a null obj into "null". Heartbeat messages from
                // obtainMessage carry no obj, but none of their cases read errMsg.
                String errMsg = String.valueOf(msg.obj);
                // A transaction is begun for every message, but only the branches that add a
                // fragment with it commit it. A transaction that is never committed has no effect.
                FragmentTransaction transaction = mContext.getFragmentManager().beginTransaction();
                switch (msg.what) {
                    // These three heartbeat outcomes are passed to
                    // InCaisCommon.onHeartCodeSuccess, and this class adds no fragment for them.
                    case HeartbeatConfig.HEART_REQ_ERROR:
                    case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                    case HeartbeatConfig.HEART_CODE_ADULT:
                        InCaisCommon.onHeartCodeSuccess(mContext);
                        break;
                    // -1 is not one of the local codes. It only shows the network-error toast and
                    // does not call the login listener.
                    case -1:
                        Toast.makeText(mContext, ResourceUtils.getString(mContext, "toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                        break;
                    // Covers both a failed transport and a reply that could not be parsed. The
                    // listener's loginFail receives the same text that the toast shows.
                    case NETWORK_ERROR:
                        Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
                        NPUserCenter.instance().getLoginListener().loginFail(errMsg);
                        break;
                    case LOGIN_SUCCESS:// 自动登录成功
                        // On success, the order is: upload info, send a statistics login event,
                        // run the screen chain below, and finally send the broadcast.
                        ToolUtils.upLoadInfo(mContext);
                        try {
                            // For example, user id 123 produces the event payload {"userid":123}.
                            JSONObject logininfo = new JSONObject();
                            logininfo.put("userid", UserInfo.getUserId());
                            StatisticsImpl.instance.login(logininfo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 展示协议
                        if (!ProtocolManager.showUserAgreement(mContext)) {
                            LogHelper.log("getAdult++++++++" + UserInfo.getAdult());
                            // This is the real-name gate for LoginInfo.isRealNameAuth 2 with adult
                            // 0. It skips the announcements and loginSuccess in this class.
                            // Unverified users get the real-name fragment with pay=false, and
                            // verified users get a heartbeat query.
                            if(LoginInfo.isRealNameAuth==2 && UserInfo.getAdult()==0) { //2.实名认证
                                if(UserInfo.getVerified() == 0){//0未实名，1已实名
                                    NeRealNameAuthFragment realNameAuthFragment = new NeRealNameAuthFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("pay", false);
                                    realNameAuthFragment.setArguments(bundle);
                                    transaction.add(realNameAuthFragment,"NeRealNameAuthFragment");
                                    transaction.commitAllowingStateLoss();
                                }else {
                                    // The heartbeat result comes back into this same handler.
                                    // Statuses that isNoHandleHeartStatus accepts become
                                    // LOGIN_FAIL, and all others pass through unchanged to the
                                    // heartbeat cases further down.
                                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                                        @Override
                                        public void onResult(HeartBean heartBean) {
                                            Message message = mHandler.obtainMessage();
                                            int status = heartBean.getStatus();
                                            if (HeartbeatUtils.isNoHandleHeartStatus(status)) {
                                                status = LOGIN_FAIL;
                                            }
                                            message.what = status;
                                            mHandler.sendMessage(message);
                                            LogHelper.log("queryHeart+++++++++++" + heartBean.getStatus());
                                        }
                                    });
                                }
                            }else {
                                // The "Announcement" preference file is keyed by the user id as a
                                // string, and a missing key reads as true. A stored false forces
                                // one announcement and resets the flag to true, so the next login
                                // goes through the version check instead.
                                SharedPreferences Announcement = mContext.getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                            boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()),true);
                                if (!showAnnouncement){
                                    Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();
                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                    announcementFragment.show(mContext.getFragmentManager(),"NeAnnouncementFragment");
                                }else {
                                        // The announcement is shown when the server version in
                                        // LoginInfo.mAnnouncementVersion differs from the one
                                        // stored for this user (default -1), unless the server
                                        // version is -1. For example, server 5 with stored 4 shows
                                        // it; server 5 with stored 5, or server -1, falls through
                                        // to the type rules.
                                        SharedPreferences spVersion = mContext.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                                        long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()),-1);
                                        LogHelper.log("spVersion++++++++2+++++++++" + LoginInfo.mAnnouncementVersion );
                                        LogHelper.log("lastAnnouncementVersion++++++++2+++++++++" + lastAnnouncementVersion );
    
                                        if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1 ){
                                            NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                            announcementFragment.show(mContext.getFragmentManager(),"NeAnnouncementFragment");
                                        }else {

                                            // Type rules: type 1 shows the announcement when
                                            // ToolUtils.isYeasterDay accepts the stored time and
                                            // now; type 2 shows it every time; type 3 shows it
                                            // until the user's "closeAnnount" flag is true; any
                                            // other type never shows it. Whenever the announcement
                                            // is not shown, the flow continues to the visitor
                                            // prompt check.
                                            switch (LoginInfo.mAnnouncementType){
                                                case 1:
                                                    SharedPreferences spTime = mContext.getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                                    // This class only reads AnnouncementTime and never
                                                    // writes it.
                                                    long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()),0); //lastTime == 0 表示取不到上次上传的时间
                                                    LogHelper.log("lastTime+++++++++++" +lastTime);
                                                    LogHelper.log("spTime+++++++++++" + System.currentTimeMillis());
                                                    LogHelper.log("isYeasterDay+++++++++++" + ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis()));
                                                    if (ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis())){
                                                        NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                                        announcementFragment.show(mContext.getFragmentManager(),"NeAnnouncementFragment");
                                                    }else {
                                                        // Visitor logins get NeLoginPromptFragment when no
                                                        // prompt time is stored for the user (-1) or when
                                                        // ToolUtils.isLoginPrompt accepts the stored time
                                                        // and now. Every other login completes right here.
                                                        SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                        long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()),-1);
                                                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))){
                                                            NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                            loginPromptFragment.show(mContext.getFragmentManager(),"NeLoginPromptFragment");
                                                        }else {
                                                            // This completes the login: it sets the global login
                                                            // flag, passes id, name, session and extend to
                                                            // loginSuccess, and shows the ToastUtils toast. In
                                                            // the branches that show a fragment instead, this
                                                            // handler does not call loginSuccess.
                                                            IUtils.setLoginFlag(true);
                                                            NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),UserInfo.getUserName(),
                                                                    UserInfo.getSessionId(),UserInfo.getExtend());
                                                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                            ToastUtils.getInstance(mContext).show();
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    // Type 2 shows the announcement on every auto-login
                                                    // that reaches this point.
                                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                                    announcementFragment.show(mContext.getFragmentManager(),"NeAnnouncementFragment");
                                                    break;
                                                case 3:
                                                    SharedPreferences spCloseAnnount = mContext.getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                                    // The default of false means the announcement keeps
                                                    // appearing until this user's "closeAnnount"
                                                    // preference is set to true.
                                                    boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()),false);
                                                    if (!closeAnnount){
                                                        NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                                        neAnnouncementFragment.show(mContext.getFragmentManager(),"NeAnnouncementFragment");
                                                    }else {
                                                        SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                        long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()),-1);
                                                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))){
                                                            NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                            loginPromptFragment.show(mContext.getFragmentManager(),"NeLoginPromptFragment");
                                                        }else {
                                                            IUtils.setLoginFlag(true);
                                                            NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),UserInfo.getUserName(),
                                                                    UserInfo.getSessionId(),UserInfo.getExtend());
                                                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                            ToastUtils.getInstance(mContext).show();
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    // Any other announcement type skips the announcement
                                                    // and goes straight to the visitor prompt check.
                                                    SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()),-1);
                                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))){
                                                        NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                        loginPromptFragment.show(mContext.getFragmentManager(),"NeLoginPromptFragment");
                                                    }else {
                                                        IUtils.setLoginFlag(true);
                                                        NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),UserInfo.getUserName(),
                                                                UserInfo.getSessionId(),UserInfo.getExtend());
                                                        NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                        ToastUtils.getInstance(mContext).show();
                                                    }
                                            }

                                        }

                                }
                            }
                        }

                        // "AutoLoginSuccess" is broadcast for every LOGIN_SUCCESS, whichever
                        // screen was chosen above. That includes the agreement, real-name and
                        // heartbeat paths, and it is sent before the heartbeat query answers.
                        Intent intent = new Intent();
                        intent.setAction("AutoLoginSuccess");
                        mContext.sendBroadcast(intent);
                        break;
                    // Reached when the server answered with a nonzero result code.
                    case LOGIN_ERROR://自动登录失败，调用二次登录fragment
                        // Only an empty text is replaced with the default message; any text from
                        // the server is shown unchanged.
                        if (errMsg.isEmpty()) {
                            errMsg = ResourceUtils.getString(getContext(), "toastmsg_login_fail");
                        }
                        Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();

                        // The tag lookup keeps a single SecondLoginFragment when one has already
                        // been added.
                        if (mContext.getFragmentManager().findFragmentByTag("SecondLoginFragment") == null) {
                            SecondLoginFragment secondLoginFragment = new SecondLoginFragment();
                            FragmentTransaction transaction_phone = mContext.getFragmentManager().beginTransaction();
                            transaction_phone.add(secondLoginFragment, "SecondLoginFragment");
                            transaction_phone.commitAllowingStateLoss();
                        }
                        FragmentTransaction boltrendTransaction = mContext.getFragmentManager().beginTransaction();
                        FragmentManager fm = mContext.getFragmentManager();
                        // Adds a screen for the last login type on top of SecondLoginFragment. SMS
                        // and one-key logins take the one-key path only when LoginInfo.mType is
                        // one-key. Any other login type, such as visitor, gets no extra screen.
                        switch (UserInfo.getLoginType()) {
                            case LoginConst.LOGIN_TYPE_PHONE_SMS:
                            case LoginConst.LOGIN_TYPE_ONEKEY:
                                if (LoginInfo.mType == LoginUIiType.LOGIN_TYPE_ONEKEY) {//数字一键登录
                                    performOnekeyLogin(fm, UserInfo.getAccount());
                                } else {//手机短信登录
                                    phoneSmsLogin(fm, UserInfo.getAccount());
                                }
                                break;
                            case LoginConst.LOGIN_TYPE_PHONE_PSWD://手机快速登录
                                NePhoneLoginFragment phoneLoginFragment = NePhoneLoginFragment.newInstance(1, true, UserInfo.getAccount(),false);
                                phoneLoginFragment.showAllowingStateLoss(fm, "NePhoneLoginFragment");

                                break;
                            case LoginConst.LOGIN_TYPE_EMAIL_PSWD://Boltrend邮箱登录
                                // LoginInfo.mType chooses between the Boltrend and the email
                                // fragment. Both use boltrendTransaction, which is committed only
                                // in this case.
                                if (LoginInfo.mType == LoginUIiType.LOGIN_TYPE_ACCOUNT_PASS) {
                                    NeBoltrendLoginFragment mNeBoltrendLoginFragment = new NeBoltrendLoginFragment();
                                    Bundle bundle_boltrend = new Bundle();
                                    bundle_boltrend.putBoolean("isshow", true);
                                    bundle_boltrend.putBoolean("issecond", false);
                                    LogHelper.log("+++++++++++");
                                    mNeBoltrendLoginFragment.setArguments(bundle_boltrend);
                                    boltrendTransaction.add(mNeBoltrendLoginFragment, "NeBoltrendLoginFragment");
                                    boltrendTransaction.commitAllowingStateLoss();
                                } else {
                                    NeEmailLoginFragment emailLoginFragment = new NeEmailLoginFragment();
                                    Bundle bundleemail = new Bundle();
                                    bundleemail.putInt("oType", 1);
                                    emailLoginFragment.setArguments(bundleemail);
                                    boltrendTransaction.add(emailLoginFragment, "NeEmailLoginFragment");
                                    boltrendTransaction.commitAllowingStateLoss();
                                }
                                break;
                        }
                        // Clears the stored account, token and login flags after the screens are
                        // queued, so the session that was just rejected is not kept.
                        AccountUtil.setAccount(mContext, "");
                        AccountUtil.setLoginToken(mContext, "");
                        AccountUtil.setLoginFlag(mContext, false);
                        IUtils.setLoginFlag(false);
                        break;
                    // Only produced by the queryHeart callback, for statuses that
                    // isNoHandleHeartStatus marks.
                    case LOGIN_FAIL:
                        Toast.makeText(mContext, ResourceUtils.getString(mContext, "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                        break;
                    // Each of the heartbeat statuses below adds exactly one fragment on the
                    // transaction begun at the top of the handler.
                    case HeartbeatConfig.HEART_CODE_SUCCESS:
                        NeUserCaisLimitFragment limitFragment = new NeUserCaisLimitFragment();
                        transaction.add(limitFragment, "NeUserCaisLimitFragment");
                        transaction.commitAllowingStateLoss();
                        break;
                    case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                        NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                        transaction.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                        transaction.commitAllowingStateLoss();
                        break;
                    case HeartbeatConfig.HEART_CODE_IN_CAIS:// 需要进入防沉迷
                        // Verified (1) users who are not adults (0) get NeUserInCais. Everyone
                        // else, including unverified users, gets the real-name-incomplete
                        // fragment.
                        if(UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0){
                            NeUserInCais neUserInCais = new NeUserInCais();
                            transaction.add(neUserInCais, "NeUserInCais");
                            transaction.commitAllowingStateLoss();
                        }else {
                            //没有实名信息
                            NeRealNameAuthNoCompleteFragment realNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                            transaction.add(realNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                            transaction.commitAllowingStateLoss();
                        }
                        break;
                }
            }
        }
    };

    /**
     * requestFeature must run before any content is set, and content is only set in onCreate at
     * the first show, so it is called here. autoLogin also starts here, so creating the dialog is
     * enough to start the request, even before show.
     */
    public AutoLoginDialog(final Activity context) {
        super(context, ResourceUtils.getThemeId(context,"ne_dialog_style"));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mContext = context;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        autoLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), ResourceUtils.getLayoutId(getContext(), "ne_sh_auto_login"), null);
        setContentView(view);
    }

    /**
     * Reads the current UserInfo id and session, then writes the request body as the user id as an
     * unsigned 64-bit value followed by the session as UTF-8 with a ULEB128 length prefix. The
     * request goes out as AUTO_LOGIN_REQ and the reply is expected as LOGIN_RESP.
     */
    public void autoLogin() {
        long userid = UserInfo.getUserId();
        String session = UserInfo.getSessionId();
        interruptAuto = false;
        IPW writer = new IPW();

        writer.writeU64(userid);
        writer.writeUTF8WithULEB128Length(session);

        ComReq comReq = new ComReq();
        LogHelper.log("setAccount #result1=" + UserInfo.getAccount());
        comReq.request(mContext, 1, true, writer, NPSdkProtocol.AUTO_LOGIN_REQ,
                NPSdkProtocol.LOGIN_RESP, new IHttpListener() {

                    @Override
                    public void response(boolean result, IPR reply, String notes) {
                        // The default failure text, used for a rejected session, for a reply that
                        // fails to parse, and for failed requests other than "networkerror".
                        String errMsg = ResourceUtils.getString(getContext(), "toastmsg_login_fail");
                        LogHelper.log("setAccount #result2=" + UserInfo.getAccount());
                        if (result) {
                            LogHelper.log("setAccount #result3=" + UserInfo.getAccount());
                            // The parser knows only the LOGIN_RESP chunk type, and the chunk
                            // parser must be registered before parse is called.
                            ProtocolParser parser = new ProtocolParser();
                            LoginRespChunkParser loginRespChunkParser = new LoginRespChunkParser();
                            parser.addChunkParser(NPSdkProtocol.LOGIN_RESP, loginRespChunkParser);
                            LogHelper.log("setAccount #result4=" + UserInfo.getAccount());

                            try {
                                ProtocolData protocolData = parser.parse(reply.byteArray());
                                LogHelper.log("setAccount #result5=" + UserInfo.getAccount());
                                LoginRespChunk loginRespChunk = (LoginRespChunk) protocolData.get(NPSdkProtocol.LOGIN_RESP);
                                LogHelper.log("setAccount #result6=" + UserInfo.getAccount());
                                // The chunk is there (ComReq answers "noresponse" without it). When
                                // parse throws ProtocolException, the login fails as any other
                                // failure does, with the default text.
                                if (loginRespChunk != null) {
                                    errMsg = loginRespChunk.msg;
                                    LogHelper.log("autoLogin #result=" + loginRespChunk.result + ", #msg=" + errMsg);
                                    LogHelper.log("autoLogin #userId=" + loginRespChunk.userId + ", #verified=" + loginRespChunk.verified + ", #sessionId=" + loginRespChunk.sessionId + ", #userTag= "+ UserInfo.getUserTag() + ", #hasPswd=" + UserInfo.getHasPswd());
                                    LogHelper.log("setAccount #result=" + UserInfo.getAccount());
                                    LogHelper.log("loginRespChunk.adult #result=" + loginRespChunk.adult);
                                    // A result of 0 means the session was accepted. Every field of
                                    // the chunk is copied into UserInfo, the login time is set to
                                    // now, and NPConst.SHOW_CAIS is cleared.
                                    if (loginRespChunk.result == 0) {
                                        NPConst.SHOW_CAIS = false;
                                        UserInfo.setSessionId(loginRespChunk.sessionId);
                                        UserInfo.setUserId(loginRespChunk.userId);
                                        UserInfo.setVerified(loginRespChunk.verified);
                                        UserInfo.setUserName(loginRespChunk.userName);
                                        UserInfo.setExpireAt(loginRespChunk.expireAt);
                                        UserInfo.setTicket(loginRespChunk.ticket);
                                        UserInfo.setLoginTime(System.currentTimeMillis());
                                        UserInfo.setAccount(loginRespChunk.account);
                                        UserInfo.setAvatarUrl(loginRespChunk.avatar);
                                        UserInfo.setAdult(loginRespChunk.adult);
                                        UserInfo.setUserTag(loginRespChunk.userTag);
                                        UserInfo.setHasPswd(loginRespChunk.hasPswd);

                                        // Updates the history list and records the account. For
                                        // visitors it also stores the id and session as the guest
                                        // account and as an "id,session" token; for example, 123
                                        // and "abc" give "123,abc".
                                        AccountUtil.updateHistoryAccount(getContext(), NPUserCenter.instance().accountList);
                                        AccountUtil.recordAccount(getContext(), true);
                                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR) {
                                            AccountUtil.recordGuestAccount(mContext, String.valueOf(UserInfo.getUserId()), UserInfo.getSessionId());
                                            GuestAccountUtils.saveGuestToken(mContext, String.valueOf(UserInfo.getUserId()) + "," + UserInfo.getSessionId());
                                        }

                                        // LOGIN_SUCCESS is posted only once the authTicket
                                        // callback returns, whatever the HeartBean contains; the
                                        // bean is ignored.
                                        HeartbeatUtils.authTicket(new HeartbeatUtils.HeartbeatCallBack() {
                                            @Override
                                            public void onResult(HeartBean heartBean) {
                                                sendMessage(LOGIN_SUCCESS, ResourceUtils.getString(mContext, "toastmsg_user_logined"));
                                            }
                                        });
                                    } else {
                                        // 账号密码错误等
                                        sendMessage(LOGIN_ERROR, errMsg);
                                    }
                                }
                            } catch (ProtocolException e) {
                                // A reply that fails to parse is reported as NETWORK_ERROR with
                                // the default text, so the listener's loginFail is called.
                                e.printStackTrace();
                                sendMessage(NETWORK_ERROR, errMsg);
                            }
                        } else {
                            // The note "networkerror" selects the network-error text. Any other
                            // note, including null, uses the default text, and both are sent as
                            // NETWORK_ERROR.
                            if (notes != null && notes.equals("networkerror")) {
                                sendMessage(NETWORK_ERROR, ResourceUtils.getString(getContext(), "toastmsg_network_error"));
                            } else {
                                sendMessage(NETWORK_ERROR, errMsg);
                            }
                        }
                    }
                });
    }

    /**
     * Resolves a resource id by name through ResourceUtils against the dialog's context.
     */
    protected int getResourceId(String paramString) {

        return ResourceUtils.getResourceId(getContext(), paramString);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the first BACK press (repeat count 0) so that BACK does not close the dialog
        // while the login is running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void sendMessage(int what, Object obj) {
        // The message is queued with zero delay, so it is handled on the handler's thread after
        // the current callback returns and never runs inline.
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessageDelayed(msg, 0L);
    }

    /**
     * 执行单点一键登录
     * 未初始化成功时直接进手机短信登录，预取号进行中时不处理
     * 单点一键登录失败后直接调用短信登录
     */
    private void performOnekeyLogin(FragmentManager fm,String account) {
        // If one-key is not initialised, falls back to SMS login. If it is initialised and not
        // prefetching, it fetches the number behind a loading dialog. While a prefetch is already
        // running, nothing is added, so the caller's SecondLoginFragment is the only screen.
        if (!OneKeyManager.getInstance().isInitSuccess()) {
            phoneSmsLogin(fm,account);
        } else if (!OneKeyManager.getInstance().isPrefetching()) {
            // The loading dialog is dismissed in both callbacks before the next screen is shown.
            final LoadingDialog loadingDialog = new LoadingDialog(mContext);
            loadingDialog.show();
            OneKeyManager.getInstance().getPreMobileNumber(new OneKeyManager.CustomPreMobileListener() {
                @Override
                public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                    loadingDialog.dismiss();
                    OnekeyLoginFragment onekeyLoginFragment = OnekeyLoginFragment.newInstance(true);
                    onekeyLoginFragment.showAllowingStateLoss(fm, "OnekeyLoginFragment");
                }

                @Override
                public void onGetMobileNumberError(String YDToken, String msg) {
                    LogHelper.e("onekey [onGetMobileNumberError] callback error msg is:" + msg);
                    loadingDialog.dismiss();
                    // If fetching the number fails, falls back to SMS login with the same fragment
                    // manager and account.
                    phoneSmsLogin(fm,account);
                }
            });
        }
    }

    /**
     * Shows NeLoginFragment with the flags (false, true, true, false). It is public, and
     * performOnekeyLogin also uses it as its fallback.
     */
    public void phoneSmsLogin(FragmentManager fm,String account){
        NeLoginFragment.newInstance(false, true, true, false).showAllowingStateLoss(fm, "NeLoginFragment");

    }
}
