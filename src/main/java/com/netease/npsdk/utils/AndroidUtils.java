/*
 * Each public getter asks telephony(slot) for a TelephonyManager. Slot 0 always gets the default
 * manager. Other slots get one bound to the slot's subscription id, but only on Android N or
 * later. When no manager can be had, the getters fall back to SIM_STATE_ABSENT or "".
 * getSubscriptionId is package-visible so that ScaddrHelper can use it too.
 */
package com.netease.npsdk.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

/**
 * SIM facts per card slot, read from TelephonyManager. What the app may not read gives "".
 */
public class AndroidUtils {

    public static Context getApplicationContext() {
        return IUtils.getContext();
    }

    /** The subscription of a SIM slot, -1 if there is none or it may not be read. */
    static int getSubscriptionId(int slot) {
        try {
            // Any exception here, such as a denied phone-state permission or a null manager, is
            // turned into -1 like a missing subscription.
            SubscriptionManager sm = (SubscriptionManager) getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            SubscriptionInfo info = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
            return info == null ? -1 : info.getSubscriptionId();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The TelephonyManager of a slot; slot 0 is the default one. */
    private static TelephonyManager telephony(int slot) {
        TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Slot 0 skips the subscription lookup, so it also works below Android N.
        if (slot == 0 || tm == null) {
            return tm;
        }
        int subId = getSubscriptionId(slot);
        // createForSubscriptionId exists only from API 24 (N). Older releases get null for every
        // slot except 0.
        if (subId < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        return tm.createForSubscriptionId(subId);
    }

    public static int getSimState(int slot) {
        TelephonyManager tm = telephony(slot);
        return tm == null ? TelephonyManager.SIM_STATE_ABSENT : tm.getSimState();
    }

    public static String getIMSI(int slot) {
        try {
            // telephony() can return null. The resulting NullPointerException is caught with the
            // other exceptions and gives "".
            String imsi = telephony(slot).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** MCC + MNC of the SIM's operator. */
    public static String getPLMN(int slot) {
        TelephonyManager tm = telephony(slot);
        // Example: an operator with MCC 460 and MNC 01 gives "46001".
        String plmn = tm == null ? null : tm.getSimOperator();
        return plmn == null ? "" : plmn;
    }
}
