/*
 * Runs an automatic re-login inside a non-cancelable dialog and then decides which screen comes
 * next. The constructor sends the stored user id and session at once. The network callback parses
 * the login response, copies the account fields into UserInfo and waits for ticket authorization.
 * It then posts a status code through sendMessage. The Handler dismisses the dialog and branches
 * on that code. It can show a heartbeat restriction screen, reopen the login screen matching the
 * previous login type, or finish the success path: agreement, real-name, announcement or guest
 * prompt, and finally the login listener. Heartbeat status codes and the LOGIN_* codes share one
 * switch, so their values must all be distinct for it to compile.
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
import com.netease.npsdk.usercenter.thirdlogin.WeiXinLogin;
import com.netease.npsdk.utils.BoltrendLoginUtils;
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
 * Needs an Activity rather than a plain Context because the handler adds fragments through the
 * activity's FragmentManager, shows toasts and sends broadcasts from it.
 */
public class ReLoginDialog extends Dialog {
    private static final int AUTO_LOGIN_TIME = 1000;

    /**
     * What codes that sendMessage puts in msg.what. LOGIN_FAIL is also used in place of heartbeat
     * statuses that HeartbeatUtils reports as not handled.
     */
    private static final int LOGIN_ERROR = 2;
    private static final int LOGIN_FAIL = 4;
    private static final int LOGIN_SUCCESS = 1;
    private static final int NETWORK_ERROR = 3;
    /**
     * The host activity, used for fragment transactions, toasts, broadcasts and SharedPreferences
     * lookups in every branch of the handler.
     */
    Activity mContext;
    /**
     * When true, the handler only dismisses the dialog and skips all routing. reLogin sets it back
     * to false before each request.
     */
    boolean interruptAuto = false;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the dialog, and all routing below runs on that thread. Each message first dismisses
     * the dialog if it is still showing.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (isShowing()) {
                dismiss();
            }
            if (!interruptAuto) {
                // A null obj becomes the four-letter text "null" rather than an empty string.
                // Heartbeat messages posted from queryHeart carry no obj.
                String errMsg = String.valueOf(msg.obj);
                // Begun for every message but committed only by the cases that add a fragment
                // through it; other cases simply drop it.
                FragmentTransaction transaction = mContext.getFragmentManager().beginTransaction();
                switch (msg.what) {
                    // A failed heartbeat request, the ignore code and the adult code all continue
                    // through InCaisCommon's success handling.
                    case HeartbeatConfig.HEART_REQ_ERROR:
                    case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                    case HeartbeatConfig.HEART_CODE_ADULT:
                        InCaisCommon.onHeartCodeSuccess(mContext);
                        break;
                    case -1:
                        Toast.makeText(mContext, ResourceUtils.getString(mContext, "toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                        break;
                    case HeartbeatConfig.HEART_CODE_SUCCESS:
                        //限制访问
                        NeUserCaisLimitFragment limitFragment = new NeUserCaisLimitFragment();
                        transaction.add(limitFragment, "NeUserCaisLimitFragment");
                        transaction.commitAllowingStateLoss();
                        break;
                    case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                        //宵禁时段
                        NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                        transaction.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                        transaction.commitAllowingStateLoss();
                        break;
                    case HeartbeatConfig.HEART_CODE_IN_CAIS:
                        // Only a verified user whose adult flag is 0 gets the in-cais screen; any
                        // unverified user, or any adult value other than 0, is sent to real-name
                        // completion instead.
                        if (UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0) {
                            NeUserInCais neUserInCais = new NeUserInCais();
                            transaction.add(neUserInCais, "NeUserInCais");
                            transaction.commitAllowingStateLoss();
                        } else {
                            //强制进行实名认证
                            NeRealNameAuthNoCompleteFragment realNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                            transaction.add(realNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                            transaction.commitAllowingStateLoss();
                        }
                        break;
                    // Reached when the heartbeat callback below replaces an unhandled status with
                    // LOGIN_FAIL.
                    case LOGIN_FAIL:
                        Toast.makeText(mContext, ResourceUtils.getString(mContext, "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                        break;
                    case LOGIN_ERROR:
                        // Fallback applies only to a truly empty message; the server's msg text is
                        // shown as is otherwise.
                        if (errMsg.isEmpty()) {
                            errMsg = ResourceUtils.getString(getContext(), "toastmsg_login_fail");
                        }
                        Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
                        //去获取二次登录界面
                        if (mContext.getFragmentManager().findFragmentByTag("SecondLoginFragment") == null) {
                            SecondLoginFragment secondLoginFragment = new SecondLoginFragment();
                            FragmentTransaction transaction_phone = mContext.getFragmentManager().beginTransaction();
                            transaction_phone.add(secondLoginFragment, "SecondLoginFragment");
                            transaction_phone.commitAllowingStateLoss();
                        }
                        FragmentManager fm = mContext.getFragmentManager();
                        FragmentTransaction boltrendTransaction = mContext.getFragmentManager().beginTransaction();
                        // Phone SMS, phone password, email password and one-key logins reopen a
                        // matching login screen. WeChat and visitor logins retry straight away.
                        // Any other type gets only the second-login screen plus the credential
                        // clearing below.
                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_PHONE_SMS || UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_PHONE_PSWD || UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_EMAIL_PSWD || UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_ONEKEY) {
                            switch (UserInfo.getLoginType()) {
                                case LoginConst.LOGIN_TYPE_PHONE_SMS:
                                case LoginConst.LOGIN_TYPE_ONEKEY:
                                    // The UI type chosen in LoginInfo decides between the one-key
                                    // flow and the regular login fragment; the inner break skips
                                    // the NeLoginFragment lines after performOnekeyLogin.
                                    if (LoginInfo.mType == LoginUIiType.LOGIN_TYPE_ONEKEY) {
                                        performOnekeyLogin(fm);
                                        break;
                                    }
                                    NeLoginFragment mLoginFragment = NeLoginFragment.newInstance(false, true, true, false);
                                    mLoginFragment.showAllowingStateLoss(fm, "NeLoginFragment");
                                    break;
                                case LoginConst.LOGIN_TYPE_PHONE_PSWD:
                                    // Opens the phone password screen prefilled with the stored
                                    // account.
                                    NePhoneLoginFragment phoneLoginFragment = NePhoneLoginFragment.newInstance(1, true, UserInfo.getAccount(), false);
                                    phoneLoginFragment.showAllowingStateLoss(fm, "NePhoneLoginFragment");
                                    break;
                                case LoginConst.LOGIN_TYPE_EMAIL_PSWD:
                                    // With the account-password UI the Boltrend fragment opens
                                    // with isshow true and issecond false. Otherwise the email
                                    // fragment opens with oType 1.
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
                        } else if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_WX) {
                            WeiXinLogin weiXinLogin = new WeiXinLogin();
                            weiXinLogin.onLogin(mContext);
                        } else if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR) {
                            // A guest retry passes the stored guest password as the session, with
                            // an empty account and type code 5.
                            String session = AccountUtil.getGuestPwd(mContext);
                            BoltrendLoginUtils.getInstance().onLogin(mContext,
                                    "",
                                    session,
                                    5);
                        }
                        // Runs for every LOGIN_ERROR after the retry screen is chosen, whatever
                        // the login type, so the stored account, token and login flag are always
                        // cleared here.
                        AccountUtil.setAccount(mContext, "");
                        AccountUtil.setLoginToken(mContext, "");
                        AccountUtil.setLoginFlag(mContext, false);
                        break;
                    case LOGIN_SUCCESS:
                        // Uploads device info, broadcasts ExitFragment_ with the middle app id
                        // appended, and reports the user id to statistics. A JSON failure only
                        // prints its stack trace.
                        ToolUtils.upLoadInfo(mContext);
                        Intent intent = new Intent();
                        intent.setAction("ExitFragment_" + IUtils.getMiddleAppid());
                        mContext.sendBroadcast(intent);
                        try {
                            JSONObject logininfo = new JSONObject();
                            logininfo.put("userid", UserInfo.getUserId());
                            StatisticsImpl.instance.login(logininfo.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // When showUserAgreement returns true, all of the real-name, announcement
                        // and prompt steps below are skipped here; only the AutoLoginSuccess
                        // broadcast at the end still runs.
                        if (!ProtocolManager.showUserAgreement(mContext)) {
                            // Real-name mode 2 applies only to users whose adult flag is 0.
                            // Unverified users get the real-name form with pay false; verified
                            // ones go through a heartbeat query.
                            if (LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {
                                if (UserInfo.getVerified() == 0) {
                                    NeRealNameAuthFragment realNameAuthFragment = new NeRealNameAuthFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("pay", false);
                                    realNameAuthFragment.setArguments(bundle);
                                    transaction.add(realNameAuthFragment, "NeRealNameAuthFragment");
                                    transaction.commitAllowingStateLoss();
                                } else {
                                    // The callback re-enters this handler with the heartbeat
                                    // status as what and no obj. The next pass dismisses again,
                                    // which does nothing once the dialog is gone, and routes by
                                    // the heartbeat cases above.
                                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                                        @Override
                                        public void onResult(HeartBean heartBean) {
                                            Message message = mHandler.obtainMessage();
                                            int status = heartBean.getStatus();
                                            if (HeartbeatUtils.isNoHandleHeartStatus(status)) {
                                                //非上述状态则按照登录失败处理
                                                status = LOGIN_FAIL;
                                            }
                                            message.what = status;
                                            mHandler.sendMessage(message);
                                        }
                                    });
                                }
                            } else {
                                // Keyed by user id and defaulting to true. A stored false is reset
                                // to true and shows the announcement, so that flag yields exactly
                                // one showing.
                                SharedPreferences Announcement = mContext.getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                                boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);

                                if (!showAnnouncement) {
                                    Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();
                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                    announcementFragment.show(mContext.getFragmentManager(), "NeAnnouncementFragment");
                                } else {
                                    SharedPreferences spVersion = mContext.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                                    // The stored version defaults to -1. A new announcement shows
                                    // when the current version differs from the stored one and is
                                    // not -1. For example, stored -1 and current 7 shows it, while
                                    // current -1 never shows it by version.
                                    long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    LogHelper.log("spVersion++++++++++++1+++++" + LoginInfo.mAnnouncementVersion);
                                    LogHelper.log("lastAnnouncementVersion++++++++++1+++++++" + lastAnnouncementVersion);
                                    if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1) {
                                        //有新公告时弹出
                                        NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                        announcementFragment.show(mContext.getFragmentManager(), "NeAnnouncementFragment");
                                    } else {
                                        // With no new version, the announcement type picks the
                                        // rule: 1 is daily, 2 is every login, 3 is until closed,
                                        // and 0 or any other value shows none.
                                        switch (LoginInfo.mAnnouncementType) {
                                            case 1:
                                                //每日弹出一次
                                                SharedPreferences spTime = mContext.getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                                // 0 when no time was recorded for this user; whether
                                                // that counts as a previous day is left to
                                                // ToolUtils.isYeasterDay.
                                                long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                                LogHelper.log("lastTime+++++++++++" + lastTime);
                                                LogHelper.log("spTime+++++++++++" + System.currentTimeMillis());
                                                LogHelper.log("isYeasterDay+++++++++++" + ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis()));
                                                if (ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis())) {
                                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                                    announcementFragment.show(mContext.getFragmentManager(), "NeAnnouncementFragment");
                                                } else {
                                                    SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                    // A visitor who was never prompted (stored -1), or
                                                    // for whom isLoginPrompt says it is time again, gets
                                                    // the bind prompt. Everyone else completes login
                                                    // here. The same block appears in three cases and
                                                    // must change in step.
                                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                        NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                        loginPromptFragment.show(mContext.getFragmentManager(), "NeLoginPromptFragment");
                                                    } else {
                                                        // Only these else-branches call the listener's
                                                        // loginSuccess in this handler; paths that show an
                                                        // announcement or prompt fragment do not call it
                                                        // here.
                                                        IUtils.setLoginFlag(true);
                                                        NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                                        NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                        ToastUtils.getInstance(mContext).show();
                                                    }
                                                }
                                                break;
                                            case 2:
                                                //每次登录弹出
                                                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                                announcementFragment.show(mContext.getFragmentManager(), "NeAnnouncementFragment");
                                                break;
                                            case 3:
                                                //未关闭过公告则弹出
                                                SharedPreferences spCloseAnnount = mContext.getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                                // Defaults to false, so a user with no stored close
                                                // flag sees the announcement.
                                                boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);
                                                if (!closeAnnount) {
                                                    NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                                    neAnnouncementFragment.show(mContext.getFragmentManager(), "NeAnnouncementFragment");
                                                } else {
                                                    SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                        NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                        loginPromptFragment.show(mContext.getFragmentManager(), "NeLoginPromptFragment");
                                                    } else {
                                                        IUtils.setLoginFlag(true);
                                                        NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                                        NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                        ToastUtils.getInstance(mContext).show();
                                                    }
                                                }

                                                break;
                                            // No announcement rule applies, so only the visitor
                                            // prompt check runs.
                                            case 0:
                                            default:
                                                SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                    NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                    loginPromptFragment.show(mContext.getFragmentManager(), "NeLoginPromptFragment");
                                                } else {
                                                    IUtils.setLoginFlag(true);
                                                    NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                                    NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                    ToastUtils.getInstance(mContext).show();
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // Sent for every LOGIN_SUCCESS, whichever branch above ran, including the
                        // agreement, real-name and heartbeat-query paths.
                        Intent filter = new Intent();
                        filter.setAction("AutoLoginSuccess");
                        mContext.sendBroadcast(filter);
                        break;
                    case NETWORK_ERROR:
                        // Shows the network text for transport errors, and the generic failure
                        // text for unreadable replies or other request failures.
                        Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Starts the request from the constructor, before show is called. Both outside touches and
     * cancellation are disabled.
     */
    public ReLoginDialog(Activity activity) {
        super(activity, ResourceUtils.getThemeId(activity, "ne_dialog_style"));
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        mContext = activity;
        // Android requires requestFeature before any content is set, so it must stay ahead of the
        // setContentView in onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        reLogin();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by resource name at runtime, so the name must exist in the host
        // app's resources.
        View view = View.inflate(getContext(), ResourceUtils.getLayoutId(getContext(), "ne_sh_auto_login"), null);
        setContentView(view);
    }

    /**
     * Builds the request body as the user id, written as an unsigned 64-bit value, followed by the
     * session as UTF-8 with a ULEB128 length prefix. It is sent as AUTO_LOGIN_REQ, and a
     * LOGIN_RESP reply is expected.
     */
    public void reLogin() {
        long userid = UserInfo.getUserId();
        String session = UserInfo.getSessionId();
        interruptAuto = false;
        IPW w = new IPW();
        w.writeU64(userid);
        w.writeUTF8WithULEB128Length(session);
        ComReq cq = new ComReq();
        cq.request(mContext, 1, true, w, NPSdkProtocol.AUTO_LOGIN_REQ, NPSdkProtocol.LOGIN_RESP,
                new IHttpListener() {
                    public void response(boolean result, IPR r, String notes) {
                        // The generic failure text is kept unless the response carries a login
                        // chunk, whose msg then replaces it. A reply that cannot be read fails like
                        // any failure other than a network error.
                        String errMsg = ResourceUtils.getString(getContext(), "toastmsg_login_fail");
                        // If the reply parses but holds no LOGIN_RESP chunk, nothing is posted and
                        // the dialog stays on screen.
                        if (result) {
                            ProtocolParser parser = new ProtocolParser();
                            LoginRespChunkParser loginRespChunkParser = new LoginRespChunkParser();
                            parser.addChunkParser(NPSdkProtocol.LOGIN_RESP, loginRespChunkParser);
                            try {
                                ProtocolData protocolData = parser.parse(r.byteArray());
                                LoginRespChunk loginRespChunk = (LoginRespChunk) protocolData.get(NPSdkProtocol.LOGIN_RESP);
                                if (loginRespChunk != null) {
                                    errMsg = loginRespChunk.msg;
                                    LogHelper.log("reLogin #result=" + loginRespChunk.result + ", #msg=" + errMsg);
                                    LogHelper.log("reLogin #userId=" + loginRespChunk.userId + ", #verified=" + loginRespChunk.verified + ", #userTag" + loginRespChunk.userTag + ", #hasPswd" + loginRespChunk.hasPswd);
                                    // A result of 0 is success. Every returned field is copied
                                    // into UserInfo, SHOW_CAIS is cleared and the login time is
                                    // stamped with the current clock.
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
                                        // Refreshes stored history from the user center's account
                                        // list and then records the current account.
                                        AccountUtil.updateHistoryAccount(getContext(), NPUserCenter.instance().accountList);
                                        AccountUtil.recordAccount(getContext(), true);
                                        // Guests also keep their id and session, and the guest
                                        // token is stored as the id and session joined by a comma,
                                        // such as 1001,abc.
                                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR) {
                                            AccountUtil.recordGuestAccount(mContext, String.valueOf(UserInfo.getUserId()), UserInfo.getSessionId());
                                            GuestAccountUtils.saveGuestToken(mContext, String.valueOf(UserInfo.getUserId()) + "," + UserInfo.getSessionId());
                                        }
                                        // Success is posted once the ticket callback fires,
                                        // whatever heartBean holds.
                                        HeartbeatUtils.authTicket(new HeartbeatUtils.HeartbeatCallBack() {
                                            @Override
                                            public void onResult(HeartBean heartBean) {
                                                sendMessage(LOGIN_SUCCESS, ResourceUtils.getString(mContext, "toastmsg_user_logined"));
                                            }
                                        });
                                    } else {
                                        sendMessage(LOGIN_ERROR, errMsg);
                                    }
                                }
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                                sendMessage(NETWORK_ERROR, errMsg);
                            }

                        } else if (notes != null && notes.equals("networkerror")) {
                            sendMessage(NETWORK_ERROR, ResourceUtils.getString(getContext(), "toastmsg_network_error"));
                        } else {
                            sendMessage(NETWORK_ERROR, errMsg);
                        }
                    }

                });
    }

    /**
     * Looks up a resource id by name against the dialog's own context.
     */
    protected int getResourceId(String name) {
        return ResourceUtils.getResourceId(getContext(), name);
    }

    /**
     * A first back press, with repeat count 0, is consumed so it cannot close the dialog. Repeats
     * fall through to Dialog's default handling, and setCancelable(false) keeps that from
     * cancelling it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Queues the message on the handler's Looper rather than handling it inline. Network and
     * ticket callbacks therefore reach the routing code on the handler's thread.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * If one-key login is not initialized, the regular login screen opens. If it is initialized
     * and not already prefetching, the number is fetched behind a loading dialog. If a prefetch is
     * already running, nothing is shown from here.
     */
    private void performOnekeyLogin(FragmentManager fm) {
        if (!OneKeyManager.getInstance().isInitSuccess()) {
            NeLoginFragment.newInstance(false, true, true, false).showAllowingStateLoss(fm, "NeLoginFragment");
        } else if (!OneKeyManager.getInstance().isPrefetching()) {
            final LoadingDialog loadingDialog = new LoadingDialog(mContext);
            loadingDialog.show();

            OneKeyManager.getInstance().getPreMobileNumber(new OneKeyManager.CustomPreMobileListener() {
                @Override
                public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                    // The loading dialog is dismissed before either screen opens, so the one-key
                    // and fallback fragments never appear under it.
                    loadingDialog.dismiss();
                    OnekeyLoginFragment onekeyLoginFragment = OnekeyLoginFragment.newInstance(true);
                    onekeyLoginFragment.showAllowingStateLoss(fm, "OnekeyLoginFragment");
                }

                @Override
                public void onGetMobileNumberError(String YDToken, String msg) {
                    LogHelper.e("onekey [onGetMobileNumberError] callback error msg is:" + msg);
                    loadingDialog.dismiss();
                    NeLoginFragment mLoginFragment = NeLoginFragment.newInstance(false, true, true, false);
                    mLoginFragment.showAllowingStateLoss(fm, "NeLoginFragment");
                }
            });
        }
    }
}
