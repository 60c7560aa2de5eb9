/*
 * Thin entry point that reloads the shared account list from AccountUtil's stored JSON; it only
 * reads preferences and writes nothing.
 */
package com.netease.npsdk.usercenter.info;

import android.content.Context;

import com.netease.npsdk.sh.tool.AccountUtil;

/**
 * The history of accounts shown on the second login screen.
 */
public class HistoryAccountsInfo {

    /** Brings the account list in step with the saved history after a login was recorded. */
    public static void setHistoryAccount(Context context) {
        AccountUtil.loadHistoryAccount(context);
    }
}
