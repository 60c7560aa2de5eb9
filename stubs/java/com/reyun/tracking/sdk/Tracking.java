/*
 * Stand-in for Reyun's Tracking SDK (ad attribution, not to be had here): it records and logs
 * each call it is given; nothing is sent.
 */
package com.reyun.tracking.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Reyun's SDK, which reports to its servers, each call only adds a string to events, e.g.
 * setOrder("t1", "CNY", 6.0f) adds "order t1 CNY 6.0".
 */
public class Tracking {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void initWithKeyAndChannelId(Application application, String appKey, String channelId) {
        record("init " + appKey + " " + channelId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        record("register " + accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        record("login " + accountId);
    }

    public static void setPayment(String transactionId, String paymentType, String currencyType, float currencyAmount) {
        record("payment " + transactionId + " " + paymentType + " " + currencyType + " " + currencyAmount);
    }

    public static void setEvent(String eventName) {
        record("event " + eventName);
    }

    public static void setOrder(String transactionId, String currencyType, float currencyAmount) {
        record("order " + transactionId + " " + currencyType + " " + currencyAmount);
    }

    public static void exitSdk() {
        record("exit");
    }

    private static void record(String event) {
        events.add(event);
        Log.i("Tracking", event);
    }
}
