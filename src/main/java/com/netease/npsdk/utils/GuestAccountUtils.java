/*
 * One SharedPreferences file with one key stores the guest token string and gives it back.
 */
package com.netease.npsdk.utils;

import android.content.Context;

/**
 * The device's guest record "userId,session", kept apart from the account records so that the
 * guest can come back after the accounts are cleared.
 */
public class GuestAccountUtils {

    private static final String PREFS = "NPGuestToken";
    private static final String KEY = "guestToken";

    public static void saveGuestToken(Context context, String token) {
        // commit() writes to disk before it returns, so the token survives even if the process
        // ends right after. It blocks the calling thread during that write.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).commit();
    }

    /** "" when none is saved. */
    public static String readGuestToken(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }
}
