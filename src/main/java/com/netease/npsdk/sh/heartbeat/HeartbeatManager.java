/*
 * Manages the requests that must succeed before a heartbeat runs: a ticket request and a
 * game-start request. Each runs on the NetworkIO executor, and its outcome is posted back to the
 * main thread through a Handler, where the success flags and the stored game status are updated.
 * Both flags must be set before startHeartbeatTimer will start the HeartbeatWorker. If a request
 * is still missing, retry() starts a one-thread scheduled executor that sends it again; game start
 * follows the ticket because its signature uses the ticket stored in HeartbeatConfig.TICKET.
 * reset() stops both timers and clears the flags and counters.
 */
package com.netease.npsdk.sh.heartbeat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.tool.HttpUtils;
import com.netease.npsdk.sh.tool.SignatureUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @s 心跳管理类
 */
public class HeartbeatManager {

    /**
     * Lazy holder: the instance, with its Context and worker, is created when InnerClass is first
     * loaded on the first call here, and JVM class initialisation runs that only once.
     */
    public static HeartbeatManager getInstance() {
        return InnerClass.INSTANCE;
    }

    private static class InnerClass {
        private static HeartbeatManager INSTANCE = new HeartbeatManager();
    }

    /**
     * Bound to the main looper, so request callbacks reach callers on the UI thread whatever
     * thread the network work ran on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Context mContext;
    /**
     * Retry executor; it is non-null only between startTimer and stopTimer, and each startTimer
     * replaces it.
     */
    private ScheduledThreadPoolExecutor timer;
    public final static long HEARTBEAT_MIN_INTERVAL = 5 * 1000L;
    /**
     * Read when startTimer schedules, so a change only takes effect at the next retry() call.
     */
    public static volatile long RETRY_INTERVAL = 60*1000L;
    public static long HEARTBEAT_INTERVAL = 60*1000L;
    /**
     * When set, executeAuthTicket and executeStartGame do not send their first authSettingRetryNum
     * and startGameSettingRetryNum calls. Instead they sleep 2 s and report a network error.
     */
    public static boolean isAuthNeedRetry = false;
    public static boolean isGameStartNeedRetry = false;
    public static int authSettingRetryNum = 2;
    public static int startGameSettingRetryNum = 2;
    /**
     * Counters for those simulated errors; they are static, so every call shares them, and reset()
     * sets them back to zero.
     */
    private static int authTryTime = 0;
    private static int startGameTryTime = 0;

    /**
     * @s 获取AUTHTICKET的请求有没有成功
     */
    private volatile boolean authTicketReqSuccess = false;
    /**
     * @s gameStart有没有成功
     */
    private volatile boolean startGameReqSuccess = false;

    /**
     * True while a retry executor exists; startTimer sets it and stopTimer clears it.
     */
    private volatile boolean isRetrying = false;

    /**
     * 当前心跳的状态
     */
    HeartBean gameStatusHeartBean = new HeartBean();

    public synchronized boolean isAuthTicketReqSuccess() {
        return authTicketReqSuccess;
    }

    public synchronized boolean isRetrying() {
        return isRetrying;
    }

    public synchronized void setAuthTicketReqSuccess(boolean authTicketReqSuccess) {
        this.authTicketReqSuccess = authTicketReqSuccess;
    }

    public synchronized boolean isStartGameReqSuccess() {
        return startGameReqSuccess;
    }

    public synchronized void setStartGameReqSuccess(boolean startGameReqSuccess) {
        this.startGameReqSuccess = startGameReqSuccess;
    }

    private HeartbeatWorker heartbeatWorker;


    /**
     * Returns the bean stored by the last requestStartGame callback, or an empty HeartBean if no
     * game-start result has arrived yet.
     */
    public HeartBean getGameStatusHeartBean() {
        return gameStatusHeartBean;
    }


    /**
     * The activity context is captured once; it is later used for the broadcasts and to start the
     * heartbeat service.
     */
    private HeartbeatManager() {
        mContext = NPUserCenter.instance().getActivityContext();
        heartbeatWorker = new HeartbeatWorker();
    }

    /**
     * Starts the retry schedule again; startTimer shuts down any existing retry executor first.
     */
    public void retry(){
        startTimer();
    }

    /**
     * @s 重置心跳需要的全部状态
     */

    public void reset(){
        // Stops both the heartbeat worker and the retry executor; stopTimer also clears
        // isRetrying.
        stopHeartbeatTimer();
        stopTimer();
        //重置AUTH与GAMESTART的状态
        authTicketReqSuccess = false;
        startGameReqSuccess = false;
        // With the counters at zero, the next calls go through the full simulated-error sequence
        // again whenever the retry flags are set.
        authTryTime = 0;
        startGameTryTime = 0;
    }

