package jp.ne.obbelor.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.applog.AppLog;
import com.netease.mobidroid.DATracker;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.nusdk.helper.NEOnlineHelper;
import com.netease.nusdk.helper.NEOnlineUser;
import com.netease.npsdk.stub.server.StandInServer;
import com.reyun.tracking.sdk.Tracking;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameRun;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.ne.obbelor.libs.account.netease.NetEaseAccount;
import jp.ne.obbelor.libs.purchasing.implement.AmbStoreController;
import jp.ne.obbelor.libs.tracking.netease.NetEaseTracking;

/**
 * The game's calls into the SDK (as its native code makes them) and the answers that come back to
 * the game's classes, which pass them on to the native code.
 */
@RunWith(RobolectricTestRunner.class)
public class GameGlueTest {

    /**
     * Answers in order of arrival. Tests index it from 0 and wait on its size for answers that
     * come later.
     */
    private final List<String> heard = new ArrayList<>();
    private ActivityController<AppActivity> controller;
    private Activity activity;

    /** The game's account class, recording what it hears before passing it on. */
    private class Account extends NetEaseAccount {
        @Override
        public void onLoginSuccess(NEOnlineUser user, Object extra) {
            // A login is recorded as, e.g., "login 10001 10001 session-1 player <product code>
            // Login".
            heard.add("login " + user.getId() + " " + user.getChannelUserId() + " " + user.getToken() + " "
                    + user.getUserName() + " " + user.getProductCode() + " " + extra);
            // Each override calls super after recording, so the game's own forwarding to native
            // code still runs and tearDown checks it.
            super.onLoginSuccess(user, extra);
        }

        @Override
        public void onLoginFailed(String error, Object extra) {
            heard.add("failed " + error + " " + extra);
            super.onLoginFailed(error, extra);
        }

        @Override
        public void onLogout(Object extra) {
            heard.add("logout " + extra);
            super.onLogout(extra);
        }
    }

    /** The game's store class, recording what it hears before passing it on. */
    private class Store extends AmbStoreController {
        @Override
        public void onSuccess(String orderNo) {
            heard.add("paid " + orderNo);
            super.onSuccess(orderNo);
        }

        @Override
        public void onFailed(String status) {
            heard.add("pay failed " + status);
            super.onFailed(status);
        }

        @Override
        public void onOderNo(String orderNo) {
            heard.add("order " + orderNo);
            super.onOderNo(orderNo);
        }
    }

