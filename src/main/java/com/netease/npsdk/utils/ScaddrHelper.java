/*
 * The slot is mapped to a subscription id through AndroidUtils, and that subscription's SmsManager
 * is asked for the address. Because getSmscAddress needs Android R, older releases and any
 * exception give "".
 */
package com.netease.npsdk.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.SmsManager;

/**
 * The SMS service centre address of a SIM slot; "" where the system does not give it to the app.
 */
public class ScaddrHelper {

    public static String getScaddr(Context context, int slot) {
        int subId = AndroidUtils.getSubscriptionId(slot);
        // A slot without an active subscription (-1) returns "" before SmsManager is touched.
        if (subId < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "";
        }
        try {
            String sca = SmsManager.getSmsManagerForSubscriptionId(subId).getSmscAddress();
            return sca == null ? "" : sca;
        } catch (Exception e) {
            return "";
        }
    }
}
