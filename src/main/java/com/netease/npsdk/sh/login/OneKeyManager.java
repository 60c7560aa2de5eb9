/*
 * Wraps the QuickLogin SDK as a process-wide singleton for one-tap phone login. init reads the
 * business id from manifest metadata and, only when that id is non-empty, creates the QuickLogin
 * client with 3 s timeouts and keeps the application context. getPreMobileNumber prefetches the
 * masked mobile number and races the SDK callback against a 3 s countdown timer, so the listener
 * hears exactly one outcome on the main thread. A successful prefetch records the operator type,
 * the time and the masked number (keeping the previous one for isSameMobileAsLast) and marks the
 * token valid. clear resets those flags and masks.
 */
package com.netease.npsdk.sh.login;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.netease.nis.quicklogin.QuickLogin;
import com.netease.nis.quicklogin.listener.QuickLoginPreMobileListener;
import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.netease.nis.quicklogin.utils.IConstants;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OneKeyManager {
    /**
     * Set by every init call. An empty or missing metadata value leaves the manager uninitialised
     * and quickLogin unset.
     */
    public static String BUSINESS_ID;
    public static final String TAG = "QuickLogin";
    /**
     * Stays null until a prefetch succeeds, and clear sets it back to null.
     */
    IConstants.OperatorType mOperatorType;
    /**
     * 预取号超时时间
     */
    public static final long PREFETCH_MOBILE_OVERTIME = 3000;
    /**
     * 每隔多久停止预取号
     */
    public static final long PRE_MOBILE_INTERVAL = 110 * 1000;
    private long lastPreMobileTime;
    private String mobileNumberMask;
    private String lastMobileNumberMask;
    /**
     * Written under the instance lock by the timer thread and read in endPrefetch. Together with
     * isPrefetching, it decides whether the timer or the SDK callback reports.
     */
    private volatile boolean prefetchOverTime;
    private boolean prefetchMobileSuccess = false;
    private boolean YDTokenValid = false;
    private volatile boolean isPrefetching = false;
    private QuickLogin quickLogin;
    private boolean initSuccess = false;
    private boolean hasPrefetchMobile = false;
    /**
     * Holds at most one single-thread executor. Each prefetch replaces it, and it is shut down
     * once either side reports.
     */
    private ScheduledThreadPoolExecutor countdownTimer;

    private Context mContext;

    private OneKeyManager() {

    }

    public void setInitSuccess(boolean initSuccess) {
        this.initSuccess = initSuccess;
    }

    public boolean isInitSuccess() {
        return initSuccess;
    }

    public static OneKeyManager getInstance() {
        return InnerClass.INSTANCE;
    }

    /**
     * Resets prefetch results only. lastPreMobileTime, initSuccess and the QuickLogin client stay
     * as they are, so overPreMobileTime keeps its throttle after clear.
     */
    public void clear() {
        this.YDTokenValid = false;
        this.prefetchMobileSuccess = false;
        this.isPrefetching = false;
        this.hasPrefetchMobile = false;
        this.mobileNumberMask = null;
        this.lastMobileNumberMask = null;
        this.mOperatorType = null;
    }

    private void attach(Context context) {
        this.mContext = context;
    }

    public boolean isPrefetching() {
        return isPrefetching;
    }

    /**
     * Any earlier timer is shut down first, so an overlapping prefetch cancels the previous
     * countdown.
     */
    private void startCountdownTimer(final CustomPreMobileListener customListener) {
        stopCountdownTimer();
        countdownTimer = new ScheduledThreadPoolExecutor(1);
        // The first run happens 3000 ms after scheduling. Because the task stops its own executor,
        // it runs once despite the fixed-rate schedule.
        countdownTimer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LogHelper.log("onekey countdownTimer onTrick");
                boolean prefetching;
                // Together with endPrefetch, exactly one of the timer and the prefetch callback
                // reports.
                synchronized (OneKeyManager.this) {
                    prefetchOverTime = true;
                    prefetching = isPrefetching;
                }
                // The error is posted with an empty token only if the SDK callback has not already
                // ended the prefetch.
                if (prefetching) {
                    IUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            customListener.onGetMobileNumberError("", "more than 3s");
                        }
                    });
                }
                stopCountdownTimer();
            }
        }, PREFETCH_MOBILE_OVERTIME, PREFETCH_MOBILE_OVERTIME, TimeUnit.MILLISECONDS);
    }

    private void stopCountdownTimer() {
        if (countdownTimer != null) {
            LogHelper.log("onekey stopCountdownTimer");
            try {
                // shutdownNow also interrupts the running task when the timer stops itself.
                // Exceptions are ignored so that countdownTimer is still cleared.
                countdownTimer.shutdownNow();
            } catch (Exception e) {
            }
            countdownTimer = null;
        }
    }

    private static class InnerClass {
        /**
         * Holder-class initialisation creates the singleton on the first getInstance call.
         */
        private static OneKeyManager INSTANCE = new OneKeyManager();
    }

    public static void init(Activity activity) {
        BUSINESS_ID = IUtils.getMetaDataString(activity, "com.npsdk.onekey");
        LogHelper.log("bid= " + BUSINESS_ID);
        if (TextUtils.isEmpty(BUSINESS_ID)) {
            getInstance().setInitSuccess(false);
        } else {
            getInstance().setInitSuccess(true);
            getInstance().quickLogin = QuickLogin.getInstance(activity.getApplicationContext(), BUSINESS_ID);
            // Both SDK timeouts use the same 3000 ms as the countdown timer, cast to int.
            getInstance().quickLogin.setPrefetchNumberTimeout((int) PREFETCH_MOBILE_OVERTIME);
            getInstance().quickLogin.setFetchNumberTimeout((int) PREFETCH_MOBILE_OVERTIME);
            // The application context, not the activity, is kept, so the singleton holds no
            // reference to the activity.
            getInstance().attach(activity.getApplicationContext());
        }
    }

    /**
     * Returns true at most once per 110 s and restarts the window when it does. For example, with
     * lastPreMobileTime at 100000 and now at 200000, the difference is 100000, under 110000, so
     * the result is false and the stored time stays.
     */
    public boolean overPreMobileTime() {
        long time = SystemClock.elapsedRealtime();
        boolean overPreMobileTime = (time - lastPreMobileTime) >= PRE_MOBILE_INTERVAL;
        if (overPreMobileTime) {
            lastPreMobileTime = time;
        }
        return overPreMobileTime;
    }

    /**
     * True when the first mask has been received (no previous one yet) or when the current mask
     * equals the previous one. False whenever no mask is held.
     */
    public boolean isSameMobileAsLast() {
        if (!TextUtils.isEmpty(mobileNumberMask) && TextUtils.isEmpty(lastMobileNumberMask)) {
            //第一次预取号成功
            return true;
        } else if (!TextUtils.isEmpty(mobileNumberMask) && !TextUtils.isEmpty(lastMobileNumberMask)) {
            return mobileNumberMask.equals(lastMobileNumberMask);
        }
        return false;
    }

    public static abstract class CustomPreMobileListener {
        public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
        }

        public void onGetMobileNumberError(String YDToken, String msg) {
        }
    }

    /**
     * Must only be called after init has succeeded, because quickLogin is assigned only there. The
     * flags are reset before the timer starts so that a late timer from an earlier call cannot see
     * stale values.
     */
    public void getPreMobileNumber(final CustomPreMobileListener customListener) {
        isPrefetching = true;
        prefetchOverTime = false;
        final long time = SystemClock.elapsedRealtime();
        LogHelper.e("onekey [getPreMobileNumber] time:" + time);
        startCountdownTimer(customListener);
        quickLogin.prefetchMobileNumber((new QuickLoginPreMobileListener() {
            @Override
            public void onGetMobileNumberError(final String YDToken, final String msg) {
                // endPrefetch decides atomically with the timer. If the 3 s timer fired first,
                // inTime is false and this error is dropped, because the timer has already
                // reported one.
                boolean inTime = endPrefetch();
                long prefetchTime = SystemClock.elapsedRealtime() - time;
                LogHelper.e("onekey [onGetMobileNumberError] prefetchTime is:" + prefetchTime);
                if (inTime) {
                    stopCountdownTimer();
                    LogHelper.e("onekey [onGetMobileNumberError] callback invoke  isMainThread:" + ToolUtils.isMainThread());
                    // A failed prefetch still counts as attempted through hasPrefetchMobile, and
                    // it invalidates the token.
                    prefetchMobileSuccess = false;
                    hasPrefetchMobile = true;
                    YDTokenValid = false;
                    if (customListener != null) {
                        if (ToolUtils.isMainThread()) {
                            customListener.onGetMobileNumberError(YDToken, msg);
                        } else {
                            IUtils.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    customListener.onGetMobileNumberError(YDToken, msg);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onGetMobileNumberSuccess(final String YDToken, final String mobileNumber) {
                boolean inTime = endPrefetch();
                LogHelper.e("onekey [onGetMobileNumberSuccess] callback mobileNumber is:" + mobileNumber);
                long prefetchTime = SystemClock.elapsedRealtime() - time;
                LogHelper.e("onekey [onGetMobileNumberSuccess] prefetchTime is:" + prefetchTime);
                if (inTime) {
                    stopCountdownTimer();
                    LogHelper.e("onekey [onGetMobileNumberSuccess] callback invoke isMainThread:" + ToolUtils.isMainThread());
                    // lastPreMobileTime is set to the request start, not the finish, so the 110 s
                    // window in overPreMobileTime counts from when the prefetch began.
                    mOperatorType = quickLogin.getOperatorType(mContext);
                    lastPreMobileTime = time;
                    prefetchMobileSuccess = true;
                    hasPrefetchMobile = true;
                    YDTokenValid = true;
                    // The masks shift before the new one is stored, so isSameMobileAsLast compares
                    // this result with the one before it.
                    lastMobileNumberMask = mobileNumberMask;
                    mobileNumberMask = mobileNumber;
                    if (customListener != null) {
                        if (ToolUtils.isMainThread()) {
                            customListener.onGetMobileNumberSuccess(YDToken, mobileNumber);
                        } else {
                            IUtils.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    customListener.onGetMobileNumberSuccess(YDToken, mobileNumber);
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public boolean onExtendMsg(JSONObject extendMsg) {
                Log.d(TAG, "获取的扩展字段内容为:" + extendMsg.toString());
                return super.onExtendMsg(extendMsg);
            }
        }));
    }

    /**
     * Ends the running prefetch; true when the timer has not reported it as over time.
     */
    private synchronized boolean endPrefetch() {
        // Shares the instance lock with the timer task, so exactly one side sees the other's flag.
        isPrefetching = false;
        return !prefetchOverTime;
    }

    public IConstants.OperatorType getOperatorType() {
        return mOperatorType;
    }

    /**
     * Queries the SDK again with the stored context, unlike getOperatorType, which returns the
     * value cached at the last successful prefetch.
     */
    public IConstants.OperatorType reGetOperatorType() {
        return quickLogin.getOperatorType(mContext);
    }

    public void onePass(QuickLoginTokenListener listener) {
       quickLogin.onePass(listener);
    }

    public boolean isPrefetchMobileSuccess() {
        return prefetchMobileSuccess;
    }

    public boolean isYDTokenValid() {
        return YDTokenValid;
    }

    public void setYDTokenValid(boolean YDTokenValid) {
        this.YDTokenValid = YDTokenValid;
    }

    public boolean hasPrefetchMobile() {
        return hasPrefetchMobile;
    }

    public String getMobileNumber() {
        return mobileNumberMask;
    }
}
