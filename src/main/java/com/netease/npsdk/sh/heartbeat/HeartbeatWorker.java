/*
 * Runs the heartbeat loop on a dedicated HandlerThread. Each message with what 1 first queues the
 * next one after HEARTBEAT_INTERVAL, then sends one beat through HeartbeatUtils.heartBeat. The
 * start methods differ only in when the first message fires, and stopTimer clears every queued
 * message. onStartCommand maps each beat's status to an app-scoped broadcast, a stop of the timer,
 * or both.
 */
package com.netease.npsdk.sh.heartbeat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

public class HeartbeatWorker {

    private Handler mHandler;
    /**
     * Taken once when the worker is built, so every tick uses this same context, even if the user
     * center's activity context changes later.
     */
    private Context mContext = NPUserCenter.instance().getActivityContext();

    public HeartbeatWorker() {

        // start the alarm
        HandlerThread handlerThread = new HandlerThread("com.netease.npsdk.sh.heartbeat.HeartbeatWorker", 5);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Rescheduling comes before the request, so the pace does not depend on the
                    // response. A status that stops the timer removes this queued message again.
                    mHandler.sendEmptyMessageDelayed(1, HeartbeatManager.HEARTBEAT_INTERVAL);
                    onStartCommand(mContext);
                }
            }
        };
    }

    public void startTimer() {

        if (mHandler != null) {

            // The first beat comes after one full interval.
            mHandler.sendEmptyMessageDelayed(1, HeartbeatManager.HEARTBEAT_INTERVAL);
        }

    }

    public void startTimerNow() {

        if (mHandler != null) {

            // The first beat comes at once, and handleMessage keeps the loop going from there.
            mHandler.sendEmptyMessage(1);
        }

    }

    public void startTimerDelay(long delay) {

        if (mHandler != null) {

            // The delay is clamped to 0..HEARTBEAT_INTERVAL. For example, twice the interval
            // becomes one interval, and -5 becomes 0.
            if (delay > HeartbeatManager.HEARTBEAT_INTERVAL) {

                delay = HeartbeatManager.HEARTBEAT_INTERVAL;
            }

            if (delay < 0) {

                delay = 0;

            }

            mHandler.sendEmptyMessageDelayed(1, delay);
        }

    }

    public void stopTimer() {

        if (mHandler != null) {

            // Removes every pending message, which ends the loop because only handleMessage
            // requeues. A later start method can restart it on the same thread.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    public static void onStartCommand(final Context context) {

        // A null context or a logged-out user skips this beat, but the timer keeps ticking.
        if (context != null && IUtils.getLoginFlag()) {

            /** 发送心跳请求 */
            HeartbeatUtils.heartBeat(new HeartbeatUtils.HeartbeatCallBack() {
                @Override
                public void onResult(final HeartBean heartBean) {
                    LogHelper.log("onResult+++++++++" + Thread.currentThread().getName());
                    int status = heartBean.getStatus();
                    LogHelper.log("onResult+++++++++services+++++status++++" + status);
                    LogHelper.log("onResult+++++++++services+++++UserInfo.getVerified()++++" + UserInfo.getVerified());

                    switch (status) {

                        case HeartbeatConfig.HEART_CODE_SUCCESS:
                            // leftTime is in milliseconds and becomes whole minutes. For example,
                            // 870000 ms is 14.5 and rounds to 15, which is in range and
                            // broadcasts, while 930000 ms rounds to 16 and sends nothing.
                            HeartbeatConfig.sTime = Math.round((double) heartBean.getleftTime() / (60 * 1000));

                            // Broadcasts only while NPConst.SHOW_CAIS is false and 1 to 15 minutes
                            // remain. The action ends with the middle app id, so only receivers
                            // registered with that suffix match.
                            if (HeartbeatConfig.sTime <= 15 && !NPConst.SHOW_CAIS && HeartbeatConfig.sTime > 0) {

                                if (UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0){

                                    Intent intent0 = new Intent();
                                    intent0.setAction("HEART_CODE_SUCCESS" + IUtils.getMiddleAppid());
                                    context.sendBroadcast(intent0);

                                    break;

                                }else {

                                   Intent intent0 = new Intent();
                                   intent0.setAction("HEART_CODE_FAIL" + IUtils.getMiddleAppid());
                                   context.sendBroadcast(intent0);

                                   break;

                                }
                            }

                            break;

                        // Each handled failure status stops the timer, and because the next tick
                        // was queued before this request, the stop removes it.
                        case HeartbeatConfig.HEART_CODE_ERR_SIGNATURE:
                        case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                        case HeartbeatConfig.HEART_CODE_ADULT:
                            HeartbeatUtils.stopHeartbeatService(null);
                            break;

                        case HeartbeatConfig.HEART_CODE_ERR_TICKET:
                            HeartbeatUtils.stopHeartbeatService(null);

                            break;

                        case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:

                            Intent intent1 = new Intent();
                            intent1.setAction("OutTime" + IUtils.getMiddleAppid());
                            context.sendBroadcast(intent1);
                            HeartbeatUtils.stopHeartbeatService(null);

                            break;

                        case HeartbeatConfig.HEART_CODE_IN_CAIS:

                            // Only the action name depends on the verified and adult state, and
                            // both branches stop the timer afterwards.
                            if (UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0){

                                Intent intent_cais = new Intent();
                                intent_cais.setAction("InCais" + IUtils.getMiddleAppid());
                                context.sendBroadcast(intent_cais);

                            }else {

                                Intent intent_cais_auth = new Intent();
                                intent_cais_auth.setAction("InCais_no_auth"+IUtils.getMiddleAppid());
                                context.sendBroadcast(intent_cais_auth);

                            }

                            HeartbeatUtils.stopHeartbeatService(null);
                            break;

                        case HeartbeatConfig.HEART_CODE_NOT_START_GAME:
                            HeartbeatUtils.stopHeartbeatService(null);
                            break;

                        // Any other status leaves the timer running, so the next tick sends
                        // another beat.
                        default:
                            break;
                    }

                }
            });
        }
    }
}