    /**
     * @s 预动作：判断前置请求是否正常
     *
     */
    public boolean preRequestSuccess(){
        // True only when both flags are set; the main-thread callbacks of requestAuthTicket and
        // requestStartGame set them.
        return  isAuthTicketReqSuccess() && isStartGameReqSuccess();
    }

    /**
     * @s 是否需要发送心跳
     */

    public boolean needSendHeartbeat(){
        return  isAuthTicketReqSuccess() && isStartGameReqSuccess();
    }

    /**
     * @s 请求AUTHTICKET
     */
    public void requestAuthTicket(HeartHttpCallback httpCallBack){
        /**
         * @s 开启子线程请求
         */
        NPExecutor.NetworkIO.execute(new Runnable() {
            @Override
            public void run() {
                // The ticket call uses the account post URL plus a separate target path. Each
                // result is posted to the main thread before the caller's callback runs, so flag
                // changes happen on the UI thread.
                executeAuthTicket(NPConst.BASE_URL + "/bs/account/post", "/GameStatus/gameAuth", new HeartHttpCallback<HeartBean>() {
                    @Override
                    public void onSuccess(final HeartBean heartBean) {
                        /**
                         * @s 回调主线程，请求成功更新值
                         */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is set before the caller runs, so a caller that checks
                                // isAuthTicketReqSuccess inside onSuccess sees true.
                                setAuthTicketReqSuccess(true);
                                httpCallBack.onSuccess(heartBean);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final HeartBean  heartBean) {
                        /**
                         * @s 回调主线程，更新请求状态
                         */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setAuthTicketReqSuccess(true);
                                httpCallBack.onFailure(heartBean);
                            }
                        });

                    }

                    @Override
                    public void onError(final HeartBean  heartBean) {
                        // An error leaves the flag untouched, so a later retry tick sends the
                        // ticket request again.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                httpCallBack.onError(heartBean);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * @s 请求GAME START
     */
    public synchronized void requestStartGame(HeartHttpCallback httpCallBack){
        /**
         * @s 开启子线程请求
         */
        NPExecutor.NetworkIO.execute(new Runnable() {
            @Override
            public void run() {
                // This request signs with HeartbeatConfig.TICKET, so it depends on a ticket from
                // an earlier successful ticket request.
                executeStartGame(NPConst.NPL_BASE_URL + "GameStatus/startGame", new HeartHttpCallback<HeartBean>() {
                    @Override
                    public void onSuccess(final HeartBean heartBean) {
                        /**
                         * @s 回调主线程，请求成功更新值
                         */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setStartGameReqSuccess(true);
                                // Stored before the caller's onSuccess runs, so
                                // getGameStatusHeartBean already returns this result inside the
                                // callback.
                                gameStatusHeartBean = heartBean;
                                httpCallBack.onSuccess(heartBean);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final HeartBean  heartBean) {
                        /**
                         * @s 回调主线程，更新请求状态
                         */
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setStartGameReqSuccess(true);
                                gameStatusHeartBean = heartBean;
                                httpCallBack.onFailure(heartBean);
                            }
                        });

                    }

                    @Override
                    public void onError(final HeartBean  heartBean) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On error the flag stays false, so a retry tick will try again,
                                // but the stored bean still becomes this error bean with status
                                // -3.
                                gameStatusHeartBean = heartBean;
                                httpCallBack.onError(heartBean);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * @s 重试一次GAMESTART失败,需要处理的状态
     * @param status
     */
    public void onRetryGameStartFailure (int status){
        // Only HEART_CODE_IN_CAIS gets special handling, as a broadcast; every other failure
        // status still starts the heartbeat service.
        switch (status){
            case HeartbeatConfig.HEART_CODE_IN_CAIS:
                //InCais
                if(UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0) {
                    // Users who are verified but not adult get the InCais action; all other users
                    // get InCais_no_auth.
                    Intent intent_cais = new Intent();
                    intent_cais.setAction("InCais" + IUtils.getMiddleAppid());
                    mContext.sendBroadcast(intent_cais);
                }else{
                    Intent intent_cais_auth = new Intent();
                    intent_cais_auth.setAction("InCais_no_auth" + IUtils.getMiddleAppid());
                    mContext.sendBroadcast(intent_cais_auth);
                }
                break;
            default:
                //其他状态开启心跳流程
                HeartbeatUtils.startHeartbeatService(mContext);
        }
    }


    /**
     * @s 立即启动心跳定时器
     */
    public void startHeartbeatTimerNow(){
        // Unlike startHeartbeatTimer, this method and the delayed one do not check the
        // prerequisite flags.
        heartbeatWorker.startTimerNow();
    }

    /**
     *  @s 延迟一段时间后启动心跳定时器
     **/
    public void startHeartbeatTimerInitialDelay(long delay){
        heartbeatWorker.startTimerDelay(delay);
    }

    /**
     * @s 前置请求都成功时启动心跳定时器
     */

    public void startHeartbeatTimer(){
        // Does nothing when either prerequisite flag is false.
        if(isAuthTicketReqSuccess() && isStartGameReqSuccess()) {
            heartbeatWorker.startTimer();
        }
    }

    /**
     * @s 停止心跳定时器
     */

    public void stopHeartbeatTimer(){
        heartbeatWorker.stopTimer();
    }

    /**
     *   ticket、 gamestart重试
     */
    private void startTimer(){
        LogHelper.log("result++ timer start");
        // Shutting down the previous executor first keeps at most one retry schedule alive.
        stopTimer();
        isRetrying = true;
//        初始化线程池
        timer = new ScheduledThreadPoolExecutor(1);
        // The first tick comes after one full RETRY_INTERVAL, not at once. With the default 60000
        // ms, retries run at 60 s, 120 s and so on until stopTimer.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                LogHelper.log("result++ trigger");
                timerTrigger();
            }
        }, RETRY_INTERVAL, RETRY_INTERVAL,TimeUnit.MILLISECONDS);
    }

    /**
     * @s 重试未成功的AUTHTICKET与GAMESTART请求
     */

    private void timerTrigger(){
        // Runs on the executor thread. If no user is logged in the tick is skipped and the timer
        // keeps firing. The requests go to NetworkIO, and their callbacks arrive on the main
        // thread.
        if(IUtils.getLoginFlag()) {//判断用户是否已经登录
            if(!getInstance().isAuthTicketReqSuccess()){
                // The ticket is requested first, and game start only afterwards, because its
                // signature needs the new ticket. onError is not overridden, so a network error
                // leaves the timer running for the next tick.
                requestAuthTicket(new HeartHttpCallback<HeartBean>() {
                    @Override
                    public void onSuccess(HeartBean bean) {
                        // If game start had already succeeded, nothing stops the timer here. Later
                        // ticks find both flags set and send nothing.
                        if(!getInstance().isStartGameReqSuccess()){
                            requestStartGame(new HeartHttpCallback<HeartBean>() {
                                @Override
                                public void onSuccess(HeartBean  bean) {
                                    //关闭定时器，开启心跳流程
                                    stopTimer();
                                    HeartbeatUtils.startHeartbeatService(mContext);
                                }

                                @Override
                                public void onFailure(HeartBean  bean) {
                                    //关闭定时器，处理失败策略
                                    stopTimer();
                                    onRetryGameStartFailure(bean.getStatus());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(HeartBean bean) {
                        // A ticket failure ends retrying without attempting game start.
                        stopTimer();
                    }
                });

            }else if(!getInstance().isStartGameReqSuccess()){
                // The ticket already succeeded, so only game start is retried, with the same
                // stop-then-branch handling as above.
                requestStartGame(new HeartHttpCallback<HeartBean>() {
                    @Override
                    public void onSuccess(HeartBean bean) {
                        //关闭定时器，开启心跳流程
                        stopTimer();
                        HeartbeatUtils.startHeartbeatService(mContext);
                    }

                    @Override
                    public void onFailure(HeartBean  bean) {
                        //关闭定时器，处理失败策略
                        stopTimer();
                        onRetryGameStartFailure(bean.getStatus());
                    }
                });
            }
        }

    }


    private void stopTimer(){
        // Cleared even when no executor exists, so isRetrying is false after any stop.
        isRetrying = false;
        if(timer!=null) {
            LogHelper.log("result++ timer stop");
            try{
                // shutdownNow cancels future ticks and tries to interrupt a tick in progress. Any
                // exception is swallowed, so timer is still set to null.
                timer.shutdownNow();
            }catch (Exception e){

            }
            timer = null;
        }
    }

    /**
     * @s ticket请求
     * @param url
     * @param target
     */

    public static void executeAuthTicket(String url, String target, HeartHttpCallback<HeartBean> httpCallBack){
        JSONObject obj;
        HeartBean heartBean = new HeartBean();
        // Example with authSettingRetryNum 2: calls 1 and 2 sleep 2 s and report -3 through
        // onError, call 3 resets the counter and sends the real request, and call 4 starts
        // counting again.
        if(isAuthNeedRetry){
            if(authTryTime < authSettingRetryNum){
                authTryTime++;
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                heartBean.setStatus(-3);
                heartBean.setMsg("network_error");
                httpCallBack.onError(heartBean);
                return;
            }
            authTryTime = 0;
        }

        // The body is an empty JSON object. A null or empty response counts as a network error
        // (-3, onError).
        String result = HttpUtils.postRequestNP(url, target, new JSONObject().toString());
        if(!TextUtils.isEmpty(result)){
            try{
                obj = new JSONObject(result);
                int status = obj.optInt("status");

                // Only status 200 counts as success. A missing status reads as 0 through optInt
                // and goes to onFailure with the server message.
                if(status == 200){
                    heartBean.setStatus(status);
                    //获取ticket
                    JSONObject jsonObject =  obj.optJSONObject("data");
                    if(jsonObject!=null){
                        // Stored globally for the signature in executeStartGame. A 200 response
                        // without a data object still succeeds but keeps the previous ticket.
                        HeartbeatConfig.TICKET = jsonObject.optString("ticket");
                        LogHelper.log("ticket+++++++++++++"+(TextUtils.isEmpty(HeartbeatConfig.TICKET) ? "empty" : "received"));
                    }
                    httpCallBack.onSuccess(heartBean);
                }else{
                    heartBean.setStatus(status);
                    //返回的错误码
                    heartBean.setMsg(obj.optString("message"));
                    httpCallBack.onFailure(heartBean);
                }
            }catch (JSONException e){
                // An unparseable response counts as a failure (-4), not an error, so under the
                // retry timer it stops the schedule instead of waiting for another tick.
                heartBean.setStatus(-4);
                heartBean.setMsg("parse_error");
                httpCallBack.onFailure(heartBean);
            }
        }else{
            heartBean.setStatus(-3);
            heartBean.setMsg("network_error");
            httpCallBack.onError(heartBean);
        }

    }


    /**
     * @s gamestart请求
     * @param url
     */

    public static void executeStartGame(String url, HeartHttpCallback httpCallBack){
        JSONObject obj;
        HeartBean heartBean = new HeartBean();
        JSONObject object;
        try {
            // Uses the same simulated-error counting as executeAuthTicket, with startGameTryTime
            // and startGameSettingRetryNum.
            if(isGameStartNeedRetry){
                if(startGameTryTime < startGameSettingRetryNum){
                    startGameTryTime++;
                    try {
                        Thread.sleep(2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    heartBean.setStatus(-3);
                    heartBean.setMsg("network_error");
                    httpCallBack.onError(heartBean);
                    return;
                }
                startGameTryTime = 0;
            }
            object = new JSONObject();
            object.put("openId", UserInfo.getUserId());
            object.put("appId", LoginInfo.mPubId);
            // The signature is built from the user id, read as a number, and the ticket stored by
            // executeAuthTicket.
            object.put("appSignature", SignatureUtils.signature(Long.valueOf(UserInfo.getUserId()), HeartbeatConfig.TICKET));
            LogHelper.log("requestParmas+++++++++"+object.toString());
        } catch (JSONException e) {
            heartBean.setStatus(-4);
            heartBean.setMsg("parse_error");
            // If the body cannot be built, the method reports -4 through onFailure and sends
            // nothing.
            httpCallBack.onFailure(heartBean);
            return ;
        }

        // Unlike the ticket call, this one uses postRequest with the full URL and no separate
        // target.
        String result = HttpUtils.postRequest(url, object.toString());
        if(!TextUtils.isEmpty(result)){
            try{
                obj = new JSONObject(result);
                int status = obj.optInt("status");
                if(status == 200){
                    heartBean.setStatus(status);
                    //业务逻辑处理
                    JSONObject jsonObject =  obj.optJSONObject("data");
                    // Missing data fields fall back to 0 for the times and false for realName.
                    if(jsonObject!=null){
                        heartBean.setPlayedTime(jsonObject.optLong("playedTime"));
                        heartBean.setleftTime(jsonObject.optLong("leftTime"));
                        heartBean.setRealName(jsonObject.optBoolean("realName"));
                    }
                    httpCallBack.onSuccess(heartBean);

                }else{
                    heartBean.setStatus(status);
                    //返回的错误码
                    heartBean.setMsg(obj.optString("message"));
                    httpCallBack.onFailure(heartBean);
                }
            }catch (JSONException e){
                heartBean.setStatus(-4);
                heartBean.setMsg("parse_error");
                httpCallBack.onFailure(heartBean);
            }
        }else{
            // Under the retry timer, this -3 onError path keeps the schedule running.
            heartBean.setStatus(-3);
            heartBean.setMsg("network_error");
            httpCallBack.onError(heartBean);
        }

    }
}
