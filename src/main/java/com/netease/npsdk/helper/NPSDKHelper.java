/*
 * Static entry points a game calls into the SDK. Most methods pass straight to the NPSdkImpl
 * singleton, and some first add checks or side work such as analytics, heartbeat shutdown or
 * one-key login setup. init should run before the account and payment calls, because bindAccount
 * and login read NPConst.INIT_SUCCESS. login can make up for a missing init by loading the login
 * config itself. Listeners given to login and to the payment calls are kept in static fields, so
 * each call replaces the previous one. The role event methods reformat JSON and hand it to AppLog
 * only when the middle channel id is 32.
 */
package com.netease.npsdk.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.netease.npsdk.analysis.NpAnalysis;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NeActivityLifecycleCallbacks;
import com.netease.npsdk.pay.NPPayListener;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.login.OneKeyManager;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.callback.NeInitCallBack;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPBindAccountListener;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPRealNameRegListener;
import com.netease.npsdk.usercenter.NPRoleInfo;
import com.netease.npsdk.usercenter.NPSubmitRoleListener;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NPSDKHelper {
    /**
     * Holds the last listener passed to login. The deferred init callback reads this field rather
     * than the parameter, so it reaches whichever listener was set most recently.
     */
    public static NPLoginListener loginListener;
    /**
     * Overwritten by every rechargeCurrency, rechargeWallet and pay call with the listener of that
     * call.
     */
    public static NPPayListener payListener;

    /**
     * 初始化 SDK
     *
     * @param activity
     */
    public static void init(Activity activity) {
        // The language is read and stored in NPConst.LANG before NPSdkImpl, analytics and one-key
        // login are set up, so the value is already assigned while they initialize.
        NPConst.LANG = ToolUtils.getLanguage(activity);
        LogHelper.log("lg++++++" + ToolUtils.getLanguage(activity));
        NPSdkImpl.instance().init(activity);
        NpAnalysis.getInstance(activity).init();
        OneKeyManager.init(activity);
    }

    /**
     * 账号绑定
     *
     * @param activity
     */
    public static void bindAccount(Activity activity, NPBindAccountListener listener) {
        // Does nothing, and calls no listener, unless SDK init has succeeded and a user is logged
        // in.
        if (NPConst.INIT_SUCCESS&&IUtils.getLoginFlag())
            NPSdkImpl.instance().bindAccount(activity, listener);
    }

    /**
     * 初始化 三方sdk
     */
    public static void initThirdParty(Context context) {
        // Works from the application context, so the registration below belongs to the whole app
        // rather than to one activity.
        Application application = (Application) context.getApplicationContext();
        boolean isMainProcess = ToolUtils.isMainProcess(context);
        // Analytics and lifecycle callbacks are set up only in the main process, so the app's
        // other processes skip them. Each call made in the main process registers another
        // callbacks object.
        if (isMainProcess) {
            NpAnalysis.getInstance(application).initHubble();
            application.registerActivityLifecycleCallbacks(new NeActivityLifecycleCallbacks());
        }
    }

    /**
     * 登录
     *
     * @param activity activity
     * @param listener listener
     */
    public static void login(final Activity activity, NPLoginListener listener) {
        loginListener = listener;
        // Without a finished init, the login config is loaded first and login starts from its
        // success callback. onInitFail is empty, so in that case no login runs and the listener
        // hears nothing.
        if (!NPConst.INIT_SUCCESS) {
            LoginInfo.initLoginConfig(activity, new NeInitCallBack() {
                @Override
                public void onInitSuccess() {
                    NPSdkImpl.instance().login(activity, loginListener);
                }

                @Override
                public void onInitFail(String msg) {
                }
            });
        } else {
            NPSdkImpl.instance().login(activity, listener);
        }
    }

    /**
     * 登出
     *
     * @param activity activity
     */
    public static void logout(Activity activity) {
        NPSdkImpl.instance().logout(activity);
    }

    /**
     * 切换账号
     *
     * @param activity activity
     */
    public static void switchAccount(Activity activity) {
        NPSdkImpl.instance().switchAccount(activity);
    }

    /**
     * 进入用户中心
     *
     * @param activity activity
     */
    public static void enterUserCenter(Activity activity) {
        NPSdkImpl.instance().enterUserCenter(activity);
    }

    /**
     * 绑定绑定 activity 的 onStop
     *
     * @param activity activity
     */
    public static void onStop(Activity activity) {
        NPSdkImpl.instance().onStop(activity);
    }

    /**
     * 绑定绑定 activity 的 onResume
     *
     * @param activity activity
     */
    public static void onResume(Activity activity) {
        NPSdkImpl.instance().onResume(activity);
    }

    /**
     * 绑定绑定 activity 的 onPause
     *
     * @param activity activity
     */
    public static void onPause(Activity activity) {
        NPSdkImpl.instance().onPause(activity);
    }

    /**
     * 绑定绑定 activity 的 onDestroy
     *
     * @param activity activity
     */
    public static void onDestroy(Activity activity) {
        NPSdkImpl.instance().onDestroy(activity);
        // Analytics exit runs after the impl has unregistered its pay receiver and torn down
        // user-center state.
        NpAnalysis.getInstance(activity).AnalysisExit();
    }

    /**
     * 退出应用
     *
     * @param activity activity
     */
    public static void exit(Activity activity) {
        // The heartbeat service is stopped before the user center handles exit.
        HeartbeatUtils.stopHeartbeatService(activity);
        NPSdkImpl.instance().exit(activity);
    }

    /**
     * 显示悬浮框
     *
     * @param activity activity
     */
    public static void showFloatView(Activity activity) {
        NPSdkImpl.instance().showFloatView(activity);
    }

    /**
     * 隐藏悬浮框
     *
     * @param activity activity
     */
    public static void hideFloatView(Activity activity) {
        NPSdkImpl.instance().hideFloatView(activity);
    }

    /**
     * 充值货币
     *
     * @param activity       activity
     * @param requestId      requestId
     * @param rechargeListener rechargeListener
     */
    public static void rechargeCurrency(Activity activity, String requestId, NPPayListener rechargeListener) {
        payListener = rechargeListener;
        NPSdkImpl.instance().rechargeCurrency(activity, requestId, rechargeListener);
    }

    /**
     * 充值余额
     *
     * @param activity       activity
     * @param requestId      requestId
     * @param rechargeListener rechargeListener
     */
    public static void rechargeWallet(Activity activity, String requestId, NPPayListener rechargeListener) {
        payListener = rechargeListener;
        NPSdkImpl.instance().rechargeWallet(activity, requestId, rechargeListener);
    }

    /*
     * 调用支付，购买各种产品
     */
    public static void pay(final Activity activity, final NPPayInfo payInfo, NPPayListener payResultListener) {
        payListener = payResultListener;
        NPSdkImpl.instance().pay(activity, payInfo, payResultListener);
    }

    /**
     * 提交角色信息
     *
     * @param activity        activity
     * @param roleInfo         roleInfo
     * @param submitRoleListener submitRoleListener
     */
    public static void submitRoleInfo(Activity activity, NPRoleInfo roleInfo, NPSubmitRoleListener submitRoleListener) {
        NPSdkImpl.instance().submitRoleInfo(activity, roleInfo, submitRoleListener);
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
    public static void realNameRegister(Activity activity, String name, String mobile, String IDNum, NPRealNameRegListener listener) {
        NPSdkImpl.instance().realNameRegister(activity, name, mobile, IDNum, listener);
    }


    /**
     * 防沉迷信息查询
     *
     * @param activity activity
     * @param listener listener
     */
    public static void antiAddictionQuery(Activity activity, NPInfoListener listener) {
        NPSdkImpl.instance().antiAddictionQuery(activity, listener);
    }

    /**
     * 礼包兑换码校验并兑换
     *
     * @param activity activity
     * @param code     code
     * @param listener listener
     */
    public static void checkGiftCode(Activity activity, String code, NPInfoListener listener) {
        NPSdkImpl.instance().checkGiftCode(activity, code, listener);
    }

    /**
     * 获取sdk 版本号
     *
     * @return sdk version
     */
    public static String getSdkVersion() {
        return NPConst.NPSDK_VERSION;
    }

    public static void showUserCenter(Activity activity) {
        NPSdkImpl.instance().showUserCenter(activity);
    }

    /**
     * 当前用户是否已实名认证，未登录时弹出提示
     *
     * @param activity activity
     * @return true：已实名，false：未实名或未登录
     */
    public static boolean isRealnameVerified(Activity activity) {
        boolean result = false;
        // When no user is logged in, a short toast is shown and false is returned, the same value
        // given for a user who is not verified.
        if (!IUtils.getLoginFlag()) {
            Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_user_notlogin"), Toast.LENGTH_SHORT).show();
        } else {
            // Only the REAL_NAME_SUCCESS status counts as verified; every other status gives
            // false.
            result = UserInfo.getVerified() == UserInfo.REAL_NAME_SUCCESS;
        }
        return result;
    }


    public static void setUpdateRoleLevel(int level) {
        // Level updates reach GameReportHelper only when the middle channel id is 32; on any other
        // channel the call does nothing.
        if (IUtils.getMiddleChannelId() == 32L) {
            GameReportHelper.onEventUpdateLevel(level);
        }
    }

    public static void setCreateGameRole(String obj) {
        if (IUtils.getMiddleChannelId() == 32L) {
            try {
                // Null or empty input is skipped without reporting an event.
                if (!TextUtils.isEmpty(obj)) {
                    JSONObject roleInfo = new JSONObject(obj);
                    JSONObject lowerCaseInfo = new JSONObject();
                    // Every key is lower-cased and every value turned into a string with
                    // optString. For example, {"RoleName":"A","Level":3} becomes
                    // {"rolename":"A","level":"3"}. Keys that differ only in case collapse into
                    // one, keeping the value iterated last.
                    Iterator iterator = roleInfo.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        lowerCaseInfo.put(key.toLowerCase(), roleInfo.optString(key));
                    }
                    LogHelper.log("obj++++++++++" + lowerCaseInfo.toString());
                    AppLog.onEventV3("create_gamerole", lowerCaseInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setRoleData(String obj) {
        if (IUtils.getMiddleChannelId() == 32L) {
            try {
                if (!TextUtils.isEmpty(obj)) {
                    JSONObject roleInfo = new JSONObject(obj);
                    JSONObject lowerCaseInfo = new JSONObject();
                    // Uses the same lower-casing and string conversion as setCreateGameRole, but
                    // the event is reported as set_role_data.
                    Iterator iterator = roleInfo.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        lowerCaseInfo.put(key.toLowerCase(), roleInfo.optString(key));
                    }
                    LogHelper.log("obj++++++++++" + lowerCaseInfo.toString());
                    AppLog.onEventV3("set_role_data", lowerCaseInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
