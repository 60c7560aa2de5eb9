/*
 * Singleton that carries out the SDK operations. Account, lifecycle and role calls go to
 * NPUserCenter, payment and gift-code calls go to NPPayCenter, and StatisticsImpl is told about
 * starts, pauses, logouts and role updates. Loading the class also loads the NPSdk native library.
 * A payment may run in steps: the order and listener are stored in NPPayCenter, a broadcast
 * receiver is registered on the calling activity, and a real-name screen can come first, after
 * which a broadcast resumes the payment. onDestroy unregisters that receiver from the activity it
 * is given, so it needs the same activity that registered it.
 */
package com.netease.npsdk.helper;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.netease.npsdk.analysis.NpAnalysis;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.pay.NPPayListener;
import com.netease.npsdk.sh.login.NeTapTapFragment;
import com.netease.npsdk.sh.login.OneKeyManager;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.protocol.NeRealNameAuthFragment;
import com.netease.npsdk.statistics.stub.StatisticsImpl;
import com.netease.npsdk.usercenter.NPBindAccountListener;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPRealNameRegListener;
import com.netease.npsdk.usercenter.NPRoleInfo;
import com.netease.npsdk.usercenter.NPSubmitRoleListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 层的各种操作
 */

public class NPSdkImpl {
    /**
     * volatile makes the double-checked locking in instance() publish a fully built object to
     * other threads.
     */
    private static volatile NPSdkImpl instance;
    /**
     * onDestroy checks this flag because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean payReceiverRegistered = false;

    static {
        // Runs once, when the class is first initialized, normally on the first instance() call.
        // If the library cannot be loaded, an UnsatisfiedLinkError is thrown from there.
        System.loadLibrary("NPSdk");
    }

    /**
     * 实例化单例接口
     *
     * @return NPSdkImpl
     */
    public static NPSdkImpl instance() {
        // The outer null check avoids locking once the instance exists. The inner check, under the
        // lock, stops two threads that both saw null from creating two objects.
        if (null == instance) {
            synchronized (NPSdkImpl.class) {
                if (null == instance) {
                    instance = new NPSdkImpl();
                }
            }
        }
        return instance;
    }

    public void init(Context activity) {
        // NPConst is set up before the pay and user centers, and statistics start last.
        NPConst.init();
        NPPayCenter.instance().init(activity);
        NPUserCenter.instance().init(activity);
        StatisticsImpl.instance.onStart(activity);
    }

    public void login(Activity activity, NPLoginListener listener) {
        NPUserCenter.instance().login(activity, listener);
    }

    public void bindAccount(Activity activity, NPBindAccountListener listener) {
        NPUserCenter.instance().bindAccount(activity, listener);
    }

    public boolean isLogin() {
        return NPUserCenter.instance().isLogined();
    }

    public void logout(Activity activity) {
        NPUserCenter.instance().logout(activity);
        StatisticsImpl.instance.logout();
        OneKeyManager.getInstance().clear();
    }

    /**
     * 切换账号需要结合登出
     *
     * @param activity activity
     */
    public void switchAccount(Activity activity) {
        NPUserCenter.instance().switchAccount(activity);
        StatisticsImpl.instance.logout();
    }

