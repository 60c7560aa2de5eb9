/*
 * Runs the SDK's guest login and the screens that follow it, as a base class for its login
 * dialogs. Each subclass shows as an untitled, non-cancellable dialog that listens for a broadcast
 * keyed by the app id, and close() sends that broadcast so every registered screen dismisses at
 * once. Display metrics read at attach time feed dip2pixel and sp2pixel, and onClick drops
 * repeated taps on the same view id before calling onNoDoubleClick. quickLogin sends the
 * auto-login request, stores the parsed reply in UserInfo and posts a what code to mHandler. The
 * handler turns each code, or each heartbeat status posted to it, into the next screen, a login
 * listener call or a toast.
 */
package com.netease.npsdk.sh.customview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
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
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.protocol.NeLoginPromptFragment;
import com.netease.npsdk.sh.protocol.NeRealNameAuthFragment;
import com.netease.npsdk.sh.protocol.NeRealNameAuthNoCompleteFragment;
import com.netease.npsdk.sh.protocol.ProtocolManager;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.chunk.LoginRespChunk;
import com.netease.npsdk.usercenter.chunk.LoginRespChunkParser;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.GuestAccountUtils;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.lang.reflect.Field;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses get sizing helpers, tap filtering and the shared login handler from here; clicks
 * reach them only through onNoDoubleClick.
 */
