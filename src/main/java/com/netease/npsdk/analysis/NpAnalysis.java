/*
 * Sends SDK analytics events to several tracking libraries from one application-wide singleton.
 * getInstance keeps only the application context. init starts the AppLog and Tracking clients, and
 * initHubble starts DATracker; both must run before the Analysis* methods, which call each
 * library's static reporting API. Registration, payment and custom events go to Tracking and
 * DATracker. GameReportHelper is reached only when IUtils.getMiddleChannelId() returns 32, the
 * same test init uses to decide whether to start AppLog.
 */
package com.netease.npsdk.analysis;

import android.app.Application;
import android.content.Context;
import android.util.ArrayMap;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.InitConfig;
import com.netease.mobidroid.DAConfiguration;
import com.netease.mobidroid.DATracker;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.reyun.tracking.sdk.Tracking;

public class NpAnalysis {
    private Context mContext;
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile NpAnalysis sAnalysis = null;

    private NpAnalysis(Context context) {
        this.mContext = context;
    }

    /**
     * The context passed on the first call decides the stored context, and later calls ignore
     * their argument. Keeping getApplicationContext rather than the caller's context stops the
     * singleton from holding an Activity alive.
     */
    public static NpAnalysis getInstance(Context context) {
        if (sAnalysis == null) {
            synchronized (NpAnalysis.class) {
                if (sAnalysis == null) {
                    sAnalysis = new NpAnalysis(context.getApplicationContext());
                }
            }
        }
        return sAnalysis;
    }

    public void init() {
        if (mContext != null) {
            if(IUtils.getMiddleChannelId() == 32) {
                LogHelper.log("start++++++++++++TeaAgent");
                InitConfig config = new InitConfig(String.valueOf(ToolUtils.getToutiaoAppId(mContext)), ToolUtils.getChannelId(mContext));
                config.setEnablePlay(true);//用户游戏时长，默认不开启
                AppLog.init(mContext, config);
                LogHelper.log("end++++++++++++TeaAgent");
            }

            // The stored context always comes from getApplicationContext in getInstance, and this
            // cast to Application depends on that.
            Tracking.initWithKeyAndChannelId((Application) mContext, ToolUtils.getChannelKey(mContext), ToolUtils.getChannelId(mContext));
        }
    }

    public void initHubble() {
        DATracker.enableWithConfiguration(mContext,
                new DAConfiguration()
                        .setAppKey(ToolUtils.getHaBoKey(mContext))
                        .setAppChannel(ToolUtils.getChannelId(mContext))
                        .setAppVersion(NPConst.NPSDK_VERSION)
                        //开启日志
                        .enableLog(true)
        );
    }

    /**
     * 统计账号注册信息
     *
     * @param account
     */
    public void AnalysisRegisterAccount(String account) {
        Tracking.setRegisterWithAccountID(account);
        //Hubble Analytics Sdk收集数据
        DATracker.getInstance().signUp(account);

        if(IUtils.getMiddleChannelId() == 32){
            GameReportHelper.onEventRegister(UserInfo.getLoginType()+"", true);
        }
    }

    /**
     * 统计登陆帐号信息
     *
     * @param account
     */
    public void AnalysisLoginSuccessAccount(String account) {
        //Hubble Analytics Sdk收集数据
        DATracker.getInstance().loginUser(account);

        Tracking.setLoginSuccessBusiness(account);
    }


    /**
     * 统计充值信息
     *
     * @param transactionId
     * @param paymentType
     * @param currencyType
     * @param currencyAmount
     */
    public void AnalysisPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        Tracking.setPayment(transactionId, paymentType, currencyType, currencyAmount);
        // The capacity of 1 matches the single transactionId entry, which is passed as the order's
        // extra properties.
        ArrayMap<String, String> arrayMap = new ArrayMap<>(1);
        arrayMap.put("transactionId", transactionId);
        //Hubble Analytics Sdk收集数据
        DATracker.getInstance().trackOrder(currencyAmount, currencyType, arrayMap);

        if(IUtils.getMiddleChannelId() == 32){
            // The int cast truncates the amount, so 6.99 is reported as 6. The leading empty
            // strings and the 1 are fixed values passed on every purchase.
            GameReportHelper.onEventPurchase("", "", "", 1, paymentType, currencyType, true, (int)currencyAmount);
        }
    }

    /**
     * 统计自定义事件
     *
     * @param eventName
     */
    public void AnalysisEvent(String eventName) {
        Tracking.setEvent(eventName);
        //Hubble Analytics Sdk收集数据
        DATracker.getInstance().trackEvent(eventName);
    }

    /**
     * 上报订单数据
     *
     * @param transactionId
     * @param currencyType
     * @param currencyAmount
     */
    public void AnalysisOrder(String transactionId, String currencyType, float currencyAmount) {
        // Only Tracking receives orders. Unlike AnalysisPayment, this method does not call
        // DATracker or GameReportHelper.
        Tracking.setOrder(transactionId, currencyType, currencyAmount);
    }

    public void AnalysisExit() {
        Tracking.exitSdk();
    }

}
