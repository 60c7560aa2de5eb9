/*
 * Sends a login request to the server and then runs the chain of screens that follows a successful
 * login. onLogin builds a BoltrendLoginChunkBuilder and sends it through ComReq. On result code 0
 * it reads the reply fields into UserInfo, then calls HeartbeatUtils.authTicket, whose callback
 * posts message 2 to mHandler. The handler then runs showLoginSuccess, which records the login and
 * chooses between the agreement, real-name, heartbeat, announcement and visitor-prompt screens, or
 * reports loginSuccess. Heartbeat query results come back to the same handler as message codes
 * that decide which fragment to add. mContext is set by onLogin, read by every later step and cast
 * to Activity, so onLogin must come first and must receive an Activity.
 */
package com.netease.npsdk.utils;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.heartbeat.NeUserCaisLimitFragment;
import com.netease.npsdk.sh.heartbeat.NeUserCaisTimePeriod;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.NeAnnouncementFragment;
import com.netease.npsdk.sh.login.OneKeyManager;
import com.netease.npsdk.sh.login.bean.LoginInfo;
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
import com.netease.npsdk.usercenter.chunk.BoltrendLoginChunkBuilder;
import com.netease.npsdk.usercenter.info.AcessInfo;
import com.netease.npsdk.usercenter.info.HistoryAccountsInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.usercenter.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; all login state lives in UserInfo and in the mContext held here, so
 * overlapping logins share one context.
 */
public class BoltrendLoginUtils {

    /**
     * Message code posted to mHandler when a heartbeat status needs no handling; the handler's
     * LOGIN_FAIL case answers it with a failure toast.
     */
    private static final int LOGIN_FAIL = -200;
    /**
     * Overwritten on every onLogin call and read later by showLoginSuccess and mHandler, which
     * cast it to Activity.
     */
    private Context mContext;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance to another thread.
     */
    public static volatile BoltrendLoginUtils sLoginUtils = null;

    private BoltrendLoginUtils() {

    }

    /**
     * First check skips the lock once the instance exists; the second check inside the lock stops
     * two racing threads from each creating one.
     */
    public static BoltrendLoginUtils getInstance() {
        if (sLoginUtils == null) {
            synchronized (BoltrendLoginUtils.class) {
                if (sLoginUtils == null) {
                    sLoginUtils = new BoltrendLoginUtils();
                }
            }
        }
        return sLoginUtils;
    }

