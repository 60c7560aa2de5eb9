/*
 * A single shared user center that drives login, account binding, logout and switching, and the
 * floating view for the hosting app. `init` must run first: it stores the context, loads saved
 * accounts and the login config, binds `FloatViewService` once the config loads, and sets the init
 * flag. `login` then registers a broadcast receiver and either restores a saved session behind an
 * auto-login dialog or adds a login fragment chosen by the configured UI type. The receiver turns
 * account-change, bind, anti-addiction and heartbeat broadcasts into listener callbacks, fragments
 * or pop-ups. Logout, switching and `onDestroy` unregister the receiver so the next `login` can
 * register it again.
 */
package com.netease.npsdk.usercenter;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.npsdk.base.DeviceInfo;
import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.sh.floatview.FloatViewService;
import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.heartbeat.NeUserCaisTimePeriod;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.PopUpWindowUtils;
import com.netease.npsdk.sh.login.NeBoltrendLoginFragment;
import com.netease.npsdk.sh.login.NeLoginFragment;
import com.netease.npsdk.sh.login.NeThridLoginFragment;
import com.netease.npsdk.sh.login.NeWebViewActivity;
import com.netease.npsdk.sh.login.OneKeyManager;
import com.netease.npsdk.sh.login.OnekeyLoginFragment;
import com.netease.npsdk.sh.login.SecondLoginFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginType;
import com.netease.npsdk.sh.login.bean.LoginUIiType;
import com.netease.npsdk.sh.login.bean.User;
import com.netease.npsdk.sh.login.callback.NeInitCallBack;
import com.netease.npsdk.sh.profile.NeProfileActivity;
import com.netease.npsdk.sh.profile.NeProfilePortActivity;
import com.netease.npsdk.sh.protocol.NeRealNameAuthNoCompleteFragment;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.sh.tool.HttpCallback;
import com.netease.npsdk.sh.tool.HttpUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.bean.BoltrendResult;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.usercenter.protocol.AntiAddictionQuery;
import com.netease.npsdk.usercenter.protocol.LogoutProtocol;
import com.netease.npsdk.usercenter.protocol.RealNameRegProtocol;
import com.netease.npsdk.usercenter.protocol.SummitRoleInfoProtocol;
import com.netease.npsdk.usercenter.protocol.SwitchAccountProtocol;
import com.netease.npsdk.usercenter.widget.AutoLoginDialog;
import com.netease.npsdk.usercenter.widget.LoadingDialog;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements `UserManager` on one process-wide object; callers reach it through `instance()`, and
 * the private constructor blocks other instances.
 */
public class NPUserCenter implements UserManager {
    /**
     * Marked volatile so the double-checked locking in `instance()` never publishes a half-built
     * object to another thread.
     */
    private static volatile NPUserCenter instance;
    /**
     * Set only by `login` after the init check passes and returned by `getLoginListener`; the
     * receiver and `switchAccountAfterBind` use it to report a switch-account logout.
     */
    private NPLoginListener yjLoginListener;
    /**
     * One-shot listener set by `bindAccount`; `invokeBindListener` clears it after reporting, so
     * each bind request gets at most one answer.
     */
    private NPBindAccountListener bindAccountListener;
    /**
     * Set by `init` and used to register the receiver and bind the service. `login` and the
     * receiver cast it to `Activity`, so `init` must be given an `Activity` for those paths to
     * work.
     */
    private Context mActivityContext;
    /**
     * Filled in by `mServiceConnection` once the bound service connects and reset to null on
     * disconnect; every float call checks it for null first.
     */
    private FloatViewService mFloatViewService;
    /**
     * Static so the static `hideAutoLogin` can reach the dialog that `login` shows.
     */
    private static AutoLoginDialog autoLoginDig = null;
    private LoadingDialog mLoadingDialog;

    /**
     * Holds saved accounts, and its size is logged around `AccountUtil.loadHistoryAccount` in
     * `init`. `login` shows the second-login screen when it is non-empty and the first-time login
     * UI when it is empty.
     */
    public LinkedList<User> accountList = new LinkedList<>();

