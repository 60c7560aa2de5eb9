/*
 * All state is static: the game's one listener and the extra objects passed with login and logout
 * are kept here and handed back on each callback of sNPLoginListener. setLoginListener has to run
 * before login, logout or pay results arrive, because the callbacks call sLoginListener directly.
 * onCreate starts the SDK and reports the end of its config load.
 */
package com.netease.nusdk.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.npsdk.analysis.NpAnalysis;
import com.netease.npsdk.helper.NPPayInfo;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.pay.NPPayListener;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.callback.NeInitCallBack;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPRoleInfo;
import com.netease.npsdk.usercenter.NPSubmitRoleListener;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

/**
 * The game's view of the SDK: each call goes on to NPSDKHelper, and each SDK result comes back
 * to the game's listener. Where the SDK ends a call without a callback (pay or logout while
 * logged out), the game's listener hears of it here.
 */
public class NEOnlineHelper {

    /**
     * Third-party init runs once per process, even when onCreate runs for several activities.
     * NPSDKHelper.init runs on every call.
     */
    private static boolean sThirdPartyDone = false;
    private static NEOnlineLoginListener sLoginListener;
    /**
     * This holds the customParams of the latest login. A second login replaces it, and every later
     * loginSuccess, loginFail or loginUiClose returns the current value.
     */
    private static Object sLoginExtra = "";
    /**
     * logoutSuccess returns the latest logout's customParams even when the session ends without a
     * call to logout(), and "" before any such call.
     */
    private static Object sLogoutExtra = "";

    /**
     * The SDK's answers to a login, and to every later end of the session, for the game.
     */
    private static final NPLoginListener sNPLoginListener = new NPLoginListener() {
        @Override
        public void loginSuccess(NPUserInfo info) {
            String userId = String.valueOf(info.getUserId());
            // The user id is passed in both the first and the fourth position. The two manifest
            // ids from IUtils go in between and are "0" when missing.
            NEOnlineUser user = new NEOnlineUser(userId, String.valueOf(IUtils.getMiddleAppid()),
                    String.valueOf(IUtils.getMiddleChannelId()), userId, info.getSessionId(), info.getUserName());
            sLoginListener.onLoginSuccess(user, sLoginExtra);
        }

        @Override
        public void loginFail(String msg) {
            sLoginListener.onLoginFailed(msg, sLoginExtra);
        }

        @Override
        public void logoutSuccess(int code, String msg) {
            LogHelper.log("NEOnlineHelper logout " + code + " " + msg);
            sLoginListener.onLogout(sLogoutExtra);
        }

        @Override
        public void loginUiClose() {
            // Closing the login UI reaches the game as a failed login with the message "cancel".
            sLoginListener.onLoginFailed("cancel", sLoginExtra);
        }
    };

    public static void onCreate(Activity activity, final NEOnlineInitListener listener) {
        if (!sThirdPartyDone) {
            sThirdPartyDone = true;
            NPSDKHelper.initThirdParty(activity);
        }
        NPSDKHelper.init(activity);
        // The SDK keeps the end of its own config load to itself: a load of the same config tells
        // the game.
        LoginInfo.initLoginConfig(activity, new NeInitCallBack() {
            @Override
            public void onInitSuccess() {
                LogHelper.log("NEOnlineHelper init success");
                // The game gets "success" with "", or "fail" with the SDK's message.
                listener.onResponse("success", "");
            }

            @Override
            public void onInitFail(String msg) {
                LogHelper.log("NEOnlineHelper init fail " + msg);
                listener.onResponse("fail", msg);
            }
        });
    }

    public static void onPause(Activity activity) {
        NPSDKHelper.onPause(activity);
    }

    public static void onResume(Activity activity) {
        NPSDKHelper.onResume(activity);
    }

    public static void onStop(Activity activity) {
        NPSDKHelper.onStop(activity);
    }