    /**
     * 请求邦耀登录
     *
     * @param loginType loginType == 5  游客登陆，account = null; credential = null
     */
    public void onLogin(Context context, final String account, final String credential, final int loginType) {
        // Stored before any early return, so even a call that sends nothing replaces the context
        // used by later handler messages.
        mContext = context;
        // A visitor login goes ahead with no account or credential; other types go ahead when at
        // least one of the two strings is non-empty. Otherwise nothing happens: no dialog and no
        // listener callback.
        if (loginType == LoginConst.LOGIN_TYPE_VISITOR || !TextUtils.isEmpty(account) || !TextUtils.isEmpty(credential)) {
            // The cast requires an Activity; the dialog is dismissed first thing in the response
            // callback, on both the success and the failure path.
            final LoadingDialog mLoadingDialog = new LoadingDialog((Activity) context);
            mLoadingDialog.show();
            LogHelper.log("account++++++++++" + account);
            String accountStr = account;
            String credentialStr = credential;

            // Only space characters are stripped, so "ab c" becomes "abc"; tabs and other
            // whitespace are kept. Visitor logins skip this because their strings may be null.
            if (loginType != LoginConst.LOGIN_TYPE_VISITOR) {
                accountStr = account.replaceAll(" ", "");
                credentialStr = credential.replaceAll(" ", "");
            }
            BoltrendLoginChunkBuilder boltrendLoginChunkBuilder = new BoltrendLoginChunkBuilder(accountStr, credentialStr, loginType);
            ComReq cq = new ComReq();
            // The reply is decoded in the IHttpListener callback below; LOGIN_REQ and LOGIN_RESP
            // pick the protocol message pair.
            cq.request(mContext, 1, false, boltrendLoginChunkBuilder, NPSdkProtocol.LOGIN_REQ, NPSdkProtocol.LOGIN_RESP,
                    new IHttpListener() {
                        @Override
                        public void response(boolean result, IPR r, String notes) {
                            LogHelper.log("result++++++++" + result);
                            mLoadingDialog.dismiss();
                            if (result) {
                                // The reply begins with a U16 result code and a message string,
                                // read in that order before branching; on failure the message
                                // becomes the toast text.
                                int result_code = r.readU16();
                                LogHelper.log("BoltrendLoginUtils: result_code = " + result_code);
                                String msg = r.readUTF8AsStringWithULEB128Length();
                                // Fields after the message are read one after another in the
                                // server's layout; reordering, adding or dropping a read shifts
                                // every later field.
                                if (result_code == 0) {
                                    LogHelper.log("deleteAccount++++++++");
                                    NPConst.SHOW_CAIS = false;
                                    UserInfo.setLoginType(loginType);
                                    UserInfo.setUserName(r.readUTF8AsStringWithULEB128Length());
                                    UserInfo.setUserId(r.readU64());
                                    UserInfo.setSessionId(r.readUTF8AsStringWithULEB128Length());
                                    UserInfo.setExpireAt(r.readU64());
                                    UserInfo.setVerified(r.readU16());
                                    // Login time comes from the local clock, not from the reply.
                                    UserInfo.setLoginTime(System.currentTimeMillis());
                                    UserInfo.setTicket(r.readUTF8AsStringWithULEB128Length());
                                    UserInfo.setAccount(r.readUTF8AsStringWithULEB128Length());
                                    UserInfo.setAvatarUrl(r.readUTF8AsStringWithULEB128Length());
                                    UserInfo.setAdult(r.readU16());
                                    UserInfo.setUserTag(r.readUTF8AsStringWithULEB128Length());
                                    UserInfo.setHasPswd(r.readU16());
                                    LogHelper.log("BoltrendLoginUtils: username = " + UserInfo.getUserName());
                                    LogHelper.log("BoltrendLoginUtils: getUserId = " + UserInfo.getUserId());
                                    LogHelper.log("BoltrendLoginUtils: account = " + UserInfo.getAccount());
                                    LogHelper.log("BoltrendLoginUtils: userTag = " + UserInfo.getUserTag());
                                    LogHelper.log("BoltrendLoginUtils: hasPswd = " + UserInfo.getHasPswd());
                                    // For a visitor, the guest account is recorded and its token
                                    // is saved as "userId,sessionId", for example "12345,abc".
                                    if (loginType == LoginConst.LOGIN_TYPE_VISITOR) {
                                        AccountUtil.recordGuestAccount(context,
                                                String.valueOf(UserInfo.getUserId()), UserInfo.getSessionId());
                                        GuestAccountUtils.saveGuestToken(context, String.valueOf(UserInfo.getUserId()) + ","
                                                + UserInfo.getSessionId());
                                    }
                                    ToolUtils.upLoadInfo(mContext);
                                    // 登陆成功后设置之前的取tokenid的时间无效
                                    OneKeyManager.getInstance().setYDTokenValid(false);
                                    // The callback ignores heartBean and always posts 2, so
                                    // showLoginSuccess runs on the handler's thread whatever the
                                    // ticket check returned.
                                    HeartbeatUtils.authTicket(new HeartbeatUtils.HeartbeatCallBack() {
                                        @Override
                                        public void onResult(HeartBean heartBean) {
                                            mHandler.sendEmptyMessage(2);
                                        }
                                    });
                                } else {
                                    // Server rejection: the server's message is toasted and passed
                                    // to loginFail, and a CLOSE_WX broadcast goes out, the same
                                    // action sendWXCloseBroadcast sends.
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent();
                                    intent.setAction("CLOSE_WX");
                                    mContext.sendBroadcast(intent);
                                    NPUserCenter.instance().getLoginListener().loginFail(msg);
                                }
                            } else {
                                // Transport failure: the same broadcast and loginFail call, but
                                // with the localized network-error string instead of a server
                                // message.
                                Intent intent = new Intent();
                                intent.setAction("CLOSE_WX");
                                mContext.sendBroadcast(intent);
                                NPUserCenter.instance().getLoginListener().loginFail(ResourceUtils.getString(context, "toastmsg_network_error"));
                                Toast.makeText(context, ResourceUtils.getString(context, "toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * 显示登陆成功
     */
    private void showLoginSuccess() {
        // 登录统计
        try {
            // Reports the login as JSON such as {"userid":12345}; a JSONException is only printed,
            // so the rest of the success flow still runs.
            JSONObject logininfo = new JSONObject();
            logininfo.put("userid", UserInfo.getUserId());
            StatisticsImpl.instance.login(logininfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The history list and the current account are written before the exit broadcast and
        // before any follow-up screen is chosen.
        AccountUtil.updateHistoryAccount(mContext, NPUserCenter.instance().accountList);
        AccountUtil.recordAccount(mContext, true);
        // The login screens close, as NeQuickLoginFragment closes them on its login success.
        mContext.sendBroadcast(new Intent("ExitFragment_" + IUtils.getMiddleAppid()));
        // Persists the login and history account info so later sessions can read them back.
        AcessInfo.savaUserLoginInfo(mContext, false);
        HistoryAccountsInfo.setHistoryAccount(mContext);
        // Built once and passed to loginSuccess only on the branches that end the flow; branches
        // that show a screen do not call loginSuccess here.
        NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),
                UserInfo.getUserName(),
                UserInfo.getSessionId(),
                UserInfo.getExtend());
        // 判断是否需要显示用户协议
        if (!ProtocolManager.showUserAgreement((Activity) mContext)) {
            // 判断是否要显示实名认证界面
            if (LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {
                // Real-name auth is mode 2 and the user is not an adult: a failed verification
                // adds the auth fragment with pay=false, and any other state queries the
                // heartbeat.
                if (UserInfo.getVerified() == UserInfo.REAL_NAME_FAIL) {
                    NeRealNameAuthFragment realNameAuthFragment = new NeRealNameAuthFragment();
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("pay", false);
                    realNameAuthFragment.setArguments(bundle);
                    // commitAllowingStateLoss lets the fragment be added even if the Activity has
                    // already saved its state.
                    FragmentTransaction transaction = ((Activity) mContext).getFragmentManager().beginTransaction();
                    transaction.add(realNameAuthFragment, "NeRealNameAuthFragment");
                    transaction.commitAllowingStateLoss();
                } else {
                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                        @Override
                        public void onResult(HeartBean heartBean) {
                            // A status that needs no handling is posted as LOGIN_FAIL; any other
                            // status is posted as-is, and the handler switch maps it to a screen.
                            Message message = mHandler.obtainMessage();
                            // 无需处理的心跳状态按登录失败处理
                            int status = heartBean.getStatus();
                            if (HeartbeatUtils.isNoHandleHeartStatus(status)) {
                                status = LOGIN_FAIL;
                            }
                            message.what = status;
                            mHandler.sendMessage(message);
                        }
                    });
                }
            } else {
                // Per-user flag keyed by the user id string, defaulting to true when absent.
                SharedPreferences Announcement = mContext.getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);
                // A stored false is reset to true before the announcement is shown, so the next
                // login of the same user goes on to the version check.
                if (!showAnnouncement) {
                    Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).commit();
                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                    announcementFragment.show(((Activity) mContext).getFragmentManager(), "NeAnnouncementFragment");
                } else {

                    SharedPreferences spVersion = mContext.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                    // The stored version defaults to -1. The announcement shows when the server
                    // version is not -1 and differs from the stored one; for example, server 3
                    // against stored -1 shows it.
                    long LastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()), -1);
                    // 判断公告的版本
                    if (LoginInfo.mAnnouncementVersion != LastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1) {
                        NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                        announcementFragment.show(((Activity) mContext).getFragmentManager(), "NeAnnouncementFragment");
                    } else {
                        // The announcement type chooses the path; any unlisted value behaves like
                        // 0.
                        switch (LoginInfo.mAnnouncementType) {
                            case 0:
                            default:
                                SharedPreferences spLoginPrompt = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                // A visitor sees the login prompt when no prompt time is stored
                                // (-1) or isLoginPrompt accepts the stored time. Anyone else gets
                                // the login flag set, loginSuccess and the success toast.
                                long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                LogHelper.log("ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))+++" + ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()));
                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                    NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                    loginPromptFragment.show(((Activity) mContext).getFragmentManager(), "NeAnnouncementFragment");
                                } else {
                                    IUtils.setLoginFlag(true);
                                    NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                    ToastUtils.getInstance(mContext).show();
                                }
                                break;
                            case 1:
                                // Type 1: the last announcement time defaults to 0, and
                                // isYeasterDay on it and the current time decides whether the
                                // announcement shows again.
                                SharedPreferences spTime = mContext.getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                LogHelper.log("lastTime+++++++++++" + lastTime);
                                LogHelper.log("spTime+++++++++++" + System.currentTimeMillis());
                                LogHelper.log("isYeasterDay+++++++++++" + ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis()));
                                if (ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis())) {
                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                    announcementFragment.show(((Activity) mContext).getFragmentManager(), "NeAnnouncementFragment");
                                } else {
                                    // Same visitor-prompt or success decision as in case 0.
                                    SharedPreferences spLoginPrompt1 = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                    long LoginPromptTime1 = spLoginPrompt1.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime1 == -1 || ToolUtils.isLoginPrompt(LoginPromptTime1, System.currentTimeMillis()))) {
                                        NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                        loginPromptFragment.show(((Activity) mContext).getFragmentManager(), "NeLoginPromptFragment");
                                    } else {
                                        IUtils.setLoginFlag(true);
                                        NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                        ToastUtils.getInstance(mContext).show();
                                    }

                                }
                                break;
                            // Type 2 shows the announcement on every login and never reaches
                            // loginSuccess here.
                            case 2:
                                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                announcementFragment.show(((Activity) mContext).getFragmentManager(), "NeAnnouncementFragment");
                                break;
                            case 3:
                                // Type 3: the announcement keeps showing until the user's
                                // closeAnnount flag is true; after that, the same visitor-prompt
                                // or success decision follows.
                                SharedPreferences spCloseAnnount = mContext.getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);
                                if (!closeAnnount) {
                                    NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                    neAnnouncementFragment.show(((Activity) mContext).getFragmentManager(), "NeAnnouncementFragment");
                                } else {
                                    SharedPreferences spLoginPrompt1 = mContext.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                    long LoginPromptTime1 = spLoginPrompt1.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime1 == -1 || ToolUtils.isLoginPrompt(LoginPromptTime1, System.currentTimeMillis()))) {
                                        NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                        loginPromptFragment.show(((Activity) mContext).getFragmentManager(), "NeLoginPromptFragment");
                                    } else {
                                        IUtils.setLoginFlag(true);
                                        NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                        ToastUtils.getInstance(mContext).show();
                                    }

                                }

                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * singleton, so that thread needs a Looper; messages from the network and heartbeat callbacks
     * run there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A transaction is begun for every message but committed only in the cases that add a
            // fragment.
            FragmentTransaction transaction = ((Activity) mContext).getFragmentManager().beginTransaction();
            switch (msg.what) {
                // These three codes all lead to InCaisCommon.onHeartCodeSuccess with no fragment.
                case HeartbeatConfig.HEART_REQ_ERROR:
                case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                case HeartbeatConfig.HEART_CODE_ADULT:
                    InCaisCommon.onHeartCodeSuccess((Activity) mContext);
                    break;
                case HeartbeatConfig.HEART_CODE_IN_CAIS:
                    // A verified minor gets NeUserInCais; an unverified user, or any verification
                    // state other than success, gets the incomplete real-name fragment.
                    if (UserInfo.getVerified() == UserInfo.REAL_NAME_SUCCESS && UserInfo.getAdult() == 0) {
                        NeUserInCais neUserInCais = new NeUserInCais();
                        transaction.add(neUserInCais, "NeUserInCais");
                        transaction.commitAllowingStateLoss();
                    } else {
                        NeRealNameAuthNoCompleteFragment realNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                        transaction.add(realNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                        transaction.commitAllowingStateLoss();
                    }
                    break;
                // Login is refused at this time of day, so the time-period fragment is added.
                case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                    NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                    transaction.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                    transaction.commitAllowingStateLoss();

                    break;
                // The heartbeat success code adds the limit fragment rather than ending the flow.
                case HeartbeatConfig.HEART_CODE_SUCCESS:
                    NeUserCaisLimitFragment limitFragment = new NeUserCaisLimitFragment();
                    transaction.add(limitFragment, "NeUserCaisLimitFragment");
                    transaction.commitAllowingStateLoss();
                    break;
                // Posted only by the authTicket callback in onLogin. Java rejects duplicate case
                // labels, so this value cannot silently match a HeartbeatConfig code.
                case 2:
                    // 登录成功
                    showLoginSuccess();
                    break;
                // Reached only through the status mapping in showLoginSuccess; it shows a toast
                // and calls no listener.
                case LOGIN_FAIL:
                    // 登录失败
                    Toast.makeText(mContext, ResourceUtils.getString(mContext, "toastmsg_login_fail_text"), Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the same CLOSE_WX action that onLogin broadcasts on its failure paths, for callers
     * that hold an Activity.
     */
    public static void sendWXCloseBroadcast(Activity activity) {
        Intent intent = new Intent();
        intent.setAction("CLOSE_WX");
        activity.sendBroadcast(intent);
    }
}