public class BaseFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set only in onAttachToContext, so dip2pixel and sp2pixel throw NullPointerException if
     * called before the fragment is attached.
     */
    private DisplayMetrics metrics;
    public int screenWidth;
    public int screenHeight;
    public float scale_pixel;
    private final int MIN_CLICK_DELAY_TIME = 500;
    private long lastClickTime = 0;
    /**
     * Maps a view id, written as a decimal string, to the elapsedRealtime of its last tap;
     * isFastDoubleClick clears it once it holds more than 256 entries.
     */
    private Map<String,Long> records;
    /**
     * Built in the constructor with the no-argument Handler, so it runs on the looper of the
     * thread that created the fragment; quickLogin and the heartbeat callbacks post to it, and
     * onDestroy drops anything still queued.
     */
    public Handler mHandler;
    /**
     * Lets a dialog be shown after the activity has saved its state, where show() would fail on a
     * plain commit. The two private DialogFragment flags are set as show() sets them, so later
     * dismiss calls treat the dialog as shown. If reflection fails, the trace is printed and the
     * transaction still runs.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        try {
            Field mDismissed = DialogFragment.class.getDeclaredField("mDismissed");
            mDismissed.setAccessible(true);
            mDismissed.set(this, false);
            Field mShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            mShownByMe.setAccessible(true);
            mShownByMe.set(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // commitAllowingStateLoss accepts the add even after onSaveInstanceState; the add can then
        // be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registered on every view creation; the action joins a fixed prefix with the middle app
        // id, so only close() calls for the same app id match. With no activity nothing is
        // registered, and onDestroyView makes the same check before unregistering.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ExitFragment_"+ IUtils.getMiddleAppid());
        if(getActivity() != null){
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        }
        // An empty BitmapDrawable draws nothing, so the dialog window shows no default frame or
        // background behind the subclass layout.
        getDialog().getWindow().setBackgroundDrawable(new BitmapDrawable());
        // Must run before the dialog gets its content, which DialogFragment does only after
        // onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // With both flags false, neither the back key nor a touch outside closes the screen; only
        // dismiss calls or the close broadcast do.
        getDialog().setCancelable(false);
        // Keeps this instance across activity re-creation, which is why onDestroyView clears the
        // dismiss message and re-handles the receiver.
        setRetainInstance(true);
        // Fragment's default returns null, so this base adds no view of its own.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * On API 23 and later the framework calls both onAttach overloads. The SDK check below makes
     * onAttachToContext run exactly once on every version.
     */
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A Context that is not an Activity gets no metrics, leaving the sizing helpers unusable.
        if (context instanceof Activity) {
            this.onAttachToContext((Activity) context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.onAttachToContext(activity);
        }
    }
    /**
     * Reads the default display into the metrics object so screenWidth, screenHeight and
     * scale_pixel hold the window's pixel size and density.
     */
    protected void onAttachToContext(Activity activity) {
        metrics = activity.getResources().getDisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // ADJUST_PAN shifts the activity window to keep a focused field visible above the
        // keyboard, without resizing the layout.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        // density is dpi divided by 160, e.g. 3.0 on a 480-dpi screen.
        scale_pixel = metrics.density;
    }
    /**
     * Each instance registers this receiver for the same action, so one broadcast dismisses every
     * open screen of this class registered for that app id. dismissAllowingStateLoss lets the
     * broadcast close a dialog even after state is saved.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("ExitFragment_"+ IUtils.getMiddleAppid())){
                dismissAllowingStateLoss();
            }
        }
    };
    @Override
    public void onDestroy() {
        // Clearing by a null token removes every queued message and callback, so a late login or
        // heartbeat result does not open screens for a destroyed fragment.
        if(mHandler!=null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    /**
     * Reaches this screen and every other registered one through the receiver; when detached from
     * an activity nothing is sent and nothing closes.
     */
    public void close() {
        Intent intent = new Intent();
        intent.setAction("ExitFragment_"+ IUtils.getMiddleAppid());
        if(getActivity() != null){
            getActivity().sendBroadcast(intent);
        }
    }

    @Override
    public void onDestroyView() {
        // A kept screen's old dialog is dismissed here; its dismiss must not close the screen once
        // it shows again on the new activity.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
        // The receiver is registered on the activity of each new view (onCreateView), so it is
        // unregistered there too, also when a retained instance moves to a new activity.
        if(broadcastReceiver!=null && getActivity() != null) {
            LogHelper.log("destroy+++++++++");
            getActivity().unregisterReceiver(broadcastReceiver);
        }
        // Reset the child fragment manager through reflection
        try {
            // Sets Fragment's private child manager field to null, dropping the child manager tied
            // to the old view. A missing field or denied access is rethrown unchecked, which ends
            // teardown with an exception.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Math.round gives the nearest pixel: 16dp at density 2.75 is 44 px.
     */
    public int dip2pixel(float dipValue) {
        final float scale = this.metrics.density;
        return Math.round(dipValue * scale);
    }

    /**
     * Adds 0.5 and truncates: 15sp at scaledDensity 2.75 is 41.25 + 0.5 = 41.75, giving 41 px.
     */
    public int sp2pixel(float sp) {
        final float scale = this.metrics.scaledDensity;
        return (int) (sp * scale + 0.5f);
    }
    @Override
    public void onClick(View v) {
        // A second tap on the same id within 600 ms is swallowed; every other tap reaches
        // onNoDoubleClick.
        if (!isFastDoubleClick(v.getId())) {
            onNoDoubleClick(v);
        }
    }
    /**
     * The current time is stored even when a tap is rejected, so taps kept under 600 ms apart stay
     * rejected. With taps at 1000, 1400 and 2100 ms, the second gives 400 and is dropped, and the
     * third gives 700 and passes. A zero gap counts as a new tap, because the test needs a
     * duration above 0.
     */
    public boolean isFastDoubleClick(int vid) {
        long thisClickTime;
        long lastClickTime;

        // Bounds the map's size; after a clear, the next tap on each id counts as a first tap.
        if(records.size() > 256){
            records.clear();
        }
        // Views with the same id, including all views without an id (-1), share one entry and so
        // filter each other's taps.
        String key = "" + vid;
        lastClickTime = records.get(key) == null ? 0 : records.get(key);
        thisClickTime = SystemClock.elapsedRealtime();
        records.put(key , thisClickTime);
        long timeDuration = thisClickTime - lastClickTime;

        return timeDuration > 0 && timeDuration < 600;
    }
    /**
     * No-op hook that subclasses override to handle filtered clicks.
     */
    public void onNoDoubleClick(View view){}
    /**
     * The Handler made here needs a Looper on the constructing thread, or its constructor throws;
     * all login and heartbeat results go through its switch.
     */
    public BaseFragment() {
        records = new HashMap(4);
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages arriving after the fragment is detached are ignored, since every branch
                // needs the activity.
                if (getActivity() == null) {
                    return;
                }
                // One transaction is started per message; only the branches that add a screen
                // commit it.
                FragmentTransaction Transaction = getActivity().getFragmentManager().beginTransaction();
                switch (msg.what) {
                    case LOGIN_SUCCESS:
                        if (getActivity() != null) {
                            // The next screen or the game takes over: the login screens close, as
                            // in NeQuickLoginFragment. A verified minor's login first waits here
                            // for the play-time status; the screen that ends it closes them.
                            if (LoginInfo.isRealNameAuth != 2 || UserInfo.getAdult() != 0 || UserInfo.getVerified() == 0) {
                                close();
                            }
                            // A true result stops the flow here; nothing further runs for this
                            // message.
                            if (ProtocolManager.showUserAgreement(getActivity()))
                                return;
                            // Real-name mode 2 with a minor's account branches off. An unverified
                            // user gets the real-name screen with pay set to false. A verified
                            // user gets a heartbeat query whose status comes back through this
                            // handler as the what code.
                            if (LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {
                                if (UserInfo.getVerified() == 0) {
                                    NeRealNameAuthFragment neRealNameAuthFragment = new NeRealNameAuthFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("pay",false);
                                    neRealNameAuthFragment.setArguments(bundle);
                                    Transaction.add(neRealNameAuthFragment, "NeRealNameAuthFragment");
                                    Transaction.commitAllowingStateLoss();
                                    return;
                                } else {
                                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                                        @Override
                                        public void onResult(HeartBean heartBean) {
                                            Message msg = mHandler.obtainMessage();
                                            int status = heartBean.getStatus();
                                            // Statuses this handler does not act on become
                                            // LOGIN_FAIL, so the user sees the failure toast
                                            // rather than nothing.
                                            if(HeartbeatUtils.isNoHandleHeartStatus(status)) {
                                                status = LOGIN_FAIL;
                                            }
                                            msg.what = status;
                                            mHandler.sendMessage(msg);
                                        }
                                    });
                                    return;
                                }
                            }

                            NPUserInfo userInfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());

                            // A false stored for the user id forces the announcement once; it is
                            // reset to true before the screen opens, so the next login skips this
                            // branch.
                            SharedPreferences sp_Announcement = getActivity().getSharedPreferences("Announcement", Context.MODE_PRIVATE);
                            boolean isShowAnnouncement = sp_Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);
                            if (isShowAnnouncement == false) {
                                sp_Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();
                                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                return;
                            } else {

                                // Shows the announcement when the server's version differs from
                                // the one stored for the user, unless the server sends -1. A user
                                // with nothing stored reads -1, so server version 5 shows it.
                                SharedPreferences sp_AnnouncementVersion = getActivity().getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
                                long announcementVersion = sp_AnnouncementVersion.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                if (LoginInfo.mAnnouncementVersion != announcementVersion && LoginInfo.mAnnouncementVersion != -1) {
                                    NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                    announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                    return;
                                } else {
                                    // The announcement type picks the rule. Type 1 shows it at
                                    // most once per day, type 2 every time, and type 3 until the
                                    // user's closeAnnount flag is true. Any other type goes
                                    // straight to the visitor prompt check and success.
                                    switch (LoginInfo.mAnnouncementType) {
                                        case 1:
                                            SharedPreferences sp_AnnouncementTime = getActivity().getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                                            long announcementTime = sp_AnnouncementTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                                            // The current time is stored when the announcement
                                            // shows, so later checks the same day read a recent
                                            // time and skip it.
                                            if (ToolUtils.isYeasterDay(announcementTime,System.currentTimeMillis())) {
                                                sp_AnnouncementTime.edit().putLong(String.valueOf(UserInfo.getUserId()), System.currentTimeMillis()).apply();
                                                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                                announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                                return;
                                            } else {
                                                SharedPreferences sp_LoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                long LoginPromptTime = sp_LoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                // A visitor with no stored prompt time (-1), or
                                                // whose time passes isLoginPrompt, sees the login
                                                // prompt first and success is not reported yet. The
                                                // same block appears in types 1 and 3 and in the
                                                // default case, so a change must be made in all
                                                // three.
                                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))) {
                                                    NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                    loginPromptFragment.show(getFragmentManager(), "NeAnnouncementFragment");
                                                    return;
                                                }
                                                // The login flag is set before the game's listener
                                                // receives the user id, name, session and extend
                                                // value.
                                                IUtils.setLoginFlag(true);
                                                NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                                NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                ToastUtils.getInstance(getActivity()).show();
                                            }
                                            break;
                                        case 2:
                                            // Type 2 keeps no stored state, so the announcement
                                            // opens on every login.
                                            NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                                            announcementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                            break;
                                        case 3:
                                            // Defaults to false when nothing is stored, so the
                                            // announcement keeps showing until the flag is saved
                                            // as true.
                                            SharedPreferences sp_CloseAnnount = getActivity().getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                                            boolean closeAnnount = sp_CloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);
                                            if (closeAnnount == false) {
                                                NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                                                neAnnouncementFragment.show(getActivity().getFragmentManager(), "NeAnnouncementFragment");
                                                return;
                                            } else {
                                                SharedPreferences sp_LoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                                long LoginPromptTime = sp_LoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))) {
                                                    NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                    loginPromptFragment.show(getFragmentManager(), "NeAnnouncementFragment");
                                                    return;
                                                }
                                                IUtils.setLoginFlag(true);
                                                NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                                NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                                ToastUtils.getInstance(getActivity()).show();
                                            }
                                            break;
                                        default:
                                            SharedPreferences sp_LoginPrompt = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                                            long LoginPromptTime = sp_LoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1);
                                            if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1 || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))) {
                                                NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                                loginPromptFragment.show(getFragmentManager(), "NeAnnouncementFragment");
                                                return;
                                            }
                                            IUtils.setLoginFlag(true);
                                            NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
                                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                            ToastUtils.getInstance(getActivity()).show();
                                            break;
                                    }
                                    break;
                                }
                            }
                        }
                        break;

                    // The posted text, or the default login-fail text when absent or empty, goes
                    // to the game's loginFail. A visitor login is then started with the stored
                    // guest password as the session.
                    case LOGIN_ERROR:
                    case QUICK_REG_ERROR:
                        String errorMsg = (String) msg.obj;
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = ResourceUtils.getString(getActivity(), "toastmsg_login_fail");
                        }
                        NPUserCenter.instance().getLoginListener().loginFail(errorMsg);
                        String session = AccountUtil.getGuestPwd(getActivity());
                        BoltrendLoginUtils.getInstance().onLogin(getActivity(), "", session, LoginConst.LOGIN_TYPE_VISITOR);
                        break;
                    case NETWORK_ERROR:
                        // Shows the fixed network text; the message's obj is not read.
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_network_error"), Toast.LENGTH_LONG).show();
                        break;
                    case LOGIN_FAIL:
                        // Reached from heartbeat statuses mapped to LOGIN_FAIL; shows a short
                        // toast and reports nothing to the login listener.
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                        break;
                    // These three heartbeat results all continue the login through
                    // onHeartCodeSuccess without any limit screen.
                    case HeartbeatConfig.HEART_REQ_ERROR:
                    case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                    case HeartbeatConfig.HEART_CODE_ADULT:
                        InCaisCommon.onHeartCodeSuccess(getActivity());
                        break;
                    case HeartbeatConfig.HEART_CODE_SUCCESS:
                        // HEART_CODE_SUCCESS opens the play-time limit screen rather than
                        // finishing the login directly.
                        NeUserCaisLimitFragment neUserCaisLimit = new NeUserCaisLimitFragment();
                        Transaction.add(neUserCaisLimit, "NeUserCaisLimitFragment");
                        Transaction.commitAllowingStateLoss();
                        break;
                    case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                        // Login is outside the permitted time window, so the time-period screen is
                        // added instead.
                        NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                        Transaction.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                        Transaction.commitAllowingStateLoss();
                        break;
                    case HeartbeatConfig.HEART_CODE_IN_CAIS:
                        // Only a verified minor gets the in-limit screen; anyone else is sent to
                        // the screen for unfinished real-name checks.
                        if(UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0) {
                            NeUserInCais neUserInCais = new NeUserInCais();
                            Transaction.add(neUserInCais, "NeUserInCais");
                            Transaction.commitAllowingStateLoss();
                        }else{
                            NeRealNameAuthNoCompleteFragment neRealNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                            Transaction.add(neRealNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                            Transaction.commitAllowingStateLoss();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }
    /**
     * The what codes share one space with heartbeat statuses, which arrive as msg.what (-3, 200,
     * 140007 to 140010), so any new constant must avoid all of these values.
     */
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_ERROR = 2;
    private static final int NETWORK_ERROR = 3;
    /**
     * No handler case uses 4, so a QUICK_REG_SUCCESS message falls to default and does nothing.
     */
    private static final int QUICK_REG_SUCCESS = 4;
    private static final int QUICK_REG_ERROR = 5;
    private static final int LOGIN_FAIL = 6;
    /**
     * Picks a guest credential in order. A pending CCF visitor flag is consumed once, reported as
     * a login failure and closes the screens. Next come the stored guest account and password,
     * then the saved "userId,session" token. With none of these, a fresh visitor login with empty
     * credentials is started.
     */
    public void onQuickLogin() {
        if (NPConst.IS_CCF_VISITOR) {
            NPConst.IS_CCF_VISITOR = false;
            NPSDKHelper.loginListener.loginFail("ccf_visitor");
            close();
            return;
        }
        String name = AccountUtil.getGuestAccount(getActivity());
        String password = AccountUtil.getGuestPwd(getActivity());
        // Both values must be non-empty, and the name must be a decimal number or parseLong throws
        // NumberFormatException, which is not caught here.
        if (!name.equals("") && !password.equals("")) {
            quickLogin(Long.parseLong(name), password);
        } else {
            //读取本地的游客信息，用此进行自动登陆
            String account = GuestAccountUtils.readGuestToken(getActivity());
            if (TextUtils.isEmpty(account)) {
                BoltrendLoginUtils.getInstance().onLogin(getActivity(), "", "", LoginConst.LOGIN_TYPE_VISITOR);
            } else {
               // The token format is "userId,session", as quickLogin saves it. It needs a non-empty part
               // after the comma, or index 1 is out of range.
               String userid = account.split(",")[0];
               String session = account.split(",")[1];
                if (TextUtils.isEmpty(userid) || TextUtils.isEmpty(userid)) {
                    BoltrendLoginUtils.getInstance().onLogin(getActivity(), "", "", LoginConst.LOGIN_TYPE_VISITOR);
                } else {
                    // For token "123,abc" this calls quickLogin(123, "abc").
                    quickLogin(Long.parseLong(userid), session);
                }
            }

        }
    }

    /**
     * The request body is the user id as an unsigned 64-bit value followed by the session in
     * UTF-8. ComReq sends it as AUTO_LOGIN_REQ and expects LOGIN_RESP. Results are posted to
     * mHandler rather than handled in the callback, so screen changes run on the handler's thread.
     */
    public void quickLogin(long id, String session) {
        IPW w = new IPW();
        w.writeU64(id);
        // The session's length goes first as ULEB128: a length of 200 is written as the two bytes
        // 0xC8 0x01.
        w .writeUTF8WithULEB128Length(session);
        ComReq cq = new ComReq();
        cq.request(getActivity(), 1, true, w, NPSdkProtocol.AUTO_LOGIN_REQ, NPSdkProtocol.LOGIN_RESP, new IHttpListener() {

            @Override
            public void response(boolean result, IPR r, String notes) {
                // Default error text, replaced by the server's msg once a login chunk is parsed.
                String errMsg = ResourceUtils.getString(getActivity(), "toastmsg_login_fail");

                if (result) {
                    ProtocolParser parser = new ProtocolParser();
                    LoginRespChunkParser loginRespChunkParser = new LoginRespChunkParser();
                    parser.addChunkParser(NPSdkProtocol.LOGIN_RESP, loginRespChunkParser);
                    try {
                        // A parse error is a failed login, with the default text. (ComReq reports
                        // a reply without the chunk as "noresponse".)
                        ProtocolData protocolData = parser.parse(r.byteArray());
                        LoginRespChunk loginRespChunk = (LoginRespChunk) protocolData.get(NPSdkProtocol.LOGIN_RESP);
                        if (loginRespChunk != null) {
                            errMsg = loginRespChunk.msg;
                            LogHelper.log("quickLogin #result=" + loginRespChunk.result + ", #msg=" + errMsg);
                            LogHelper.log("quickLogin #userId=" + loginRespChunk.userId + ", #verified=" + loginRespChunk.verified);
                            // Result 0 is success: each reply field is copied into the static
                            // UserInfo, which the handler's LOGIN_SUCCESS branch then reads.
                            if (loginRespChunk.result == 0) {
                                NPConst.SHOW_CAIS = false;
                                UserInfo.setLoginType(LoginConst.LOGIN_TYPE_VISITOR);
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
                                // Updates the saved account history and records the current
                                // account before the guest credentials are saved.
                                AccountUtil.updateHistoryAccount(getActivity(), NPUserCenter.instance().accountList);
                                AccountUtil.recordAccount(getActivity(), true);
                                // This is always true here, since type 5 is set above.
                                if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR) {
                                    AccountUtil.recordGuestAccount(getActivity(), String.valueOf(UserInfo.getUserId()), UserInfo.getSessionId());
                                    // Saved as "userId,session", the exact format onQuickLogin
                                    // splits on the next start.
                                    GuestAccountUtils.saveGuestToken(getActivity(), String.valueOf(UserInfo.getUserId()) + "," + UserInfo.getSessionId());
                                }
                                // The heartbeat result is not read; LOGIN_SUCCESS is posted once
                                // authTicket calls back, whatever its outcome.
                                HeartbeatUtils.authTicket(new HeartbeatUtils.HeartbeatCallBack() {
                                    @Override
                                    public void onResult(HeartBean heartBean) {
                                        sendMessage(LOGIN_SUCCESS, ResourceUtils.getString(getActivity(), "toastmsg_user_logined"));
                                    }
                                });
                            } else {
                                // A non-zero result carries the server's own msg as the failure
                                // text.
                                sendMessage(LOGIN_ERROR, errMsg);
                            }
                        }
                    } catch (ProtocolException e) {
                        e.printStackTrace();
                        sendMessage(LOGIN_ERROR, errMsg);
                    }
                } else {
                    // A network error posts NETWORK_ERROR, which shows a fixed toast. Any other
                    // failure is a failed login (LOGIN_ERROR) with the default text.
                    if (notes != null && notes.equals("networkerror")) {
                        sendMessage(NETWORK_ERROR, ResourceUtils.getString(getActivity(), "toastmsg_network_error"));
                    } else {
                        sendMessage(LOGIN_ERROR, errMsg);
                    }
                }
            }
        });
    }

    /**
     * Each call builds a new Message whose obj holds the text; only the LOGIN_ERROR and
     * QUICK_REG_ERROR cases read it.
     */
    private void sendMessage(int what, String err) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = err;
        mHandler.sendMessage(msg);
    }

}
