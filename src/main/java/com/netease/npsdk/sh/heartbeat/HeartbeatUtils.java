/*
 * Starts and stops the heartbeat timer held by HeartbeatManager and runs the network calls behind
 * it: game-status acquisition, the periodic heartbeat post and a pay-amount check. The start
 * methods test the login flag and account state first. Each trigger method then calls
 * stopHeartbeatService before asking the manager to start its timer again. acquireCais chains the
 * manager's auth-ticket and start-game requests. heartBeat posts to GameStatus/heartBeat on a
 * network executor. Each of these two is guarded by a static flag that drops calls made while one
 * is in flight, and results reach callers as HeartBean or PayCheckResponse objects carrying a
 * status and a message.
 */
package com.netease.npsdk.sh.heartbeat;

import android.content.Context;
import android.text.TextUtils;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.heartbeat.bean.PayCheckResponse;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.tool.HttpUtils;
import com.netease.npsdk.sh.tool.SignatureUtils;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatUtils {

    /**
     * Guard for acquireCais. It is cleared when a request chain starts and set again in each final
     * callback, and a call that arrives while it is false returns without ever invoking its
     * callback.
     */
    private static boolean canAcquireCais = true;
    /**
     * Guard for heartBeat. It is cleared on the calling thread and set again on the executor's
     * thread, so it is volatile.
     */
    private static volatile boolean canAcquireHeartbean = true;


    /**
     * 触发心跳
     *
     * @param context
     */
    public static void startHeartbeatService(Context context) {


        // All three conditions must hold: the login flag is set, LoginInfo.isRealNameAuth equals 2
        // and UserInfo.getAdult() equals 0. Otherwise nothing starts and a running timer is left
        // as it is, because the stop happens only inside the trigger methods.
        if (IUtils.getLoginFlag() && LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {

            LogHelper.log("startHeartbeatService++++++++" + (context == null));

            triggerHeartbeatAlarm(context, false);

        }

    }

    public static void startHeartbeatServiceNow(Context context){


        // Same gate as startHeartbeatService, but control passes to triggerHeartbeatAlarmNow, so
        // the manager's immediate-start timer is used.
        if (IUtils.getLoginFlag() && LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {

            LogHelper.log("startHeartbeatService++++++++" + (context == null));

            triggerHeartbeatAlarmNow(context, false);

        }

    }

    /**
     * 延迟触发心跳
     *
     * @param context
     * @param InitialDelay
     */
    public static void startHeartbeatServiceInitialDelay(Context context, long InitialDelay) {


        // Same gate again, and InitialDelay is passed through unchanged to
        // triggerHeartbeatAlarmInitialDelay.
        if (IUtils.getLoginFlag() && LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {

            LogHelper.log("startHeartbeatService++++++++" + (context == null));

            triggerHeartbeatAlarmInitialDelay(context, false, InitialDelay);
        }
    }

    /**
     * 触发心跳服务
     *
     * @param context
     * @param log
     */
    public static void triggerHeartbeatAlarm(Context context, boolean log) {

        // The running timer is stopped before the null check, so a null context stops the
        // heartbeat without starting a new one.
        stopHeartbeatService(null);

        if (context != null) {

            if (log) {

                LogHelper.log("triggerHeartbeatAlarm++++++++" + (context == null));

            }

            // Unlike the Now and InitialDelay variants, this path does not recheck the login flag
            // before starting.
            HeartbeatManager.getInstance().startHeartbeatTimer();

        }
    }

    /**
     * 立即触发请求一次心跳
     *
     * @param context
     * @param log
     */
    public static void triggerHeartbeatAlarmNow(Context context, boolean log) {
        stopHeartbeatService(null);

        if (context != null) {
            if (log) {
                LogHelper.log("triggerHeartbeatAlarm++++++++" + (context == null));

            }
            // The login flag is rechecked here, so a logged-out caller only gets the stop above.
            if (IUtils.getLoginFlag()) {
                HeartbeatManager.getInstance().startHeartbeatTimerNow();
            }
        }
    }


    /**
     * 延迟触发心跳服务
     *
     * @param context
     * @param log
     * @param InitialDelay
     */
    public static void triggerHeartbeatAlarmInitialDelay(Context context, boolean log, long InitialDelay) {

        stopHeartbeatService(null);

        if (context != null) {

            if (log) {

                LogHelper.log("triggerHeartbeatAlarm++++++++" + (context == null));

            }

            if (IUtils.getLoginFlag()) {

                HeartbeatManager.getInstance().startHeartbeatTimerInitialDelay(InitialDelay);
            }
        }
    }

    /**
     * 停止心跳服务
     *
     * @param context
     */
    public static void stopHeartbeatService(Context context) {
        // The context argument is not used, and callers in this class pass null.
        HeartbeatManager.getInstance().stopHeartbeatTimer();
    }

    /**
     * 开始游戏并获取游戏状态
     *
     * @param heartbeatCallBack
     */
    public static void startGameHeart(HeartbeatCallBack heartbeatCallBack) {
        // Same path as queryHeart. Both go through acquireCais and share its guard, so a call made
        // while the other is pending gets no callback.
        acquireCais(heartbeatCallBack);
    }

    /**
     * 主动查询游戏状态
     *
     * @param heartbeatCallBack
     */
    public static void queryHeart(HeartbeatCallBack heartbeatCallBack) {
        acquireCais(heartbeatCallBack);
    }


    private static void acquireCais(final HeartbeatCallBack heartbeatCallBack) {

        // A false guard means a chain is already running, so this call is dropped and
        // heartbeatCallBack is never invoked.
        if (canAcquireCais) {

            canAcquireCais = false;

            // There are three cases, set by what the manager has already completed. With no ticket
            // yet, the ticket request runs and then the start-game request. With the ticket only,
            // just the start-game request runs. With both done, the stored game-status bean is
            // returned at once.
            if (!HeartbeatManager.getInstance().isAuthTicketReqSuccess()) {

                HeartbeatManager.getInstance().requestAuthTicket(new HeartHttpCallback<HeartBean>() {
                    @Override
                    public void onSuccess(final HeartBean bean) {

                        // The guard stays cleared through the ticket success and is released only
                        // by this nested start-game request's callbacks.
                        HeartbeatManager.getInstance().requestStartGame(new HeartHttpCallback<HeartBean>() {
                            @Override
                            public void onSuccess(final HeartBean bean1) {

                                canAcquireCais = true;
                                heartbeatCallBack.onResult(bean1);
                            }

                            @Override
                            public void onFailure(final HeartBean bean1) {

                                canAcquireCais = true;
                                heartbeatCallBack.onResult(bean1);
                            }

                            @Override
                            public void onError(final HeartBean bean1) {

                                canAcquireCais = true;
                                heartbeatCallBack.onResult(bean1);

                                // After the caller has its result, a HEART_REQ_ERROR status also
                                // asks the manager to retry, and other error statuses do not.
                                if (bean1.getStatus() == HeartbeatConfig.HEART_REQ_ERROR) {

                                    HeartbeatManager.getInstance().retry();

                                }


                            }
                        });

                    }

                    // A ticket failure ends the chain with no start-game request and no retry.
                    @Override
                    public void onFailure(final HeartBean bean) {

                        canAcquireCais = true;
                        heartbeatCallBack.onResult(bean);
                    }

                    @Override
                    public void onError(final HeartBean bean) {

                        canAcquireCais = true;
                        heartbeatCallBack.onResult(bean);

                        // The retry happens only for HEART_REQ_ERROR, after the guard is released
                        // and the callback has run.
                        if (bean.getStatus() == HeartbeatConfig.HEART_REQ_ERROR) {

                            HeartbeatManager.getInstance().retry();
                        }
                    }
                });


            } else if (!HeartbeatManager.getInstance().isStartGameReqSuccess()) {

                HeartbeatManager.getInstance().requestStartGame(new HeartHttpCallback<HeartBean>() {
                    @Override
                    public void onSuccess(final HeartBean bean) {

                        canAcquireCais = true;
                        heartbeatCallBack.onResult(bean);

                    }

                    @Override
                    public void onFailure(final HeartBean bean) {

                        canAcquireCais = true;
                        heartbeatCallBack.onResult(bean);
                    }

                    @Override
                    public void onError(final HeartBean bean) {

                        canAcquireCais = true;
                        heartbeatCallBack.onResult(bean);

                        if (bean.getStatus() == HeartbeatConfig.HEART_REQ_ERROR) {

                            HeartbeatManager.getInstance().retry();
                        }
                    }
                });

            } else {

                // Both requests succeeded earlier, so the callback runs synchronously on the
                // caller's thread with the manager's stored bean.
                canAcquireCais = true;
                heartbeatCallBack.onResult(HeartbeatManager.getInstance().getGameStatusHeartBean());

            }

        }

    }

    /**
     * 心跳
     *
     * @param heartbeatCallBack
     */
    public static void heartBeat(final HeartbeatCallBack heartbeatCallBack) {

        // While a beat is in flight, later calls are dropped without a callback, so requests from
        // repeated ticks do not overlap.
        if (canAcquireHeartbean) {

            canAcquireHeartbean = false;
            NPExecutor.NetworkIO.execute(new Runnable() {
                @Override
                public void run() {

                    // The body holds openId, appId and appSignature. The signature is computed
                    // from the user id parsed as a long together with HeartbeatConfig.TICKET.
                    String url = NPConst.NPL_BASE_URL + "GameStatus/heartBeat";
                    JSONObject object = new JSONObject();

                    try {

                        object.put("openId", UserInfo.getUserId());
                        object.put("appId", LoginInfo.mPubId);
                        object.put("appSignature", SignatureUtils.signature(Long.valueOf(UserInfo.getUserId()), HeartbeatConfig.TICKET));

                        String result = HttpUtils.postRequest(url, object.toString());
                        HeartBean heartBean = new HeartBean();
                        // Status 200 copies playedTime, leftTime and realName from data when data
                        // is present. Any other status keeps the server's status and message. An
                        // empty body becomes status -3 with message error.
                        if (!TextUtils.isEmpty(result)) {

                            JSONObject obj = new JSONObject(result);
                            int status = obj.optInt("status");

                            if (status == 200) {

                                heartBean.setStatus(status);

                                JSONObject jsonObject = obj.optJSONObject("data");
                                if (jsonObject != null) {

                                    heartBean.setPlayedTime(jsonObject.optLong("playedTime"));
                                    heartBean.setleftTime(jsonObject.optLong("leftTime"));
                                    heartBean.setRealName(jsonObject.optBoolean("realName"));

                                }

                            } else {

                                heartBean.setStatus(status);
                                heartBean.setMsg(obj.optString("message"));

                            }
                        } else {

                            heartBean.setStatus(-3);
                            heartBean.setMsg("error");
                        }

                        // The guard is released before the callback, so a callback that starts
                        // another beat is not dropped. The callback runs on the executor's thread,
                        // not on the main thread.
                        canAcquireHeartbean = true;
                        heartbeatCallBack.onResult(heartBean);

                    } catch (JSONException e) {

                        // On a parse failure the guard is released and the callback hears a parse
                        // error, as HeartbeatManager reports one.
                        canAcquireHeartbean = true;
                        e.printStackTrace();
                        HeartBean heartBean = new HeartBean(-4);
                        heartBean.setMsg("parse_error");
                        heartbeatCallBack.onResult(heartBean);
                    }

                }

            });

        }


    }

    /**
     * Receives the HeartBean results of acquireCais, heartBeat and authTicket.
     */
    public interface HeartbeatCallBack {
        void onResult(HeartBean heartBean);
    }

    /**
     * Generic result callback, through which payCheck delivers its PayCheckResponse on the main
     * thread.
     */
    public interface ResponseCallback<T> {

        void onResult(T t);
    }

    /**
     * Runs on a new thread and posts the result to the main thread. Status 200 gives success plus
     * data. Statuses 140013 to 140017 keep the server status and message plus data. Any other
     * status, an "error" body or one that is no JSON gives -1. An empty body gives -3.
     */
    public static void payCheck(final ResponseCallback<PayCheckResponse> responseCallback, final float account) {

        // Each call starts its own thread with no in-flight guard, so several checks can run side
        // by side.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = NPConst.NPL_BASE_URL + "GameStatus/payCheck";
                JSONObject object = new JSONObject();
                final PayCheckResponse payChekcResponse = new PayCheckResponse();

                try {
                    // account is widened to a double and sent as payAmount. JSONObject.put rejects
                    // NaN and infinite values with a JSONException, which the outer catch turns
                    // into -1.
                    object.put("payAmount", account);

                    String result = HttpUtils.postRequest(url, object.toString());

                    if (!TextUtils.isEmpty(result)) {
                        if (!result.equalsIgnoreCase("error")) {

                            JSONObject obj = new JSONObject(result);
                            LogHelper.log("preCheck response: " + obj.toString());
                            int status = obj.optInt("status");
                            if (status == 200) {
                                payChekcResponse.setStatus(status);
                                payChekcResponse.setMsg("success");

                                try {
                                    // A missing data object leaves jsonObject null, so the optInt
                                    // call throws and the catch replaces the success already set
                                    // with -1 and message error.
                                    JSONObject jsonObject = obj.optJSONObject("data");

                                    int age = jsonObject.optInt("age");
                                    Double paidAmount = jsonObject.optDouble("paidAmount");
                                    Double monthCanPayAmount = jsonObject.optDouble("monthCanPayAmount");

                                    payChekcResponse.setAge(age);
                                    payChekcResponse.setPaidAmount(paidAmount);
                                    payChekcResponse.setMonthCanPayAmount(monthCanPayAmount);
                                } catch (Exception e){
                                    payChekcResponse.setStatus(-1);
                                    payChekcResponse.setMsg("error");
                                }
                                
                            } else if(status == 140013 || status == 140014 || status == 140015 || status == 140016 || status == 140017) {

                                // These statuses keep the server's status and message, but as with
                                // 200, a missing data object drops the whole result to -1.
                                try {
                                    payChekcResponse.setStatus(status);
                                    payChekcResponse.setMsg(obj.optString("message"));

                                    JSONObject jsonObject = obj.optJSONObject("data");

                                    int age = jsonObject.optInt("age");
                                    Double paidAmount = jsonObject.optDouble("paidAmount");
                                    Double monthCanPayAmount = jsonObject.optDouble("monthCanPayAmount");

                                    payChekcResponse.setAge(age);
                                    payChekcResponse.setPaidAmount(paidAmount);
                                    payChekcResponse.setMonthCanPayAmount(monthCanPayAmount);
                                } catch (Exception e){
                                    payChekcResponse.setStatus(-1);
                                    payChekcResponse.setMsg("error");
                                }

                            } else {
                                payChekcResponse.setStatus(-1);
                                payChekcResponse.setMsg("error");
                            }

                        } else {
                            payChekcResponse.setStatus(-1);
                            payChekcResponse.setMsg("error");
                        }
                    } else {
                        payChekcResponse.setStatus(-3);
                        payChekcResponse.setMsg("error");

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    payChekcResponse.setStatus(-1);
                    payChekcResponse.setMsg("error");
                }
                // Each branch above, the error ones included, falls through to this post, which
                // runs the callback on the main thread.
                IUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        responseCallback.onResult(payChekcResponse);
                    }
                });
            }
        }).start();

    }

    /**
     * 返回游戏ticket失败 目前不使用了
     *
     * @param heartbeatCallBack
     */
    @Deprecated
    public static void authTicket(final HeartbeatCallBack heartbeatCallBack) {

        // Resets the manager and reports status -3 synchronously, without making any request.
        HeartbeatManager.getInstance().reset();
        heartbeatCallBack.onResult(new HeartBean(-3));

    }

    /**
     * 内部含有错误码 需要自行处理的
     *
     * @param status
     * @return
     */
    public static boolean isNoHandleHeartStatus(int status) {

        // True for any status outside these five codes, so an unlisted server code counts as one
        // the caller must handle.
        return status != HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME && status != HeartbeatConfig.HEART_CODE_IN_CAIS
                && status != HeartbeatConfig.HEART_CODE_SUCCESS && status != HeartbeatConfig.HEART_REQ_ERROR
                && status != HeartbeatConfig.HEART_CODE_IGNORE_CAIS;
    }


    /**
     * 是否为心跳失败返回码
     *
     * @param status
     * @return
     */
    public static boolean isHeartBeatRespFailureCode(int status) {

        // IGNORE_CAIS, NOT_ALLOWED_LOGIN_IN_TIME and IN_CAIS are listed here. For those three
        // codes this returns true while isNoHandleHeartStatus returns false.
        return status == HeartbeatConfig.HEART_CODE_ERR_SIGNATURE || status == HeartbeatConfig.HEART_CODE_ERR_TICKET
                || status == HeartbeatConfig.HEART_CODE_IGNORE_CAIS || status == HeartbeatConfig.HEART_CODE_ADULT
                || status == HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME || status == HeartbeatConfig.HEART_CODE_IN_CAIS
                || status == HeartbeatConfig.HEART_CODE_NOT_START_GAME || status == HeartbeatConfig.HEART_CODE_SERVER_ERROR;
    }

}
