/*
 * Wraps one private SharedPreferences file in static methods, and every write is committed
 * synchronously. A login is recorded from UserInfo's current values. The history is one JSON array
 * string: loadHistoryAccount parses it into NPUserCenter's shared list. The update and delete
 * methods edit a list the caller passes in place, then rewrite the whole array. A caller that
 * changes the list must save through these methods, or the stored history will not match it.
 */
package com.netease.npsdk.sh.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.npsdk.sh.login.bean.User;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.LogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The saved login (for auto-login), the saved guest pair and the history of accounts, in
 * SharedPreferences. Absent strings read as "".
 */
public class AccountUtil {

    /**
     * Every key below lives in this one file; renaming it or any key leaves already saved values
     * unread.
     */
    private static final String PREFS = "NPAccount";
    private static final String LOGIN_FLAG = "loginFlag";
    private static final String LOGIN_TOKEN = "loginToken";
    private static final String LOGIN_UID = "loginUid";
    private static final String LOGIN_TYPE = "loginType";
    private static final String ACCOUNT = "account";
    private static final String GUEST_ACCOUNT = "guestAccount";
    private static final String GUEST_PWD = "guestPwd";
    private static final String HISTORY = "history";

    /**
     * Each call opens a new editor, so keys written together stay consistent only inside a single
     * edit chain.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The account of the current user, or its user name when it has none. */
    private static String currentAccount() {
        String account = UserInfo.getAccount();
        // TextUtils.isEmpty covers both null and "", so a guest with account "" and user name g123
        // is saved as g123.
        return TextUtils.isEmpty(account) ? UserInfo.getUserName() : account;
    }

    /**
     * true: saves the current user for auto-login; false: clears the saved login (flag and
     * token) after a login that did not complete.
     */
    public static void recordAccount(Context context, boolean login) {
        // The five keys go in one commit, so flag, token, uid, type and account are stored
        // together; commit blocks until the write finishes.
        if (login) {
            prefs(context).edit()
                    .putBoolean(LOGIN_FLAG, true)
                    .putString(LOGIN_TOKEN, UserInfo.getSessionId())
                    .putString(LOGIN_UID, String.valueOf(UserInfo.getUserId()))
                    .putInt(LOGIN_TYPE, UserInfo.getLoginType())
                    .putString(ACCOUNT, currentAccount())
                    .commit();
        } else {
            // Only flag and token change; uid, type and account keep their last values.
            prefs(context).edit().putBoolean(LOGIN_FLAG, false).putString(LOGIN_TOKEN, "").commit();
        }
    }

    public static boolean getLoginFlag(Context context) {
        // false when nothing was ever saved.
        return prefs(context).getBoolean(LOGIN_FLAG, false);
    }

    public static void setLoginFlag(Context context, boolean flag) {
        // Writes only the flag; the token stays as it was.
        prefs(context).edit().putBoolean(LOGIN_FLAG, flag).commit();
    }

    public static String getLoginToken(Context context) {
        // "" when no login was saved, or after recordAccount(false).
        return prefs(context).getString(LOGIN_TOKEN, "");
    }

    public static void setLoginToken(Context context, String token) {
        prefs(context).edit().putString(LOGIN_TOKEN, token).commit();
    }

    public static String getLoginUid(Context context) {
        // The id is stored as the decimal string of the long, e.g. 10001 as "10001"; "" if never
        // saved.
        return prefs(context).getString(LOGIN_UID, "");
    }

    public static int getLoginType(Context context) {
        // 0 when never saved.
        return prefs(context).getInt(LOGIN_TYPE, 0);
    }

    public static String getAccount(Context context) {
        return prefs(context).getString(ACCOUNT, "");
    }

    public static void setAccount(Context context, String account) {
        prefs(context).edit().putString(ACCOUNT, account).commit();
    }

    /** The guest pair; ("", "") clears it. */
    public static void recordGuestAccount(Context context, String account, String pwd) {
        // Both keys go in one commit, so account and password always change together.
        prefs(context).edit().putString(GUEST_ACCOUNT, account).putString(GUEST_PWD, pwd).commit();
    }

    public static String getGuestAccount(Context context) {
        // "" when no guest pair is saved.
        return prefs(context).getString(GUEST_ACCOUNT, "");
    }

    public static String getGuestPwd(Context context) {
        return prefs(context).getString(GUEST_PWD, "");
    }

    /** Puts the saved history into NPUserCenter.instance().accountList, latest first. */
    public static void loadHistoryAccount(Context context) {
        // The shared list is cleared and refilled in place, so anyone already holding this
        // reference sees the new contents.
        LinkedList<User> list = NPUserCenter.instance().accountList;
        list.clear();
        try {
            // A missing history reads as "[]" and gives an empty list instead of an exception.
            JSONArray array = new JSONArray(prefs(context).getString(HISTORY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // optString and optInt return "" and 0 for missing fields, so an entry that lacks
                // a field still loads.
                list.add(new User(o.optString("uid"), o.optString("token"), o.optInt("loginType"),
                        o.optString("account"), o.optString("userName")));
            }
        } catch (JSONException e) {
            // A malformed string or entry stops the loop. Entries parsed before it stay in the
            // list, the rest are dropped, and nothing is thrown to the caller.
            LogHelper.log("loadHistoryAccount: " + e);
        }
    }

    /** Puts the current user at the head of the list (one entry per user id) and saves it. */
    public static void updateHistoryAccount(Context context, LinkedList<User> list) {
        // Uses the same decimal form that save writes, so the uid comparison matches stored
        // entries.
        String uid = String.valueOf(UserInfo.getUserId());
        // Every matching entry is removed before addFirst, which keeps one entry per uid; e.g. [B,
        // A, C] becomes [A, B, C] after A logs in again.
        removeWhere(list, uid, true);
        list.addFirst(new User(uid, UserInfo.getSessionId(), UserInfo.getLoginType(),
                currentAccount(), UserInfo.getUserName()));
        save(context, list);
    }

    public static void deleteAccount(Context context, LinkedList<User> list, String account) {
        // Matches on account, not uid, and drops every entry with that account; account must be
        // non-null.
        removeWhere(list, account, false);
        save(context, list);
    }

    /** A changed binding changes the account: the user's entry goes until the next login. */
    public static void deleteByUserIdOnChangeBind(Context context, LinkedList<User> list, String uid) {
        removeWhere(list, uid, true);
        save(context, list);
    }

    /**
     * Iterator.remove drops entries during the walk. value must be non-null because equals is
     * called on it; byUid true compares uid, false compares account.
     */
    private static void removeWhere(LinkedList<User> list, String value, boolean byUid) {
        Iterator<User> it = list.iterator();
        while (it.hasNext()) {
            User user = it.next();
            if (value.equals(byUid ? user.getUid() : user.getAccount())) {
                it.remove();
            }
        }
    }

    private static void save(Context context, LinkedList<User> list) {
        JSONArray array = new JSONArray();
        try {
            for (User user : list) {
                // Each User becomes an object with the same five keys that loadHistoryAccount
                // reads, in list order, so the head stays the latest.
                array.put(new JSONObject()
                        .put("uid", user.getUid())
                        .put("token", user.getToken())
                        .put("loginType", user.getLoginType())
                        .put("account", user.getAccount())
                        .put("userName", user.getUserName()));
            }
        } catch (JSONException e) {
            // On a JSON failure, the entries put before it are still saved below.
            LogHelper.log("saveHistoryAccount: " + e);
        }
        // Replaces the stored history as a whole; an empty list saves "[]".
        prefs(context).edit().putString(HISTORY, array.toString()).commit();
    }
}