    /**
     * With a null target this writes a static field.
     */
    private static void set(Class<?> c, Object target, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Before
    public void setUp() throws Exception {
        controller = GameRun.launch(true);
        activity = controller.get();
        // Login answers from the SDK go to this recording Account.
        NEOnlineHelper.setLoginListener(activity, new Account());
        // The store is wired in by reflection: its private _mainActivity gets the activity, and
        // the static _instance (null target) gets the store.
        Store store = new Store();
        set(AmbStoreController.class, store, "_mainActivity", activity);
        set(AmbStoreController.class, null, "_instance", store);
    }

    @After
    public void tearDown() throws Exception {
        // Pauses, stops and destroys in lifecycle order before draining, so answers posted during
        // teardown are drained too.
        controller.pause().stop().destroy();
        // Every answer reached the game's native code on the GL thread.
        GameRun.drainGL();
        assertTrue(GameRun.glErrors.isEmpty());
    }

    /** A player logged in on the stand-in server. */
    private StandInServer.Account loggedIn() throws Exception {
        StandInServer.Account a = GameRun.server().addAccount("player" + System.nanoTime(), "secret");
        // The session is derived from the id, e.g. id 7 gives "session-7".
        a.session = "session-" + a.id;
        // Writes logged-in, verified and adult state straight into UserInfo and IUtils, with no
        // login round trip.
        UserInfo.setUserId(a.id);
        UserInfo.setUserName(a.name);
        UserInfo.setSessionId(a.session);
        UserInfo.setVerified(1);
        UserInfo.setAdult(1);
        a.age = 30;
        IUtils.setLoginFlag(true);
        return a;
    }

    @Test
    public void login_answersReachTheGame() throws Exception {
        // login() runs first so the SDK holds the glue's listener, which the test then calls
        // directly.
        NetEaseAccount.login();
        NPLoginListener sdk = NPUserCenter.instance().getLoginListener();
        sdk.loginSuccess(new NPUserInfo(10001L, "player", "session-1", ""));
        sdk.loginFail("wrong password");
        sdk.loginUiClose();
        // Id and channel user id both come out as 10001, and the product code is whatever
        // IUtils.getMiddleAppid() returns.
        assertEquals("login 10001 10001 session-1 player " + IUtils.getMiddleAppid() + " Login", heard.get(0));
        assertEquals("failed wrong password Login", heard.get(1));
        // Closing the login UI reaches the game as a failure with error "cancel".
        assertEquals("failed cancel Login", heard.get(2));
    }

    @Test
    public void logout_loggedOutAndLoggedIn() throws Exception {
        // With nobody logged in, the logout answer arrives at once, together with the
        // not-logged-in toast.
        NetEaseAccount.logout();
        assertEquals("logout Logout", heard.get(0));
        assertEquals(activity.getString(activity.getResources().getIdentifier("toastmsg_user_notlogin", "string",
                activity.getPackageName())), ShadowToast.getTextOfLatestToast());

        loggedIn();
        NetEaseAccount.login();
        NetEaseAccount.logout();
        // Once logged in, the second logout answers later, so the test waits for the second entry.
        GameRun.waitFor(() -> heard.size() == 2);
        assertEquals("logout Logout", heard.get(1));
        assertFalse(IUtils.getLoginFlag());
    }

    @Test
    public void uploadPlayerInfo_roleReachesServer() throws Exception {
        StandInServer.Account a = loggedIn();
        NetEaseAccount.uploadPlayerInfo("Hero", "12", "Server 1");
        GameRun.waitFor(() -> a.roles.containsKey("Server 1/Hero"));
        assertEquals("12", a.roles.get("Server 1/Hero")[1]);
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Returns the last key in the map's iteration order, or null when there are no orders.
     */
    private String lastOrder() throws Exception {
        String last = null;
        for (String id : GameRun.server().orders.keySet()) {
            last = id;
        }
        return last;
    }

    @Test
    public void purchase_orderNumberThenUnpaid() throws Exception {
        // An empty product id is refused with false and sends no answer, which is why the next
        // failure is heard.get(0).
        assertFalse(AmbStoreController.purchase("", "Gems", 600, "order-0", "x"));
        // Without a login the call still returns true, but the store answers "not_login".
        assertTrue(AmbStoreController.purchase("gem.60", "Gems", 600, "order-1", "x"));
        assertEquals("pay failed not_login", heard.get(0));

        loggedIn();
        assertTrue(AmbStoreController.purchase("gem.60", "Gems", 600, "order-2", "x"));
        // After login, the order number answer comes first.
        assertEquals("order order-2", heard.get(1));
        // The player picks Alipay on the SDK's pay screen; Alipay answers unpaid.
        GameRun.waitFor(() -> activity.getFragmentManager().findFragmentByTag("NePayFragment") != null);
        // Moves the looper clock two seconds, so delayed work posted while the dialog opens runs
        // before its views are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View pay = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NePayFragment")).getDialog()
                .getWindow().getDecorView();
        ((ViewGroup) pay.findViewById(id("sdk_pay_button"))).getChildAt(0).performClick();
        pay.findViewById(id("ok")).performClick();
        GameRun.waitFor(() -> heard.size() == 3);
        assertEquals("pay failed 3", heard.get(2));
        // Status 3 is passed through unchanged, and the server's order stays unpaid.
        assertFalse(GameRun.server().orders.get(lastOrder()).paid);
    }

    @Test
    public void tracking_reachesAnalytics() throws Exception {
        NetEaseTracking.setEvent("tutorial_done");
        assertTrue(Tracking.events.contains("event tutorial_done"));
        assertTrue(DATracker.events.contains("trackEvent tutorial_done"));

        // Metadata is changed, then IUtils.init rereads it; channel 7 sends role data nowhere.
        GameRun.metaData().putString("com.npsdk.middlechannelid", "7");
        IUtils.init(activity);
        // Cleared so that the emptiness check counts only this setData call.
        AppLog.events.clear();
        NetEaseTracking.setData("setUpdateRoleLevel", "5");
        assertTrue(AppLog.events.isEmpty());

        // Channel 32 (Toutiao) reports roles to AppLog.
        GameRun.metaData().putString("com.npsdk.middlechannelid", "32");
        IUtils.init(activity);
        NetEaseTracking.setData("setUpdateRoleLevel", "5");
        NetEaseTracking.setData("setCreateGameRole", "{\"RoleId\":\"r1\"}");
        NetEaseTracking.setData("setRoleData", "{\"RoleLevel\":\"6\"}");
        // The level string "5" becomes the number 5, keys are lowercased (RoleId to roleid,
        // RoleLevel to rolelevel), and "6" stays a string.
        assertEquals("update_level {\"level\":5}", AppLog.events.get(0));
        assertEquals("create_gamerole {\"roleid\":\"r1\"}", AppLog.events.get(1));
        assertEquals("set_role_data {\"rolelevel\":\"6\"}", AppLog.events.get(2));
        // A level that is no number, and a key the SDK has no call for, reach nothing.
        NetEaseTracking.setData("setUpdateRoleLevel", "high");
        NetEaseTracking.setData("vip", "3");
        // Still three events: the non-numeric level and the unknown key add none.
        assertEquals(3, AppLog.events.size());
    }
}
