/*
 * Tests returning players, the announcement, logout and switch account, binding and WeChat login.
 * Each test starts from a LoginRig whose server is set to UI type 3 in setUp, so the first login
 * screen is NeBoltrendLoginFragment with account and password fields; the guest test sets type 0
 * instead. The SDK is driven through NPSDKHelper calls and screen taps. The tests then check the
 * string each callback left in rig.calls, the shared preferences, UserInfo, and the Intents the
 * activity started. ComReqTest.useProxy moves requests to another port: 1 makes them fail, and the
 * server's own port restores them.
 */
package com.netease.npsdk.sh.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReqTest;
import com.netease.npsdk.utils.ResourceUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.cocos2dx.cpp.wxapi.WXEntryActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Returning players, the announcement, logout and switch account, account binding and WeChat
 * login, each from NPSDKHelper.login against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {
    /**
     * A fresh rig and server for each test, closed in tearDown.
     */
    private LoginRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new LoginRig();
        rig.server.uiType = 3;
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /** Logs in on the account screen (UI type 3) and returns the game's loginSuccess. */
    private String signIn(BaseFragment screen, String account) throws InterruptedException {
        // Every account in these tests is added with password "pw", so only the account varies.
        rig.type(screen, "account", account);
        rig.type(screen, "password", "pw");
        rig.click(screen, "login");
        return rig.awaitCall("login");
    }

    @Test
    public void autoLoginWithTheSavedTokenAndARefusedToken() throws Exception {
        StandInServer.Account carl = rig.server.addAccount("carl@example.com", "pw");
        // account + password, the first login screen of UI type 3
        rig.login();
        assertEquals("loginSuccess " + carl.id, signIn(rig.await("NeBoltrendLoginFragment"), carl.account));

        rig.calls.clear();
        // The second login uses the token saved by the first. It reaches loginSuccess with no
        // login screen.
        rig.login();
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));
        assertNull(rig.open("NeBoltrendLoginFragment"));

        // no network: the game hears of it
        ComReqTest.useProxy(1);
        rig.calls.clear();
        NPSDKHelper.login(rig.activity, rig.listener);
        // With requests sent to port 1 the call fails, and the game gets the network message as
        // loginFail.
        assertEquals("loginFail Network error. Please try again.", rig.awaitCall("login"));
        // Requests must go back to the server before the next step, or every later login also
        // fails.
        ComReqTest.useProxy(rig.server.port());

        // the server no longer knows the session: the saved accounts, with the account screen over them
        carl.session = "ended";
        // With the session marked ended on the server, the saved token is refused.
        rig.calls.clear();
        rig.login();
        // The refused token falls back to the saved-accounts screen with the account screen over
        // it. The account field is prefilled, a toast is shown, and the game hears nothing.
        assertNotNull(rig.await("SecondLoginFragment"));
        assertEquals("Session expired, please log in again", ShadowToast.getTextOfLatestToast());
        assertEquals(carl.account, rig.<android.widget.TextView>view(rig.await("NeBoltrendLoginFragment"), "account").getText().toString());
        assertTrue(rig.calls.isEmpty());
    }

    @Test
    public void savedAccountsArePickedAndDeleted() throws Exception {
        StandInServer.Account ann = rig.server.addAccount("ann@example.com", "pw");
        StandInServer.Account bob = rig.server.addAccount("bob@example.com", "pw");
        rig.login();
        signIn(rig.await("NeBoltrendLoginFragment"), ann.account);
        NPSDKHelper.switchAccount(rig.activity);
        // switchAccount reports logoutSuccess with code 90881 and reason switchAccount. A plain
        // logout gives 0 and logout.
        assertEquals("logoutSuccess 90881 switchAccount", rig.awaitCall("logout"));

        rig.calls.clear();
        rig.login();
        // other_account leaves the saved list for the account screen, so the second account can
        // sign in.
        rig.click(rig.await("SecondLoginFragment"), "other_account");
        assertEquals("loginSuccess " + bob.id, signIn(rig.await("NeBoltrendLoginFragment"), bob.account));
        NPSDKHelper.logout(rig.activity);
        assertEquals("logoutSuccess 0 logout", rig.awaitCall("logout"));

        rig.calls.clear();
        rig.login();
        BaseFragment second = rig.await("SecondLoginFragment");
        LinearLayout list = rig.view(second, "account_list");
        // Both accounts that have signed in are saved, one row each.
        assertEquals(2, list.getChildCount());
        // Each row is a LinearLayout: child 1 opens DeleteAccountFragment for that row and child 0
        // logs the account in. Deleting the second row leaves only the account that signed in
        // last.
        rig.click(((LinearLayout) list.getChildAt(1)).getChildAt(1));
        rig.click(rig.await("DeleteAccountFragment"), "ok");
        assertEquals(1, list.getChildCount());
        rig.click(((LinearLayout) list.getChildAt(0)).getChildAt(0));
        assertEquals("loginSuccess " + bob.id, rig.awaitCall("login"));
        assertNull(rig.open("SecondLoginFragment"));
    }

    @Test
    public void announcementShowsUntilClosed() throws Exception {
        // Notice type 3 with version 5; it must be closed before the game hears of the login.
        rig.server.notice = "{\"type\":3,\"version\":5,\"url\":\"http://qa-portal.example/notice\"}";
        StandInServer.Account carl = rig.server.addAccount("carl@example.com", "pw");
        rig.login();
        rig.type(rig.await("NeBoltrendLoginFragment"), "account", carl.account);
        // rig.open fetches the screen already shown instead of waiting for it again.
        rig.type(rig.open("NeBoltrendLoginFragment"), "password", "pw");
        rig.click(rig.open("NeBoltrendLoginFragment"), "login");
        BaseFragment notice = rig.await("NeAnnouncementFragment");
        // While the announcement is open, no callback has reached the game.
        assertTrue(rig.calls.isEmpty());
        rig.click(notice, "close");
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));
        // Closing stores the notice's version under the account id; -1 would mean nothing was
        // stored.
        assertEquals(5, rig.activity.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE).getLong("" + carl.id, -1));

        // auto-login: the same version, closed once, does not show again
        rig.calls.clear();
        rig.login();
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));
        assertNull(rig.open("NeAnnouncementFragment"));
    }

    @Test
    public void guestBindsFromThePromptAndOnTheBindPage() throws Exception {
        // UI type 0 opens NeLoginFragment, whose login-type row starts with the guest entry.
        rig.server.uiType = 0;
        rig.login();
        rig.click(((LinearLayout) rig.view(rig.await("NeLoginFragment"), "login_types")).getChildAt(0));
        rig.click(rig.await("NeAnnouncementFragment"), "bind");
        String guest = rig.awaitCall("login");
        // The prompt's bind button opened the page at NPConst.REGISTER_URL.
        assertEquals(NPConst.REGISTER_URL, shadowOf(rig.activity).getNextStartedActivity().getStringExtra("url"));

        NPSDKHelper.bindAccount(rig.activity, rig.bindListener);
        Intent bind = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(NPConst.CP_BIND_URL, bind.getStringExtra("url"));
        // Builds the bind page from the Intent bindAccount started, so the page's JavaScript
        // interface can be called directly.
        NeWebViewActivity page = Robolectric.buildActivity(NeWebViewActivity.class, bind).setup().get();
        WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
        BoltrendJSAPI api = (BoltrendJSAPI) shadowOf(web).getJavascriptInterface("btjsapi");
        // what the bind page hands over once the guest has bound a phone
        api.bindAccountComplete(new JSONObject().put("userId", UserInfo.getUserId()).put("sessionId", UserInfo.getSessionId())
                .put("account", "13700000000").put("nickName", "Ann").put("loginType", "mobile").toString());
        // The bind listener gets visitor_bind_success.
        assertEquals("bind visitor_bind_success", rig.awaitCall("bind"));
        // The guest's loginSuccess carried the same user id that UserInfo holds after binding, so
        // binding kept the user.
        assertEquals(guest, "loginSuccess " + UserInfo.getUserId());
        // After binding, the login type becomes 1 and the saved guest account is cleared to an
        // empty string.
        assertEquals(1, UserInfo.getLoginType());
        assertEquals("", AccountUtil.getGuestAccount(rig.activity));
    }

    @Test
    public void weChatLoginThroughTheEntryActivityAndItsSubAccount() throws Exception {
        rig.login();
        // the answer to SendAuth, sent as the WeChat app sends it
        SendAuth.Resp resp = new SendAuth.Resp();
        // code and state are the fields the SDK reads from the authorisation answer.
        resp.code = "wx-code";
        resp.state = "boltrend_sdk";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = rig.activity.getPackageName();
        // The answer goes to the package's wxapi.WXEntryActivity, the class name the WeChat SDK
        // calls.
        args.targetClassName = args.targetPkgName + ".wxapi.WXEntryActivity";
        args.content = "weixin://sendresp?appid=wx-app";
        args.bundle = bundle;
        // send starts that activity, and Robolectric records the Intent instead of delivering it.
        MMessageActV2.send(rig.activity, args);
        Intent answer = shadowOf(rig.activity).getNextStartedActivity();
        // WXEntryActivity passes the answer on and finishes at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
        String call = rig.awaitCall("login");
        // The server saves the WeChat user under "wx:" plus its openid.
        StandInServer.Account user = rig.server.find("wx:wx-openid-1");
        assertEquals("loginSuccess " + user.id, call);
        rig.assertLoggedInOnceWithNoScreenLeft();

        // a WeChat user without a sub-account gets the bind page; with one, has_bind
        NPSDKHelper.bindAccount(rig.activity, rig.bindListener);
        // bindAccount asks the server first, so the test waits until a started activity is queued.
        ComReqTest.await(() -> shadowOf(rig.activity).peekNextStartedActivity() != null);
        assertEquals(NPConst.CP_BIND_URL, shadowOf(rig.activity).getNextStartedActivity().getStringExtra("url"));
        // Once the server reports a bound phone, bindAccount ends in bindFail has_bind instead of
        // opening the page.
        user.bound = "13700000000";
        NPSDKHelper.bindAccount(rig.activity, rig.bindListener);
        assertEquals("bindFail has_bind", rig.awaitCall("bind"));
    }
}
