/*
 * Shows a dialog that cannot be cancelled and asks the user to accept the user agreement and
 * privacy policy, then drives the next login step from the answer. Agreeing stores both accepted
 * versions per user in shared preferences. After that it either sends a minor account under
 * real-name auth mode 2 to real-name auth or to a heartbeat check, or it decides between an
 * announcement, a visitor login prompt and reporting login success. Heartbeat results come back
 * through a callback and are posted to mHandler, which adds the matching follow-up fragment.
 * Cancelling reports a login failure and broadcasts exit requests, and the two text links open the
 * help activity.
 */
package com.netease.npsdk.sh.protocol;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.heartbeat.NeUserCaisLimitFragment;
import com.netease.npsdk.sh.heartbeat.NeUserCaisTimePeriod;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.NeAnnouncementFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.profile.NeUserHelpActivity;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Dialog fragment that acts as its own click listener for all four views bound in initView. The
 * agree path expects LoginInfo and UserInfo to be filled for the current login before the button
 * is pressed.
 */
public class NeUserProtocolSureFragment extends BaseFragment implements View.OnClickListener {

    private Button btnAgree;
    private Button btnCancle;
    /**
     * Stays "" until onCreateView reads the "userId" argument. It keys only the two agreement
     * preference files, while the announcement and prompt files are keyed by UserInfo.getUserId().
     */
    private String mUid = "";
    /**
     * Heartbeat statuses that HeartbeatUtils.isNoHandleHeartStatus rejects are rewritten to this
     * value, so the handler shows the login-fail toast for them.
     */
    private static final int LOGIN_FAIL = -200;
    /**
     * Built without an explicit Looper, so it is bound to the looper of the thread that creates
     * the fragment. Whatever thread the heartbeat callback runs on, the toasts and fragment
     * transactions below run on the handler's thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            // A status that matches no case changes nothing, and the transaction begun above is
            // left uncommitted.
            switch (msg.what) {
                case -1:
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                    break;
                case LOGIN_FAIL:
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                    break;
                // Only this code dismisses the confirmation dialog here. For the other codes it
                // stays open under the fragment that is added, until the login's end closes it.
                case HeartbeatConfig.HEART_CODE_SUCCESS:
                    dismissAllowingStateLoss();
                    NeUserCaisLimitFragment neUserCaisLimitFragment = new NeUserCaisLimitFragment();
                    fragmentTransaction.add(neUserCaisLimitFragment, "NeUserCaisLimitFragment");
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                // A verified account with adult 0 gets NeRealNameAuthNoCompleteFragment here and
                // NeUserInCais otherwise. HEART_CODE_IN_CAIS below picks the same two fragments
                // the other way round.
                case HeartbeatConfig.HEART_CODE_ERR_TICKET:
                    if (UserInfo.getVerified() == 1 && UserInfo.getAdult()==0) {
                        NeRealNameAuthNoCompleteFragment neRealNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                        fragmentTransaction.add(neRealNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        NeUserInCais neUserInCais = new NeUserInCais();
                        fragmentTransaction.add(neUserInCais, "NeUserInCais");
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
                // These three statuses take the same continue path as a successful check, through
                // InCaisCommon.onHeartCodeSuccess.
                case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                case HeartbeatConfig.HEART_CODE_ADULT:
                case HeartbeatConfig.HEART_REQ_ERROR:
                    InCaisCommon.onHeartCodeSuccess(getActivity());
                    break;
                case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                    NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                    fragmentTransaction.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                case HeartbeatConfig.HEART_CODE_IN_CAIS:
                    if (UserInfo.getVerified() == 1 && UserInfo.getAdult()==0) {
                        NeUserInCais neUserInCais = new NeUserInCais();
                        fragmentTransaction.add(neUserInCais, "NeUserInCais");
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        NeRealNameAuthNoCompleteFragment neRealNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                        fragmentTransaction.add(neRealNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogHelper.log("NeUserProtocolFragment onCreateView");
        View view = inflater
                .inflate(
                        ResourceUtils.getLayoutId(getActivity(), "ne_sh_user_protocol_sure"),
                        container);
        // Together with the key listener below, this means the dialog can only be left through the
        // agree or cancel buttons.
        getDialog().setCanceledOnTouchOutside(false); // 设置外部点击失效
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning true consumes the back key, so the dialog never sees it and is not
                    // cancelled. All other keys fall through to the default handling.
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The caller must set an arguments Bundle before showing the dialog, because
        // getArguments() is dereferenced directly. A missing "userId" key leaves mUid null.
        mUid = getArguments().getString("userId");
        initView(view);
        return view;
    }

    /**
     * Each view is looked up by resource name at runtime through ResourceUtils. onClick resolves
     * the same names again to tell the clicks apart.
     */
    private void initView(View view) {
        LogHelper.log("NeUserProtocolFragment initView");
        btnAgree = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_agree"));
        btnAgree.setOnClickListener(this);
        btnCancle = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_cancle"));
        btnCancle.setOnClickListener(this);
        TextView tvProtocol = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "show_protocol"));
        tvProtocol.setOnClickListener(this);
        TextView tvPrivate = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "show_private"));
        tvPrivate.setOnClickListener(this);
    }

    /**
     * Writes the version under userId in the "AgreeUserProtocol" file, replacing any version
     * stored before for that key. apply() commits to memory at once and writes to disk in the
     * background.
     */
    public void modifyAgreeStatus(String userId, long version) {
        SharedPreferences sp = getActivity().getSharedPreferences("AgreeUserProtocol", Context.MODE_PRIVATE);
        sp.edit().putLong(userId, version).apply();
    }

    @Override
    public void onClick(View v) {
        // Ids are matched against names resolved at click time, not against the stored button
        // fields.
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "btn_agree")) {
            // Built before any branching, but only the paths that call loginSuccess use it.
            NPUserInfo userInfo = new NPUserInfo(UserInfo.getUserId(),
                    UserInfo.getUserName(),
                    UserInfo.getSessionId(), UserInfo.getExtend());
            //登录获取用户协议版本
            modifyAgreeStatus(mUid, LoginInfo.mAgreeMentVersion);
            // The privacy version is stored the same way as the agreement version, under the same
            // mUid, in a separate file.
            SharedPreferences sp_private = getActivity().getSharedPreferences("AgreeUserPrivate", Context.MODE_PRIVATE);
            sp_private.edit().putLong(mUid, LoginInfo.mPrivacyVersion).apply();
            // A minor account under this auth mode leaves through one of the returns below, and
            // this dialog is not dismissed here: the screen that ends the login closes it.
            if (LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {
                if(UserInfo.getVerified() == 0){ // 未认证状态，跳实名认证
                    // The "pay" flag false starts real-name auth in its login mode rather than its
                    // payment mode.
                    NeRealNameAuthFragment realNameAuthFragment = new NeRealNameAuthFragment();
                    Bundle bundleR = new Bundle();
                    bundleR.putBoolean("pay", false);
                    realNameAuthFragment.setArguments(bundleR);
                    FragmentTransaction fragmentTransaction1 = getActivity().getFragmentManager().beginTransaction();
                    fragmentTransaction1.add(realNameAuthFragment, "NeRealNameAuthFragment");
                    fragmentTransaction1.commitAllowingStateLoss();
                    return;
                }else{  // 已认证状态，检测是否在健康游戏范围内
                    // queryHeart returns before the result arrives, and the return below leaves
                    // the dialog open. The result is turned into a message so mHandler can pick
                    // the next screen.
                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                        @Override
                        public void onResult(HeartBean bean) {
                            int status = bean.getStatus();
                            if (HeartbeatUtils.isNoHandleHeartStatus(status)) {
                                status = LOGIN_FAIL;
                            }
                            Message msg = mHandler.obtainMessage();
                            msg.what = status;
                            mHandler.sendMessage(msg);
                        }
                    });
                    return;
                }

            }
                // The flag defaults to true for a user with no entry. Only a stored false forces
                // the announcement, and it is flipped back to true first, so the forced display
                // happens once per stored false.
                SharedPreferences Announcement = getActivity().getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);
                if (!showAnnouncement) {
                    Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();
                    NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                    neAnnouncementFragment.show(getActivity().getFragmentManager(),"NeAnnouncementFragment");
                    // This branch dismisses itself because the dismiss at the end of the else
                    // block below does not cover it.
                    dismissAllowingStateLoss();

                }else{
                     SharedPreferences spVersion = getActivity().getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                     // Defaults to -1 when no version was stored for this user.
                     long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()),-1);
                    // Example: stored version 4 (or none, -1) and server version 5 shows the
                    // announcement. Server 5 with stored 5 falls through to the type switch, and a
                    // server version of -1 never takes this branch.
                    if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1) {//公告版本号变化 || 本地没有相应用户的公告版本号
                        NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                        neAnnouncementFragment.show(getActivity().getFragmentManager(),"NeAnnouncementFragment");
                    } else {//公告版本号未变化
                        // The type decides whether an unchanged announcement is shown again. Type
                        // 1 depends on the last shown time, type 2 always shows it, type 3 shows
                        // it until a close flag is stored, and any other type goes straight to the
                        // visitor-prompt or success check.
                        switch (LoginInfo.mAnnouncementType) {
                            case 1:
                                SharedPreferences spTime = getActivity().getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                // A user with no stored time gets 0, and that value goes straight
                                // into isYeasterDay.
                                long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                LogHelper.log( "lastTime+++++++++++" + lastTime);
                                LogHelper.log( "spTime+++++++++++" + System.currentTimeMillis());
                                LogHelper.log( "isYeasterDay+++++++++++" + ToolUtils.isYeasterDay(lastTime,System.currentTimeMillis()));
                                if (ToolUtils.isYeasterDay(lastTime,System.currentTimeMillis())) {
                                    NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                    neAnnouncementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                } else {//今天已经显示过公告，直接登录
                                    SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    // Only visitor logins can get the prompt: when no prompt time
                                    // was stored (-1), or when isLoginPrompt accepts the stored
                                    // time against now. Every other login goes on to success.
                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || LoginPromptTime != -1 && ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                        NeLoginPromptFragment neLoginPromptFragment = new NeLoginPromptFragment();
                                        neLoginPromptFragment.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                    } else {
                                        // Login is reported as successful here directly. On the
                                        // paths that show an announcement or a prompt, this class
                                        // does not call loginSuccess.
                                        IUtils.setLoginFlag(true);
                                        NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                        ToastUtils.getInstance(getActivity()).show();
                                    }
                                }
                                break;
                            case 2:
                                NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                neAnnouncementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                break;
                            case 3:
                                // A user with no entry counts as not closed, so a type 3
                                // announcement shows until true is stored for that user id.
                                SharedPreferences spCloseAnnount = getActivity().getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);
                                if (!closeAnnount) {//未关闭
                                    NeAnnouncementFragment neAnnouncementFragment1 = new NeAnnouncementFragment();
                                    neAnnouncementFragment1.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                } else {//已关闭
                                    SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || LoginPromptTime != -1 && ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                        NeLoginPromptFragment neLoginPromptFragment = new NeLoginPromptFragment();
                                        neLoginPromptFragment.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                    } else {
                                        IUtils.setLoginFlag(true);
                                        NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                        ToastUtils.getInstance(getActivity()).show();
                                    }
                                }
                                break;
                            default:
                                SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                LogHelper.log("ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))+++"+ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()));
                                // Same visitor-prompt rule as in the type 1 and type 3 branches.
                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || LoginPromptTime != -1 && ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                    NeLoginPromptFragment neLoginPromptFragment = new NeLoginPromptFragment();
                                    neLoginPromptFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                } else {
                                    IUtils.setLoginFlag(true);
                                    NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                    ToastUtils.getInstance(getActivity()).show();
                                }
                                break;
                        }
                    }
                    // Closes the agreement dialog after any outcome of the version check and type
                    // switch, whether an announcement, a prompt or success was chosen.
                    dismissAllowingStateLoss();
                }

        } else if (id == ResourceUtils.getResourceId(getActivity(), "btn_cancle")) {
            // Cancelling clears the login flag, records the account with false, and reports
            // loginFail with the reason "cancle_user_protocol" before the exit broadcasts go out.
            IUtils.setLoginFlag(false);
            AccountUtil.recordAccount(getActivity(), false);
            NPUserCenter.instance().getLoginListener().loginFail("cancle_user_protocol");
            Intent intent_exit = new Intent();
            // The action carries the middle app id as a suffix, so only receivers registered for
            // that exact action get it.
            intent_exit.setAction("ExitFragment_" + IUtils.getMiddleAppid());
            if (getActivity() != null) {
                getActivity().sendBroadcast(intent_exit);
            }
            Intent intent1 = new Intent();
            // A second, fixed-action broadcast goes out alongside the exit broadcast before the
            // dialog closes.
            intent1.setAction("CLOSE_WX");
            getActivity().sendBroadcast(intent1);
            dismissAllowingStateLoss();
        }else if (ResourceUtils.getResourceId(getActivity(), "show_protocol") == id) {
            // Opens the help activity with the "protocol" flag and leaves this dialog open, so the
            // user comes back to the same choice. The privacy link below does the same with
            // "private".
            Intent intent=new Intent(getActivity(), NeUserHelpActivity.class);
            intent.putExtra("protocol", true);
            startActivity(intent);
        } else if (ResourceUtils.getResourceId(getActivity(), "show_private") == id) {
            Intent intent=new Intent(getActivity(), NeUserHelpActivity.class);
            intent.putExtra("private", true);
            startActivity(intent);
        }
    }
}
