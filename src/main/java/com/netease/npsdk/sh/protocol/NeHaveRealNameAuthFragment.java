/*
 * Shows a dialog that cannot be cancelled, after real-name verification, and when either of its
 * two buttons is tapped picks the next step from static SDK state. In a payment flow it broadcasts
 * a pay request and may start the heartbeat service. After a heartbeat-driven click with login
 * already flagged, it only closes and may restart the heartbeat. Otherwise it finishes login in
 * one of three ways: it opens the verification form, it runs a heartbeat query whose status
 * mHandler turns into a limit dialog or a toast, or it walks per-user SharedPreferences to show an
 * announcement, the visitor login prompt, or report success to the login listener.
 */
package com.netease.npsdk.sh.protocol;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.heartbeat.NeUserCaisLimitFragment;
import com.netease.npsdk.sh.heartbeat.NeUserCaisTimePeriod;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.NeAnnouncementFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

public class NeHaveRealNameAuthFragment extends BaseFragment {
    private Button btnOk;
    private RelativeLayout imClose;

    /**
     * Message code that the heartbeat callback puts in place of any status isNoHandleHeartStatus
     * accepts, so mHandler shows the login-failure toast for it instead of a heartbeat dialog.
     */
    private static final int LOGIN_FAIL = -200;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        View view = layoutInflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_have_real_name_auth"), viewGroup);
        getDialog().setCanceledOnTouchOutside(false);
        // Back presses are consumed by returning true, and outside touches do not cancel, so the
        // dialog can only be left through its two buttons; other keys fall through to default
        // handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        getDialog().setCanceledOnTouchOutside(false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // onNoDoubleClick matches the clicked id against these same two resource names and treats
        // both views identically.
        btnOk = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"btn_agree"));
        imClose=(RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(),"close"));
        btnOk.setOnClickListener(this);
        imClose.setOnClickListener(this);
    }

    /**
     * Sends a broadcast that carries only an action, built by IUtils.transName("Pay"); the null
     * check skips sending when the fragment has no activity.
     */
    private void sendReqPayBroadcast() {
        Intent broadrl = new Intent();
        broadrl.setAction(IUtils.transName("Pay"));
        if(getActivity()!=null){
            getActivity().sendBroadcast(broadrl);
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(getActivity(),"btn_agree") || id == ResourceUtils.getResourceId(getActivity(),"close")) {
            if (HeartbeatConfig.isPay) {
                // For a minor (adult 0) the dialog closes and the heartbeat service starts with
                // 600 passed as its initial delay; for anyone else only the broadcast is sent and
                // the dialog stays open.
                if (UserInfo.getAdult() == 0) {
                    close();
                    sendReqPayBroadcast();
                    HeartbeatUtils.startHeartbeatServiceInitialDelay(getActivity(), 600);
                }else {
                    sendReqPayBroadcast();
                }
            } else if(HeartbeatConfig.isClick && IUtils.getLoginFlag()){
                // isClick is cleared before closing so a later dialog does not take this branch
                // again unless the flag is set anew; the heartbeat restarts at once, with no
                // delay, only for minors.
                HeartbeatConfig.isClick = false;
                close();
                if (UserInfo.getAdult() == 0) {
                    HeartbeatUtils.startHeartbeatServiceNow(getActivity());
                }
            }else {
                // Built once from the current UserInfo; only the login-completion calls further
                // down use it.
                final NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),UserInfo.getUserName(),UserInfo.getSessionId(),UserInfo.getExtend());
                // isRealNameAuth 2 with a minor account diverts to the age checks: unverified
                // users (verified 0) get the verification form with pay set to false, and verified
                // ones get a fresh heartbeat query.
                if(LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0){
                    if(UserInfo.getVerified() == 0){
                        NeRealNameAuthFragment neRealNameAuthFragment = new NeRealNameAuthFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("pay",false);
                        neRealNameAuthFragment.setArguments(bundle);
                        FragmentTransaction ft2 = getActivity().getFragmentManager().beginTransaction();
                        ft2.add(neRealNameAuthFragment, "NeRealNameAuthFragment");
                        ft2.commitAllowingStateLoss();
                    }else {
                        HeartbeatManager.getInstance().reset();
                        // The result is not acted on inside the callback; it is posted to mHandler
                        // as a Message whose what is the server status, so the dialog switch runs
                        // on mHandler's thread.
                        HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                            @Override
                            public void onResult(HeartBean heartBean) {
                                int status = heartBean.getStatus();
                                // Example: a status that isNoHandleHeartStatus accepts becomes
                                // -200 and reaches the LOGIN_FAIL case, whereas an unmatched raw
                                // status would fall through mHandler's switch and be ignored.
                                if (HeartbeatUtils.isNoHandleHeartStatus(status)) {
                                    status = LOGIN_FAIL;
                                }
                                Message message = mHandler.obtainMessage();
                                message.what = status;
                                mHandler.sendMessage(message);
                            }
                        });
                    }
                }else {



                                    // Per-user flag, keyed by user id, that defaults to true. A
                                    // stored false means a forced announcement is pending. It is
                                    // consumed (set back to true) and the announcement is shown;
                                    // this path does not reach close().
                                    SharedPreferences Announcement = getActivity().getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                                    boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);
                                    if (!showAnnouncement) {
                                        Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();
                                        NeAnnouncementFragment neAnnouncement = new NeAnnouncementFragment();
                                        neAnnouncement.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                    } else {

                                        // Stored per user id with -1 as the default. A server
                                        // version of -1 never triggers the dialog, so it opens
                                        // only when the server sends a version different from the
                                        // stored one. Example: stored -1 and server 5 shows it;
                                        // stored 5 and server 5 falls through to the type switch.
                                        SharedPreferences spVersion = getActivity().getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                                        long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()), -1);

                                        if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1) {
                                            NeAnnouncementFragment neAnnouncement = new NeAnnouncementFragment();
                                            neAnnouncement.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                        } else {

                                            // Type 1 shows the announcement when
                                            // ToolUtils.isYeasterDay(lastTime, now) is true, with
                                            // lastTime defaulting to 0. Type 2 always shows it.
                                            // Type 3 shows it until the user's closeAnnount flag
                                            // is true. Any other type skips it. Whenever it is not
                                            // shown, the visitor prompt check decides what happens
                                            // next.
                                            switch (LoginInfo.mAnnouncementType) {
                                                case 1:
                                                    SharedPreferences spTime = getActivity().getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                                    long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                                    LogHelper.log("lastTime+++++++++++" + lastTime);
                                                    LogHelper.log("spTime+++++++++++" + System.currentTimeMillis());
                                                    LogHelper.log("isYeasterDay+++++++++++" + ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis()));
                                                    if (ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis())) {
                                                        NeAnnouncementFragment neAnnouncement = new NeAnnouncementFragment();
                                                        neAnnouncement.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                                    } else {
                                                        SharedPreferences sp = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                        long LoginPromptTime = sp.getLong(String.valueOf(UserInfo.getUserId()), -1);

                                                        // Visitor accounts see the bind prompt if nothing is
                                                        // stored under their id (-1) or if
                                                        // ToolUtils.isLoginPrompt accepts the time
                                                        // NeLoginPromptFragment stored. Everyone else has
                                                        // login completed here: the flag is set, the
                                                        // listener receives userinfo and the toast is shown.
                                                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                            NeLoginPromptFragment neLoginPrompt = new NeLoginPromptFragment();
                                                            neLoginPrompt.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                                        } else {
                                                            IUtils.setLoginFlag(true);
                                                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                            ToastUtils.getInstance(getActivity()).show();
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    NeAnnouncementFragment neAnnouncement = new NeAnnouncementFragment();
                                                    neAnnouncement.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                                    break;
                                                case 3:
                                                    SharedPreferences spCloseAnnount = getActivity().getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                                    // Defaults to false, so a user with no stored flag
                                                    // keeps seeing a type 3 announcement on every pass.
                                                    boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);
                                                    if (!closeAnnount) {
                                                        NeAnnouncementFragment neAnnouncement2 = new NeAnnouncementFragment();
                                                        neAnnouncement2.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                                    } else {

                                                        // Same visitor prompt check as in type 1.
                                                        SharedPreferences sp = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                        long LoginPromptTime = sp.getLong(String.valueOf(UserInfo.getUserId()), -1);

                                                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                            NeLoginPromptFragment neLoginPrompt = new NeLoginPromptFragment();
                                                            neLoginPrompt.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                                        } else {
                                                            IUtils.setLoginFlag(true);
                                                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                            ToastUtils.getInstance(getActivity()).show();
                                                        }
                                                    }
                                                    break;
                                                default:
                                                    // For any type other than 1, 2 or 3, no announcement
                                                    // is shown and only the visitor prompt check runs.
                                                    SharedPreferences sp = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                    long LoginPromptTime = sp.getLong(String.valueOf(UserInfo.getUserId()), -1);

                                                    LogHelper.log("ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))+++" + ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()));
                                                    if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime, System.currentTimeMillis()))) {
                                                        NeLoginPromptFragment neLoginPrompt = new NeLoginPromptFragment();
                                                        neLoginPrompt.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                                    } else {
                                                        IUtils.setLoginFlag(true);
                                                        NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                        ToastUtils.getInstance(getActivity()).show();
                                                    }
                                                    break;
                                            }
                                        }
                                        // Reached after the version and type checks whatever they
                                        // chose, so this dialog, the form and the login screens
                                        // under it go away once the next dialog is shown or login
                                        // has completed.
                                        close();
                                    }

                                }
                            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // getActivity() is dereferenced before the switch, so the fragment must still be
            // attached when a message arrives; the transaction is committed only in the cases that
            // add a dialog.
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            switch (msg.what) {
                // -1 is treated as a network failure and only shows a toast.
                case -1:
                    Toast.makeText(getActivity(),  ResourceUtils.getString(getActivity(),"toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                    break;
                case HeartbeatConfig.HEART_REQ_ERROR:
                // Request errors, the ignore code and the adult code all count as passing and
                // share InCaisCommon.onHeartCodeSuccess.
                case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                case HeartbeatConfig.HEART_CODE_ADULT:
                    InCaisCommon.onHeartCodeSuccess(getActivity());
                    break;
                case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                    NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                    ft.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                    ft.commitAllowingStateLoss();
                    break;
                case HeartbeatConfig.HEART_CODE_SUCCESS:
                    NeUserCaisLimitFragment neUserCaisLimitFragment = new NeUserCaisLimitFragment();
                    ft.add(neUserCaisLimitFragment, "NeUserCaisLimitFragment");
                    ft.commitAllowingStateLoss();
                    break;
                case HeartbeatConfig.HEART_CODE_IN_CAIS:
                    // For HEART_CODE_IN_CAIS, only a verified minor gets NeUserInCais; any other
                    // verified and adult combination gets the dialog for unfinished real-name
                    // authentication.
                    if(UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0){
                        NeUserInCais neUserInCais = new NeUserInCais();
                        ft.add(neUserInCais, "NeUserInCais");
                        ft.commitAllowingStateLoss();
                    }else {
                        NeRealNameAuthNoCompleteFragment neRealNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                        ft.add(neRealNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                        ft.commitAllowingStateLoss();
                    }
                    break;
                case LOGIN_FAIL:
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

}
