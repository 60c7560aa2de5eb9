/*
 * Shows a terms dialog that the user cannot dismiss with the back key or an outside touch, and
 * that offers agreement, privacy and under-age links plus agree and cancel buttons. Agreeing
 * stores the current version of each of the three documents under the user id, which
 * ProtocolManager.showUserAgreement later compares to decide whether to ask again. It then either
 * starts a real-name or heartbeat check for a non-adult account, or walks a chain of announcement
 * and login-prompt dialogs that can end in loginSuccess. Heartbeat results come back through
 * mHandler as message codes that pick the next fragment. Cancelling reports loginFail, broadcasts
 * exit requests and closes the dialog.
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

public class NeUserProtocolSureUnderAgeFragment extends BaseFragment implements View.OnClickListener{
    private Button btnAgree;
    private Button btnCancle;
    /**
     * Local status code, outside the heartbeat codes handled below. Any status that
     * HeartbeatUtils.isNoHandleHeartStatus flags is rewritten to this value, so mHandler shows the
     * generic login-failure toast.
     */
    private static final int LOGIN_FAIL=-200;
    /**
     * Key for the three acceptance preference files. It is filled from the "userId" argument,
     * which ProtocolManager sets to String.valueOf(UserInfo.getUserId()), so reads and writes use
     * the same key.
     */
    private String mUid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        LogHelper.log("NeUserProtocolFragment onCreateView");

        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_user_protocol_sure_underage"), container);
        // Together with the key listener below, this leaves the two buttons as the only way out:
        // onKey returns true for KEYCODE_BACK, which consumes the back press, and other keys fall
        // through.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // The fragment must be given an arguments Bundle before it is shown, as ProtocolManager
        // does; getArguments() returns null otherwise.
        mUid = getArguments().getString("userId");

        initView(rootView);

        return rootView;

    }

    /**
     * Views are looked up by resource name at runtime through ResourceUtils. All five clickable
     * views share this fragment as listener, and onClick tells them apart by comparing ids.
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
        TextView tvUnderAge = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "show_underage"));
        tvUnderAge.setOnClickListener(this);
    }

    /**
     * Writes the version with apply(), which saves in the background. ProtocolManager reads this
     * file with -1 as the default, so a user with no entry always counts as not yet agreed.
     */
    public void modifyAgreeStatus(String userId, long version) {
        SharedPreferences sp = getActivity().getSharedPreferences("AgreeUserProtocol", Context.MODE_PRIVATE);
        sp.edit().putLong(userId, version).apply();
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name on each click rather than through constants, so the dispatch is
        // an if/else chain instead of a switch.
        int id = v.getId();
        if ( id == ResourceUtils.getResourceId(getActivity(), "btn_agree")) {
            // Snapshot of the logged-in user, built before any branch. It is passed to
            // loginSuccess in each of the three places below that complete the login.
            NPUserInfo userInfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
            // All three versions are recorded before branching, so every outcome of pressing agree
            // counts as accepted. Example: with current versions 5, 3 and 2, these values are
            // stored under mUid, and the next showUserAgreement reads 5 and 3, finds both equal
            // and shows nothing.
            modifyAgreeStatus(mUid, LoginInfo.mAgreeMentVersion);
            SharedPreferences sp_private = getActivity().getSharedPreferences("AgreeUserPrivate", Context.MODE_PRIVATE);
            sp_private.edit().putLong(mUid, LoginInfo.mPrivacyVersion).apply();
            SharedPreferences sp_under_age = getActivity().getSharedPreferences("UngerAge", Context.MODE_PRIVATE);
            sp_under_age.edit().putLong(mUid, LoginInfo.mUnderAgeVersion).apply();
            LogHelper.log("LoginInfo.isRealNameAuth++++++++++++++"+LoginInfo.isRealNameAuth);
            LogHelper.log("UserInfo.getAdult()++++++++++++++"+UserInfo.getAdult());
            // Non-adult path, taken only when isRealNameAuth is 2 and getAdult() is 0. Every other
            // combination goes to the announcement chain in the else branch.
            if (LoginInfo.isRealNameAuth==2&&UserInfo.getAdult()==0) {
                // An unverified user gets the real-name fragment with "pay" false. This branch
                // does not dismiss the current dialog.
                if (UserInfo.getVerified() == 0) {
                    NeRealNameAuthFragment realNameAuthFragment = new NeRealNameAuthFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("pay", false);
                    realNameAuthFragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.add(realNameAuthFragment, "NeRealNameAuthFragment");
                    transaction.commitAllowingStateLoss();
                }else {
                    // The callback does no UI work itself. It posts the status as message.what to
                    // mHandler, so the fragment decisions run in handleMessage on the handler's
                    // looper thread.
                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                        @Override
                        public void onResult(HeartBean heartBean) {
                            int status = heartBean.getStatus();
                            if(HeartbeatUtils.isNoHandleHeartStatus(status)){
                                status=LOGIN_FAIL;
                            }
                            Message message= mHandler.obtainMessage();
                            message.what=status;
                            mHandler.sendMessage(message);
                        }
                    });
                }
            }  else {
                // The "Announcement" flag defaults to true when absent. A stored false is flipped
                // back to true and the announcement is shown once; that branch does not reach the
                // dismiss call further down.
                SharedPreferences Announcement = getActivity().getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);
                if (!showAnnouncement) {
                    Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();
                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                    announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                } else {
                    SharedPreferences spVersion = getActivity().getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                    // -1 marks "no version stored". The announcement shows when the current
                    // version differs from the stored one and is not itself -1. Example: stored -1
                    // and current 4 shows it; current -1 falls through to the type switch. This
                    // method never writes this preference.
                    long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()), -1);
                    if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1) {
                        NeAnnouncementFragment announcementFragment = new
                                NeAnnouncementFragment();
                        announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                    } else {
                        // Type 1 shows the announcement when ToolUtils.isYeasterDay(lastTime, now)
                        // is true, with lastTime defaulting to 0. Type 2 always shows it. Type 3
                        // shows it unless the "closeAnnount" flag is true. Any other type skips
                        // straight to the login-prompt check.
                        switch (LoginInfo.mAnnouncementType) {
                            case 1:
                                SharedPreferences spTime = getActivity().getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                LogHelper.log("lastTime+++++++++++"+lastTime);
                                LogHelper.log("spTime+++++++++++"+System.currentTimeMillis());
                                LogHelper.log("isYeasterDay+++++++++++"+ToolUtils.isYeasterDay(lastTime,System.currentTimeMillis()));
                                if (ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis())) {
                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                    announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                }else {
                                    SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    // A visitor login sees the login prompt when none has been
                                    // recorded (-1) or when ToolUtils.isLoginPrompt accepts the
                                    // stored time. Otherwise login completes: the flag is set, the
                                    // listener gets the snapshot and a toast is shown. The same
                                    // test is repeated for type 3 and for the default case.
                                    if (UserInfo.getLoginType()==LoginConst.LOGIN_TYPE_VISITOR&&(LoginPromptTime==-1||ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))) {
                                        NeLoginPromptFragment loginPromptFragment=new NeLoginPromptFragment();
                                        loginPromptFragment.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                    }else {
                                        IUtils.setLoginFlag(true);
                                        NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                        ToastUtils.getInstance(getActivity()).show();
                                    }
                                }
                                break;
                            case 2:
                                NeAnnouncementFragment announcementFragment=new NeAnnouncementFragment();
                                announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                break;
                            case 3:
                                SharedPreferences spCloseAnnount = getActivity().getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);
                                if (!closeAnnount) {
                                    NeAnnouncementFragment neAnnouncementFragment=new NeAnnouncementFragment();
                                    neAnnouncementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                }else {
                                    SharedPreferences spLoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                    long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                    if (UserInfo.getLoginType()==LoginConst.LOGIN_TYPE_VISITOR&&(LoginPromptTime==-1||ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))) {
                                        NeLoginPromptFragment loginPromptFragment=new NeLoginPromptFragment();
                                        loginPromptFragment.show(getActivity().getFragmentManager(), "NeLoginPromptFragment");
                                    }else {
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
                                if (UserInfo.getLoginType()==LoginConst.LOGIN_TYPE_VISITOR&&(LoginPromptTime==-1||ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))) {
                                    NeLoginPromptFragment loginPromptFragment=new NeLoginPromptFragment();
                                    loginPromptFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                }else {
                                    IUtils.setLoginFlag(true);
                                    NPUserCenter.instance().getLoginListener().loginSuccess(userInfo);
                                    ToastUtils.getInstance(getActivity()).show();
                                }
                                break;
                        }
                    }
                    // Runs after any outcome of the version check and type switch. The
                    // flipped-flag branch above does not reach this call.
                    dismissAllowingStateLoss();
                }
            }
        } else if( id == ResourceUtils.getResourceId(getActivity(), "btn_cancle")){
            // Cancelling stores no versions, so ProtocolManager will find the old or -1 values and
            // offer the dialog again at the next login.
            IUtils.setLoginFlag(false);
            AccountUtil.recordAccount(getActivity(), false);
            NPUserCenter.instance().getLoginListener().loginFail("cancle_user_protocol");
            Intent intent_exit=new Intent();
            // The action includes the middle app id, so only receivers registered for this app
            // id's action get the exit request. The getActivity() null check guards only this
            // first broadcast.
            intent_exit.setAction("ExitFragment_" + IUtils.getMiddleAppid());
            if (getActivity()!=null) {
                getActivity().sendBroadcast(intent_exit);
            }
            Intent intent1=new Intent();
            intent1.setAction("CLOSE_WX");
            getActivity().sendBroadcast(intent1);
            dismissAllowingStateLoss();
        }else if(ResourceUtils.getResourceId(getActivity(), "show_protocol")==id) {
            Intent intent = new Intent(getActivity(), NeUserHelpActivity.class);
            intent.putExtra("protocol", true);
            startActivity(intent);
        } else if( ResourceUtils.getResourceId(getActivity(), "show_private")==id) {
            Intent intent = new Intent(getActivity(), NeUserHelpActivity.class);
            intent.putExtra("private", true);
            startActivity(intent);
        } else if(ResourceUtils.getResourceId(getActivity(), "show_underage")==id) {
            Intent intent = new Intent(getActivity(), NeUserHelpActivity.class);
            intent.putExtra("underage", true);
            startActivity(intent);
        }
    }

    // Handles the heartbeat status codes returned by the server
    Handler mHandler = new Handler() {
        // A transaction is begun for every message, even though the first, LOGIN_FAIL and -1 cases
        // never commit it. Each case that adds a fragment commits its own with
        // commitAllowingStateLoss.
        @Override
        public void handleMessage(Message msg) {

            FragmentTransaction transaction=getActivity().getFragmentManager().beginTransaction();
            // Statuses not listed here are ignored. The error-ticket and in-CAIS cases test the
            // same condition (verified 1, adult 0) but choose opposite fragments for it.
            switch (msg.what){
                case HeartbeatConfig.HEART_REQ_ERROR:
                case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                case HeartbeatConfig.HEART_CODE_ADULT:
                    InCaisCommon.onHeartCodeSuccess(getActivity());
                    break;
                case HeartbeatConfig.HEART_CODE_ERR_TICKET:
                    if(UserInfo.getVerified()==1&&UserInfo.getAdult()==0){
                        NeRealNameAuthNoCompleteFragment realNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                        transaction.add(realNameAuthNoCompleteFragment,"NeRealNameAuthNoCompleteFragment");
                        transaction.commitAllowingStateLoss();
                    }else {
                        NeUserInCais neUserInCais = new NeUserInCais();
                        transaction.add(neUserInCais,"NeUserInCais");
                        transaction.commitAllowingStateLoss();
                    }
                    break;
                case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                    NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                    transaction.add(neUserCaisTimePeriod,"neUserCaisTimePeriod");
                    transaction.commitAllowingStateLoss();
                    break;
                case HeartbeatConfig.HEART_CODE_IN_CAIS:
                    if(UserInfo.getVerified()==1&&UserInfo.getAdult()==0){
                        NeUserInCais neUserInCais = new NeUserInCais();
                        transaction.add(neUserInCais,"NeUserInCais");
                        transaction.commitAllowingStateLoss();
                    }else {
                        NeRealNameAuthNoCompleteFragment realNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                        transaction.add(realNameAuthNoCompleteFragment,"NeRealNameAuthNoCompleteFragment");
                        transaction.commitAllowingStateLoss();
                    }
                    break;
                case HeartbeatConfig.HEART_CODE_SUCCESS:
                    // Only this heartbeat outcome closes the terms dialog, before adding the limit
                    // fragment.
                    dismissAllowingStateLoss();
                    NeUserCaisLimitFragment neUserCaisLimitFragment=new NeUserCaisLimitFragment();
                    transaction.add(neUserCaisLimitFragment,"NeUserCaisLimitFragment");
                    transaction.commitAllowingStateLoss();
                    break;
                case LOGIN_FAIL:
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                    break;
                case -1:
                    Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(),"toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