    private NPUserCenter() {

    }

    /**
     * Reports success or failure to the pending bind listener and then drops it. A later call
     * without a new `bindAccount` does nothing.
     */
    public void invokeBindListener(boolean status, String msg) {
        if (bindAccountListener != null) {
            if (status) {
                bindAccountListener.onSuccess(msg);
                bindAccountListener = null;
            } else {
                bindAccountListener.onFailure(msg);
                bindAccountListener = null;
            }
        }
    }

    /**
     * Runs when the bind broadcast arrives. It resets the heartbeat, reports a switch-account
     * logout to the game, then sends a "FinishProfile" broadcast through the stored context so any
     * receiver for that action can close the profile screens.
     */
    private void switchAccountAfterBind() {
        HeartbeatManager.getInstance().reset();
        instance().getLoginListener().logoutSuccess(BoltrendResult.SWITCH_ACCOUNT_CODE, BoltrendResult.SWITCH_ACCOUNT_MSG);
        Intent intent_close = new Intent();
        intent_close.setAction("FinishProfile");
        mActivityContext.sendBroadcast(intent_close);
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from each creating one.
     */
    public static NPUserCenter instance() {
        if (instance == null) {
            synchronized (NPUserCenter.class) {
                if (instance == null)
                    instance = new NPUserCenter();
            }
        }
        return instance;
    }

    /**
     * Orientation comes from the context stored at `init`, not from whichever activity is
     * currently in front.
     */
    public boolean isLandScreen() {
        return ToolUtils.isLandScreen(mActivityContext);
    }

    /**
     * 显示用户信息
     *
     * @param activity
     */
    public void viewUserInfo(Context activity) {
        // Chooses the landscape or portrait profile screen from the stored context's orientation.
        // `FLAG_ACTIVITY_NEW_TASK` is needed because the start goes through the application
        // context rather than an activity.
        Intent intent = new Intent(activity, ToolUtils.isLandScreen(mActivityContext) ? NeProfileActivity.class : NeProfilePortActivity.class);
        intent.putExtra("user_name", UserInfo.getUserName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.getApplicationContext().startActivity(intent);
    }

    @Override
    public void init(Context activity) {
        // Works on the singleton rather than `this`, so the fields are set on the shared object
        // even when `init` is reached through another reference.
        NPUserCenter userManager = NPUserCenter.instance();
        userManager.mActivityContext = activity;
        LogHelper.log("Check before load #size:" + userManager.accountList.size());
        AccountUtil.loadHistoryAccount(activity);
        for (int i = 0; i < userManager.accountList.size(); i++) {
            LogHelper.log("Check after load #account:" + userManager.accountList.get(i).getAccount());
        }
        // The float service is bound only after the login config loads successfully. `isConnected`
        // keeps the result of `bindService` so `onDestroy` unbinds only when binding worked.
        // Exceptions from binding are swallowed, and a failed config load binds nothing.
        LoginInfo.initLoginConfig(activity, new NeInitCallBack() {
            @Override
            public void onInitSuccess() {
                try {
                    Intent intent = new Intent(activity, FloatViewService.class);
                    isConnected = activity.bindService(intent, mServiceConnection,
                            Context.BIND_AUTO_CREATE);

                } catch (Exception e) {

                }
            }

            @Override
            public void onInitFail(String msg) {

            }
        });
        // The init flag is set last, after device and utility setup; `login` checks this flag
        // before storing the listener or showing any UI.
        DeviceInfo.init(activity);
        IUtils.init(activity);
        IUtils.setInitFlag(true);
    }

    /**
     * Stops `login` from registering the same receiver twice. Logout, switching and `onDestroy`
     * clear it after unregistering.
     */
    private boolean receiverRegistered = false;

    /**
     * 显示登陆界面
     *
     * @param activity
     * @param loginListener
     */
    @Override
    public void login(Activity activity, NPLoginListener loginListener) {
        LogHelper.log("Login: receiverRegistered = " + receiverRegistered);
        // Before init there is no context to register on; the init check below tells the user.
        if (!receiverRegistered && mActivityContext != null) {
            // Every action ends with the middle app id, so only broadcasts built with the same id
            // and exact action text (some have an underscore, some don't) reach the receiver.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ChangeUser_" + IUtils.getMiddleAppid());
            intentFilter.addAction("ResetPwd_" + IUtils.getMiddleAppid());
            intentFilter.addAction("BindAccount_" + IUtils.getMiddleAppid());
            intentFilter.addAction("InCais" + IUtils.getMiddleAppid());
            intentFilter.addAction("OutTime" + IUtils.getMiddleAppid());
            intentFilter.addAction("InCais_no_auth" + IUtils.getMiddleAppid());
            intentFilter.addAction("HEART_CODE_SUCCESS" + IUtils.getMiddleAppid());
            intentFilter.addAction("HEART_CODE_FAIL" + IUtils.getMiddleAppid());

            // From API 33 the flagged overload is used, and `RECEIVER_NOT_EXPORTED` keeps
            // broadcasts from other apps out of this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActivityContext.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mActivityContext.registerReceiver(broadcastReceiver, intentFilter);
            }
            receiverRegistered = true;
        }

        // Before `init` the user sees a toast and the listener is not stored, so no login callback
        // can fire for this call.
        if (!IUtils.getInitFlag()) {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_init_fail"), Toast.LENGTH_LONG).show();
        } else {
            yjLoginListener = loginListener;
            // Auto-login needs both the saved auto flag and a non-empty saved token; if either is
            // missing, the manual login UI is shown.
            boolean AutoFlag = AccountUtil.getLoginFlag(activity);
            String loginToken = AccountUtil.getLoginToken(activity);
            AccountUtil.getLoginType(activity);
            AccountUtil.getAccount(activity);

            boolean hasToken = (loginToken != null && !loginToken.equals(""));
            if (AutoFlag && hasToken) {
                // Copies the saved session into `UserInfo` before the dialog shows. The saved uid
                // must parse as a long, or `Long.parseLong` throws `NumberFormatException` here.
                UserInfo.setLoginType(AccountUtil.getLoginType(activity));
                UserInfo.setUserId(Long.parseLong(AccountUtil.getLoginUid(activity)));
                UserInfo.setUserName(AccountUtil.getAccount(activity));
                UserInfo.setSessionId(AccountUtil.getLoginToken(activity));
                UserInfo.setAccount(AccountUtil.getAccount(activity));

                // Kept in the static field so `hideAutoLogin` can dismiss it later.
                autoLoginDig = new AutoLoginDialog(activity);
                autoLoginDig.show();
            } else {
                FragmentManager fm = ((Activity) mActivityContext).getFragmentManager();
                // With no saved accounts, the first-time UI is picked by `LoginInfo.mType`;
                // otherwise the second-login screen lists the saved accounts. A type that matches
                // no case shows nothing.
                if (NPUserCenter.instance().accountList.size() == 0) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    switch (LoginInfo.mType) {
                        case LoginUIiType.LOGIN_TYPE_PHONE:
                            NeLoginFragment mNeLoginFragment = new NeLoginFragment();
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("islogin", false);
                            bundle.putBoolean("isshow", false);
                            bundle.putBoolean("issecond", false);
                            bundle.putBoolean("noShowNumber", true);
                            mNeLoginFragment.setArguments(bundle);
                            // Added without a container view, and committed with state loss
                            // allowed so the commit does not throw if the activity has already
                            // saved its state.
                            transaction.add(mNeLoginFragment, "NeLoginFragment");
                            transaction.commitAllowingStateLoss();
                            break;
                        // This case and the next one build the same third-party fragment with the
                        // same arguments and the same "NeBoltrendLoginFragment" tag.
                        case LoginUIiType.LOGIN_TYPE_ONE_THRID:
                            NeThridLoginFragment mNeThridLoginFragment = new NeThridLoginFragment();
                            Bundle bundle_thrid = new Bundle();
                            bundle_thrid.putBoolean("isshow", false);
                            bundle_thrid.putBoolean("issecond", false);
                            mNeThridLoginFragment.setArguments(bundle_thrid);
                            transaction.add(mNeThridLoginFragment, "NeBoltrendLoginFragment");
                            transaction.commitAllowingStateLoss();
                            break;
                        case LoginUIiType.LOGIN_TYPE_SECOND_THRID:
                            NeThridLoginFragment mThridLoginFragment = new NeThridLoginFragment();
                            Bundle bundle_se = new Bundle();
                            bundle_se.putBoolean("isshow", false);
                            bundle_se.putBoolean("issecond", false);
                            mThridLoginFragment.setArguments(bundle_se);
                            transaction.add(mThridLoginFragment, "NeBoltrendLoginFragment");
                            transaction.commitAllowingStateLoss();
                            break;
                        case LoginUIiType.LOGIN_TYPE_ACCOUNT_PASS:
                            NeBoltrendLoginFragment mNeBoltrendLoginFragment = new NeBoltrendLoginFragment();
                            Bundle bundle_boltrend = new Bundle();
                            bundle_boltrend.putBoolean("isshow", false);
                            bundle_boltrend.putBoolean("issecond", false);
                            bundle_boltrend.putBoolean("noShowNumber", true);
                            mNeBoltrendLoginFragment.setArguments(bundle_boltrend);
                            transaction.add(mNeBoltrendLoginFragment, "NeBoltrendLoginFragment");
                            transaction.commitAllowingStateLoss();
                            break;
                        // One-key login falls back to verification-code login when the one-key
                        // manager has not initialized. While a prefetch is already running, this
                        // branch shows nothing. Otherwise a loading dialog covers the number
                        // prefetch, then either the one-key screen opens or, on error, the code
                        // login opens.
                        case LoginUIiType.LOGIN_TYPE_ONEKEY:
                            if (!OneKeyManager.getInstance().isInitSuccess()) {
                                verifyCodeLogin(fm, null);
                            } else if (!OneKeyManager.getInstance().isPrefetching()) {
                                final LoadingDialog loadingDialog = new LoadingDialog((Activity) mActivityContext);
                                loadingDialog.show();
                                OneKeyManager.getInstance().getPreMobileNumber(new OneKeyManager.CustomPreMobileListener() {
                                    @Override
                                    public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                                        loadingDialog.dismiss();
                                        onekeyLogin(fm);
                                    }

                                    @Override
                                    public void onGetMobileNumberError(String YDToken, String msg) {
                                        LogHelper.e("onekey [onGetMobileNumberError] callback error msg is:" + msg);
                                        loadingDialog.dismiss();
                                        verifyCodeLogin(fm, null);
                                    }
                                });

                            }
                            break;

                    }


                } else {
                    secondLogin(fm);

                }
            }

        }

    }

    /**
     * Same decision as the one-key case in `login`, but it passes the given phone number to the
     * verification-code fallback.
     */
    private void onekeySecondLogin(FragmentManager fm, String phoneNum) {
        if (!OneKeyManager.getInstance().isInitSuccess()) {
            verifyCodeLogin(fm, phoneNum);
        } else if (!OneKeyManager.getInstance().isPrefetching()) {
            final LoadingDialog loadingDialog = new LoadingDialog((Activity) mActivityContext);
            loadingDialog.show();
            OneKeyManager.getInstance().getPreMobileNumber(new OneKeyManager.CustomPreMobileListener() {
                @Override
                public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                    loadingDialog.dismiss();
                    onekeyLogin(fm);
                }

                @Override
                public void onGetMobileNumberError(String YDToken, String msg) {
                    LogHelper.e("onekey [onGetMobileNumberError] callback error msg is:" + msg);
                    loadingDialog.dismiss();
                    verifyCodeLogin(fm, phoneNum);
                }
            });
        }
    }

    /**
     * `phoneNum` may be null, as it is when `login` falls back. The flag arguments are passed to
     * `newInstance` as they stand.
     */
    private void verifyCodeLogin(FragmentManager fm, String phoneNum) {
        NeLoginFragment mNeLoginFragment = NeLoginFragment.newInstance(false, false, false, true, phoneNum);
        mNeLoginFragment.showAllowingStateLoss(fm, "NeLoginFragment");
    }

    private void onekeyLogin(FragmentManager fm) {
        OnekeyLoginFragment mOnekeyLoginFragment = OnekeyLoginFragment.newInstance();
        mOnekeyLoginFragment.showAllowingStateLoss(fm, "OnekeyLoginFragment");
    }

    private void secondLogin(FragmentManager fm) {
        SecondLoginFragment mSecondLoginFragment = new SecondLoginFragment();
        mSecondLoginFragment.showAllowingStateLoss(fm, "SecondLoginFragment");
    }

    /**
     * Clears the static reference only when the dialog is actually showing; a dialog that is
     * already hidden stays referenced.
     */
    public static void hideAutoLogin() {
        if (autoLoginDig != null && autoLoginDig.isShowing()) {
            autoLoginDig.dismiss();
            autoLoginDig = null;
        }
    }

    /**
     * 绑定账号
     *
     * @param activity
     * @param listener
     */
    @Override
    public void bindAccount(Activity activity, NPBindAccountListener listener) {
        // The listener is stored before branching so every outcome, including the network
        // callbacks, reports through `invokeBindListener`.
        bindAccountListener = listener;
        LogHelper.log("bindAccount");
        // Visitors go straight to the bind page. WX, Facebook and Google users are first checked
        // for an existing sub account. Every other login type fails with "unable_to_bind".
        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR) {
            jumpBindAccount(activity, 0);
        } else if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_WX || UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_FACEBOOK || UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_GOOGLE) {
            HttpUtils.acAgentHttpGetAsync("/user/findSubAccount ", new HttpCallback() {
                @Override
                public void onNetworkSuccess(final String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        LogHelper.log("result" + result);
                        String data = jsonObject.optString("data");
                        int status = jsonObject.optInt("status");

                        // Only status 200 with empty data, or the literal text "null", means no
                        // sub account is linked and opens the bind page. Any other data reports
                        // "has_bind". A non-200 status, bad JSON or a network failure reports
                        // "bind_failure".
                        if (status == 200) {
                            if ("null".equalsIgnoreCase(data) || TextUtils.isEmpty(data)) {
                                jumpBindAccount(activity, 0);
                            } else {
                                invokeBindListener(false, "has_bind");
                            }
                        } else {
                            invokeBindListener(false, "bind_failure");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //JSON格式错误
                        invokeBindListener(false, "bind_failure");
                    }
                }

                @Override
                public void onNetworkFailure(String result) {
                    invokeBindListener(false, "bind_failure");
                }
            });
        } else {
            invokeBindListener(false, "unable_to_bind");
        }
    }

    /**
     * Opens the bind page in `NeWebViewActivity`. The template and bind extras are derived from
     * the region, the configured login types and the current login type.
     */
    private void jumpBindAccount(Activity activity, int isChangeBind) {
        Intent intent = new Intent(activity, NeWebViewActivity.class);
        NPConst.IS_EMAIL_LOGIN = false;
        intent.putExtra("url", NPConst.CP_BIND_URL);
        boolean isHave = false;
        // Region 0 looks for login type 3 and region 1 for type 1; a match sets template 1,
        // otherwise template 3. Example: region 1 with types [2, 1] finds 1 on the second pass and
        // gives template 1. Any other region leaves `isHave` false and gives template 3.
        switch (LoginInfo.mRegion) {
            case 0:
                for (LoginType type : LoginInfo.mListLoginTypes) {
                    LogHelper.log("type+++++++++" + type.getType());
                    LogHelper.log("type1+++++++++" + 3);
                    if (type.getType() == 3) {
                        isHave = true;
                        break;
                    }
                    isHave = false;
                }
                break;
            case 1:
                for (LoginType type : LoginInfo.mListLoginTypes) {
                    if (type.getType() == 1) {
                        isHave = true;
                        break;
                    } else {
                        isHave = false;
                    }
                }
                break;
        }
        if (isHave) {
            intent.putExtra("template", 1);
        } else {
            intent.putExtra("template", 3);
        }
        // Visitors get bind=1 and WX users bind=2. Facebook and Google users reach this method
        // with no "bind" extra at all.
        switch (UserInfo.getLoginType()) {
            case LoginConst.LOGIN_TYPE_VISITOR:
                intent.putExtra("bind", 1);
                break;
            case LoginConst.LOGIN_TYPE_WX:
                intent.putExtra("bind", 2);
                break;
        }
        intent.putExtra("isChangeBind", isChangeBind);
        // Marks the page as started from `bindAccount`.
        intent.putExtra("hasBindCallback", true);
        activity.startActivity(intent);
    }

    /**
     * 注销
     *
     * @param activity
     */
    @Override
    public void logout(Activity activity) {
        // Unregistering also clears receiverRegistered, so the next login registers the receiver again.
        if (!IUtils.getLoginFlag()) {
            // Without a logged-in user only a toast is shown, and the receiver stays registered.
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_SHORT).show();
        } else {
            // The protocol object is built for its side effects and the reference is not kept; a
            // null second argument is passed.
            new LogoutProtocol(activity, null);
            if (this.receiverRegistered) {
                receiverRegistered = false;
                if (this.broadcastReceiver != null) {
                    mActivityContext.unregisterReceiver(this.broadcastReceiver);
                }
            }
        }
    }

    /**
     * 打开用户中心
     *
     * @param activity
     */
    @Override
    public void enterUserPlatform(Activity activity) {
    }

    /**
     * 隐藏浮窗
     *
     * @param activity
     */
    @Override
    public void hideFloatView(Activity activity) {
        // Hides only after the service has connected and only when float mode is 0, the same value
        // `showFloatView` requires before showing.
        if (mFloatViewService != null) {
            if (LoginInfo.mFloatView == 0) {
                mFloatViewService.hideFloat();
            }
        }
    }

    @Override
    public void exit(Activity activity) {
    }


    /**
     * 隐藏浮窗
     *
     * @param activity
     */
    @Override
    public void onPause(Activity activity) {
        // Pausing the host activity hides the floating view; `onResume` shows it again.
        hideFloatView(activity);
    }

    @Override
    public void onResume(Activity activity) {
        LogHelper.log("NPUserCenter+++++++" + this.isLogined());
        LogHelper.log("isFloatOpen+++++++" + !this.isFloatOpen());
        // `isFloatOpen` always returns false, so in practice the float is shown whenever a user is
        // logged in.
        if (this.isLogined() && !NPUserCenter.instance().isFloatOpen()) {
            this.showFloatView(activity, 0);
        }
    }

    @Override
    public void onStop(Activity activity) {

    }


    /**
     * True only while the `bindService` call made in `init` is in effect; guards the unbind in
     * `onDestroy`.
     */
    private boolean isConnected = false;


    @Override
    public void onDestroy(Activity activity) {
        // Hides the float, marks the user as logged out, unbinds the service and unregisters the
        // receiver. Both flags are cleared, so a later `init` and `login` start fresh.
        hideFloatView(activity);
        IUtils.setLoginFlag(false);
        if (isConnected) {
            mActivityContext.unbindService(mServiceConnection);
            isConnected = false;
        }
        if (this.receiverRegistered) {
            receiverRegistered = false;
            if (this.broadcastReceiver != null) {
                mActivityContext.unregisterReceiver(this.broadcastReceiver);
            }
        }

    }

    /**
     * 实名认证
     *
     * @param activity
     * @param name
     * @param mobileNum
     * @param IDNum
     * @param callBack
     */
    @Override
    public void realNameRegister(Activity activity, String name, String mobileNum, String IDNum, NPRealNameRegListener callBack) {
        // Requires a logged-in user. A user already marked `REAL_NAME_SUCCESS` gets a toast
        // instead of a new registration request.
        if (!IUtils.getLoginFlag()) {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_SHORT).show();
        } else {
            if (UserInfo.getVerified() == UserInfo.REAL_NAME_SUCCESS) {
                Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_have_realname"), Toast.LENGTH_SHORT).show();
            } else {
                new RealNameRegProtocol(activity, name, IDNum, mobileNum, callBack);
            }
        }
    }

    /**
     * 防沉迷
     *
     * @param activity
     * @param callback
     */
    @Override
    public void antiAddictionQuery(final Activity activity, NPInfoListener callback) {
        // The query object is created for its side effects and reports through the callback it is
        // given.
        new AntiAddictionQuery(activity, callback);
    }

    /**
     * 显示悬浮球
     *
     * @param activity
     * @param type
     */
    @Override
    public void showFloatView(Activity activity, int type) {
        LogHelper.log("showFloatView++++++" + NPConst.IS_PERMISSION);
        LogHelper.log("showFloatView+ggg+++++" + checkPermission(activity));
        // Shows the float only when overlay permission is granted (or was cached as granted),
        // float mode is 0 and `IS_SHOW_FLOAT` is set. A permission found granted is cached in
        // `NPConst.IS_PERMISSION`, so later calls pass the first check without asking again.
        if ((checkPermission(activity) || NPConst.IS_PERMISSION) && LoginInfo.mFloatView == 0) {
            if (NPConst.IS_SHOW_FLOAT) {
                if (!NPConst.IS_PERMISSION) {
                    NPConst.IS_PERMISSION = checkPermission(activity);
                }
                LogHelper.log("showFloatView++++++1");
                if (mFloatViewService != null) {
                    LogHelper.log("showFloatView++++++2");
                    mFloatViewService.showFloat();
                }
            }
        }
    }


    /**
     * On API 23 and later, asks `Settings.canDrawOverlays` through reflection whether the app may
     * draw over other apps. Older versions always return true.
     */
    public boolean checkPermission(Activity activity) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ClassLoader classLoader = activity.getClassLoader();
            Class<?> clazz = null;
            Object value = null;
            try {
                clazz = classLoader.loadClass("android.provider.Settings");
                Method method = clazz.getDeclaredMethod("canDrawOverlays", Context.class);
                value = method.invoke(clazz, activity);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            result = (Boolean) value;

        }
        return result;
    }

    /**
     * 获取sdk登陆回调沟通函数
     *
     * @return NPLoginListener
     */
    public NPLoginListener getLoginListener() {
        // Null until `login` has passed the init check. Callers such as the receiver call into the
        // result directly.
        return yjLoginListener;
    }

    /**
     * 判断是否已登录
     *
     * @return
     */
    @Override
    public boolean isLogined() {
        // Reads the shared login flag, which `onDestroy` and the "ChangeUser" broadcast clear.
        return IUtils.getLoginFlag();
    }

    @Override
    public void extendFunction(Activity activity, Map<String, String> args) {

    }

    /**
     * 切换账号
     *
     * @param activity
     */
    @Override
    public void switchAccount(Activity activity) {
        // Mirrors `logout`: toast when no user is logged in, otherwise start the switch protocol
        // and unregister the receiver so the next `login` registers it again.
        if (!IUtils.getLoginFlag()) {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_SHORT).show();
        } else {
            new SwitchAccountProtocol(activity, null);
            if (this.receiverRegistered) {
                receiverRegistered = false;
                if (this.broadcastReceiver != null) {
                    mActivityContext.unregisterReceiver(this.broadcastReceiver);
                }
            }
        }

    }

    @Override
    public void submitRoleInfo(Activity activity, NPRoleInfo roleInfo, NPSubmitRoleListener submitRoleListener) {
        // Role data goes straight to the submit protocol, which reports to the given listener.
        new SummitRoleInfoProtocol(activity, roleInfo, submitRoleListener);
    }

    @Override
    public void showUserCenter(Activity activity) {

        // Unlike `viewUserInfo`, this picks orientation from the passed activity and requires a
        // logged-in user.
        if (isLogined()) {
            Intent intent = new Intent(activity, ToolUtils.isLandScreen(activity) ? NeProfileActivity.class : NeProfilePortActivity.class);

            intent.putExtra("user_name", UserInfo.getUserName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(intent);
        } else {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean isFloatOpen() {
        // Always false, which makes the check in `onResume` depend only on the login state.
        return false;
    }

    /**
     * Exposes the context stored by `init`; null before `init`.
     */
    public Context getActivityContext() {
        return mActivityContext;
    }

    /**
     * 浮窗监听消息广播接收器
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A transaction is begun for every action but committed only by the fragment branches.
            // The `Activity` cast runs before any branch, so a non-Activity context fails for
            // every action.
            String action = intent.getAction();
            FragmentTransaction ft = ((Activity) mActivityContext).getFragmentManager().beginTransaction();
            // An account change clears the login flag, resets the heartbeat and reports a
            // switch-account logout, but does not unregister the receiver.
            if (action.equalsIgnoreCase("ChangeUser_" + IUtils.getMiddleAppid())) {
                Toast.makeText(mActivityContext, ResourceUtils.getString(mActivityContext, "toastmsg_login_out"), Toast.LENGTH_SHORT).show();
                IUtils.setLoginFlag(false);
                HeartbeatManager.getInstance().reset();
                NPUserCenter.instance().getLoginListener().logoutSuccess(BoltrendResult.SWITCH_ACCOUNT_CODE, BoltrendResult.SWITCH_ACCOUNT_MSG);
            } else if (action.equalsIgnoreCase("BindAccount_" + IUtils.getMiddleAppid())) {
                switchAccountAfterBind();
            } else if (action.equalsIgnoreCase("InCais" + IUtils.getMiddleAppid())) {
                // The tag lookup stops a repeated broadcast from stacking a second copy of the
                // same dialog fragment.
                if (mActivityContext != null && ((Activity) mActivityContext).getFragmentManager().findFragmentByTag("NeUserInCais") == null) {
                    NeUserInCais neUserInCais = new NeUserInCais();
                    ft.add(neUserInCais, "NeUserInCais");
                    ft.commitAllowingStateLoss();
                }
            } else if (action.equalsIgnoreCase("OutTime" + IUtils.getMiddleAppid())) {
                if (mActivityContext != null && ((Activity) mActivityContext).getFragmentManager().findFragmentByTag("neUserCaisTimePeriod") == null) {
                    NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                    ft.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                    ft.commitAllowingStateLoss();
                }
            } else if (action.equalsIgnoreCase("InCais_no_auth" + IUtils.getMiddleAppid())) {
                // This branch has no tag check, so each broadcast adds another fragment.
                NeRealNameAuthNoCompleteFragment realNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                ft.add(realNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                ft.commitAllowingStateLoss();
            } else if (action.equalsIgnoreCase("HEART_CODE_SUCCESS" + IUtils.getMiddleAppid())) {
                // Heartbeat success and failure both show the same pop-up window.
                PopUpWindowUtils popUpWindowUtils = new PopUpWindowUtils();
                popUpWindowUtils.showWindows(mActivityContext);
            } else if (action.equalsIgnoreCase("HEART_CODE_FAIL" + IUtils.getMiddleAppid())) {
                PopUpWindowUtils popUpWindowUtils = new PopUpWindowUtils();
                popUpWindowUtils.showWindows(mActivityContext);
            }
        }
    };

    /**
     * Final, so the same connection object is used in `init`'s `bindService` and in `onDestroy`'s
     * `unbindService`.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to `FloatViewService.FloatViewBinder`, so this only works when
            // the service runs in the same process and returns that binder.
            mFloatViewService = ((FloatViewService.FloatViewBinder) service)
                    .getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // After a disconnect, float show and hide calls do nothing until the service connects
            // again.
            mFloatViewService = null;
        }
    };
}