    /*
     * 调用支付，购买各种产品
     */
    public void pay(final Activity activity, final NPPayInfo payInfo, final NPPayListener payResultListener) {
        // Callers who are not logged in get only a toast, and the listener is not called.
        if (NPUserCenter.instance().isLogined()) {
            // Pay status 1 takes its own path. Without any pay type, the listener gets payFail
            // with code 3; otherwise the order is recorded and NeTapTapFragment is shown.
            if (LoginInfo.mPayStatus == 1) {
                if (LoginInfo.mListPayTypes == null || LoginInfo.mListPayTypes.size() <= 0) {
                    Toast.makeText(activity, ResourceUtils.getString(activity, "errormsg_pay_no_support"), Toast.LENGTH_LONG).show();
                    payResultListener.payFail(3, "pay failed");
                } else {
                    // productPrice is divided by 100 as a float, so 600 is recorded as 6.0.
                    NpAnalysis.getInstance(activity).AnalysisOrder(payInfo.orderid, payInfo.getCurrentcyType(), payInfo.productPrice / 100f);
                    NeTapTapFragment fragment = new NeTapTapFragment();
                    FragmentTransaction fm = activity.getFragmentManager().beginTransaction();
                    // Added without a view or container, under the tag NeLoginFragment.
                    fm.add(fragment, "NeLoginFragment");
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // has saved its state, instead of throwing IllegalStateException; the fragment
                    // may then not be restored.
                    fm.commitAllowingStateLoss();
                }
            } else {
                // Stored before any branch, so the receiver can later read the same order and
                // listener back from NPPayCenter.
                NPPayCenter.instance().setPayListener(payResultListener);
                NPPayCenter.instance().setPayInfo(payInfo);
                // In real-name mode 2, a verified user (status 1) pays at once and the receiver
                // listens for doPay. Anyone else first sees the real-name fragment, and the
                // receiver listens for Pay so the payment can resume afterwards.
                if (LoginInfo.isRealNameAuth == 2) {
                    LogHelper.log("getVerified+++++++++++" + UserInfo.getVerified());
                    if (UserInfo.getVerified() == 1) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(IUtils.transName("doPay"));
                        registerPayReceiver(activity, intentFilter);
                        NPPayCenter.instance().pay(activity, payInfo, payResultListener);
                    } else {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(IUtils.transName("Pay"));
                        registerPayReceiver(activity, intentFilter);
                        NeRealNameAuthFragment fragment = new NeRealNameAuthFragment();
                        Bundle bundle = new Bundle();
                        // The pay flag tells the fragment that it was opened from a payment.
                        bundle.putBoolean("pay", true);
                        fragment.setArguments(bundle);
                        FragmentTransaction fm = activity.getFragmentManager().beginTransaction();
                        fm.add(fragment, "NeRealNameAuthFragment");
                        fm.commitAllowingStateLoss();
                    }
                } else {
                    // Any other real-name mode pays without checking verification.
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(IUtils.transName("doPay"));
                    registerPayReceiver(activity, intentFilter);
                    NPPayCenter.instance().pay(activity, payInfo, payResultListener);
                }
            }
        } else {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 充值货币
     *
     * @param activity       activity
     * @param requestId      requestId
     * @param rechargeListener rechargeListener
     */
    public void rechargeCurrency(Activity activity, String requestId, NPPayListener rechargeListener) {

        // When not logged in, only a toast is shown and the recharge listener is not called.
        if (NPUserCenter.instance().isLogined()) {
            NPPayCenter.instance().rechargeCurrency(activity, requestId, rechargeListener);
        } else {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 充值余额
     *
     * @param activity       activity
     * @param requestId      requestId
     * @param rechargeListener rechargeListener
     */
    public void rechargeWallet(Activity activity, String requestId, NPPayListener rechargeListener) {

        if (NPUserCenter.instance().isLogined()) {
            NPPayCenter.instance().rechargeWallet(activity, requestId, rechargeListener);
        } else {
            Toast.makeText(activity, "请先登陆", Toast.LENGTH_LONG).show();
        }
    }

    public void showFloatView(Activity activity) {
        NPUserCenter.instance().showFloatView(activity, 0);
    }

    public void hideFloatView(Activity activity) {
        NPUserCenter.instance().hideFloatView(activity);
    }

    public void exit(Activity activity) {
        NPUserCenter.instance().exit(activity);
    }

    public void onPause(Activity activity) {
        NPUserCenter.instance().onPause(activity);
        StatisticsImpl.instance.onPause();
    }

    public void onResume(Activity activity) {
        NPUserCenter.instance().onResume(activity);
        StatisticsImpl.instance.onResume();
    }

    public void onStop(Activity activity) {
        NPUserCenter.instance().onStop(activity);
    }

    public void onDestroy(Activity activity) {
        // The flag is cleared before unregistering, so a second onDestroy call does not try to
        // unregister again.
        if (payReceiverRegistered) {
            payReceiverRegistered = false;
            activity.unregisterReceiver(mBroadcastReceiver);
        }
        NPUserCenter.instance().onDestroy(activity);
        StatisticsImpl.instance.onExit();
    }

    /**
     * 实名制
     *
     * @param activity activity
     * @param name     name
     * @param mobile   mobile
     * @param IDNum    IDNum
     * @param listener listener
     */
    public void realNameRegister(Activity activity, String name, String mobile, String IDNum, NPRealNameRegListener listener) {
        NPUserCenter.instance().realNameRegister(activity, name, mobile, IDNum, listener);
    }

    /**
     * 防沉迷信息查询
     *
     * @param activity activity
     * @param listener listener
     */
    public void antiAddictionQuery(Activity activity, NPInfoListener listener) {
        NPUserCenter.instance().antiAddictionQuery(activity, listener);
    }

    /**
     * 提交用户数据
     *
     * @param activity        activity
     * @param roleInfo         roleInfo
     * @param submitRoleListener submitRoleListener
     */
    public void submitRoleInfo(Activity activity, NPRoleInfo roleInfo, NPSubmitRoleListener submitRoleListener) {
        // The user center receives the role first. The statistics update after it is skipped if
        // building the JSON throws.
        NPUserCenter.instance().submitRoleInfo(activity, roleInfo, submitRoleListener);
        try {
            JSONObject logininfo = new JSONObject();
            logininfo.put("userid", UserInfo.getUserId());
            logininfo.put("userLevel", roleInfo.getRoleLevel());
            // The role id always goes out as a string; for example, 1001 becomes "1001".
            logininfo.put("userRoleId", String.valueOf(roleInfo.getRoleId()));
            StatisticsImpl.instance.updateUser(logininfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 礼包兑换码校验并兑换
     *
     * @param activity activity
     * @param code     code
     * @param listener listener
     */
    public void checkGiftCode(Activity activity, String code, NPInfoListener listener) {
        if (NPUserCenter.instance().isLogined()) {
            NPPayCenter.instance().checkGiftCode(activity, code, listener);
        } else {
            Toast.makeText(activity, "请先登陆", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 进入用户平台
     *
     * @param activity activity
     */
    public void enterUserCenter(Activity activity) {
        NPUserCenter.instance().enterUserPlatform(activity);
    }

    public void showUserCenter(Activity activity) {
        NPUserCenter.instance().showUserCenter(activity);
    }

    private void registerPayReceiver(Activity activity, IntentFilter intentFilter) {
        // Set before the call so that onDestroy knows an unregister is needed.
        payReceiverRegistered = true;
        // From API 33 (TIRAMISU) the export flag can be passed, and RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out. Older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Pay arrives after the real-name screen and restarts pay with the order and listener
            // saved in NPPayCenter. doPay hands on to NPPayCenter.doPay.
            if (action.equals(IUtils.transName("Pay"))) {
                // The cast holds because registerPayReceiver only ever registers this receiver on
                // an Activity.
                NPPayCenter.instance().pay((Activity) context, NPPayCenter.instance().getPayInfo(), NPPayCenter.instance().getPayListener());
            }else if(action.equals(IUtils.transName("doPay"))){
                NPPayCenter.instance().doPay((Activity) context);
            }
        }
    };
}