    public static void onRestart(Activity activity) {
        // The float view is shown again only while the in-memory login flag is set. After a
        // logout, onRestart does nothing.
        if (IUtils.getLoginFlag()) {
            NPSDKHelper.showFloatView(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        NPSDKHelper.onDestroy(activity);
    }

    public static void setLoginListener(Activity activity, NEOnlineLoginListener listener) {
        // This replaces the single listener used for all later login, logout and pay-less session
        // callbacks.
        sLoginListener = listener;
    }

    public static void login(Activity activity, Object customParams) {
        // The extra is stored before login starts, so callbacks that arrive at any time afterward
        // carry it.
        sLoginExtra = customParams;
        NPSDKHelper.login(activity, sNPLoginListener);
    }

    public static void logout(Activity activity, Object customParams) {
        sLogoutExtra = customParams;
        // The flag is read before NPSDKHelper.logout, because a successful logout clears it. The
        // check below must see the state the game called in. When the game was logged in, onLogout
        // comes later through logoutSuccess.
        boolean loggedIn = IUtils.getLoginFlag();
        NPSDKHelper.logout(activity);
        if (!loggedIn) {
            sLoginListener.onLogout(customParams);
        }
    }

    /**
     * The game names its role and server; without ids of their own, the names are the ids.
     */
    public static void setRoleData(Activity activity, String roleName, String roleLevel, String serverName, String roleId, String serverId) {
        // TextUtils.isEmpty treats null and "" alike. Example: roleId "" and roleName "Hero" send
        // "Hero" as the id, and the same holds for serverId and serverName.
        NPRoleInfo role = new NPRoleInfo(TextUtils.isEmpty(roleId) ? roleName : roleId, roleName, roleLevel,
                TextUtils.isEmpty(serverId) ? serverName : serverId, serverName);
        // The result is only logged. The game gets no callback for this submit.
        NPSDKHelper.submitRoleInfo(activity, role, new NPSubmitRoleListener() {
            @Override
            public void onSuccess(String msg) {
                LogHelper.log("NEOnlineHelper role submitted: " + msg);
            }

            @Override
            public void onFailure(String msg) {
                LogHelper.e("NEOnlineHelper role not submitted: " + msg);
            }
        });
    }

    /**
     * key "submitEvent": value is an event for the analytics; "setUpdateRoleLevel",
     * "setCreateGameRole", "setRoleData": the NPSDKHelper call of that name (a level, a role JSON).
     */
    public static void setData(Activity activity, String key, String value) {
        // A String switch on a null key throws NullPointerException.
        switch (key) {
            case "submitEvent":
                NpAnalysis.getInstance(activity).AnalysisEvent(value);
                break;
            case "setUpdateRoleLevel":
                try {
                    // Example: "12" sets level 12. "12a" is only logged, and nothing is sent.
                    NPSDKHelper.setUpdateRoleLevel(Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    LogHelper.e("NEOnlineHelper setData: not a level: " + value);
                }
                break;
            case "setCreateGameRole":
                NPSDKHelper.setCreateGameRole(value);
                break;
            case "setRoleData":
                NPSDKHelper.setRoleData(value);
                break;
            default:
                // An unknown key is only logged.
                LogHelper.e("NEOnlineHelper setData: unknown key " + key);
                break;
        }
    }

    /**
     * price is in the SDK's unit (fen) per item. The game's id of the order is its order number.
     */
    public static void pay(Activity activity, int price, String productName, String productId, String currency,
                           int count, String gameId, String extra, final NEOnlinePayResultListener listener) {
        NPPayInfo payInfo = new NPPayInfo();
        payInfo.mProductId = productId;
        payInfo.productName = productName;
        // The cast comes before the multiply so the total cannot overflow int. Example: 600 fen
        // times 3 items gives productPrice 1800.
        payInfo.productPrice = (long) price * count;
        payInfo.orderid = gameId;
        payInfo.callbackInfo = extra;
        payInfo.callbackURL = "";
        payInfo.mCurrentcyType = currency;
        // The flag is read once before pay, so both reports below use the state at call time.
        boolean loggedIn = IUtils.getLoginFlag();
        if (loggedIn) {
            // onOderNo comes before pay starts, only while logged in, and carries the game's own
            // gameId.
            listener.onOderNo(gameId);
        }
        NPSDKHelper.pay(activity, payInfo, new NPPayListener() {
            @Override
            public void paySuccess(String orderNo) {
                listener.onSuccess(orderNo);
            }

            @Override
            public void payFail(int code, String msg) {
                LogHelper.log("NEOnlineHelper pay failed " + code + " " + msg);
                // The game gets only the numeric code as a string. The message is only logged.
                listener.onFailed(String.valueOf(code));
            }
        });
        if (!loggedIn) {
            // This fires after NPSDKHelper.pay has returned. "not_login" takes the place where
            // payFail would put a number.
            listener.onFailed("not_login");
        }
    }
}
