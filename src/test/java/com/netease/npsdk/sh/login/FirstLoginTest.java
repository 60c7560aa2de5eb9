package com.netease.npsdk.sh.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.utils.ComReqTest;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * First logins from NPSDKHelper.login: each ends in the game's loginSuccess or the failure the
 * code gives.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginTest {
    private LoginRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new LoginRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void smsLoginWithTheCodeTheServerSent() throws Exception {
        rig.login();
        BaseFragment login = rig.await("NeLoginFragment");
        rig.type(login, "moble_number", "1380013");
        rig.click(login, "next");
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        assertNull(rig.open("VerifyCodeFragment"));

        rig.type(login, "moble_number", "13800138001");
        rig.click(login, "next");
        BaseFragment code = rig.await("VerifyCodeFragment");
        assertEquals("Code sent to 13800138001", rig.<TextView>view(code, "show_mobile").getText().toString());
        rig.click(code, "re_send");
        ComReqTest.await(() -> rig.server.codes.containsKey("13800138001"));
        assertEquals("The code has been sent", ShadowToast.getTextOfLatestToast());
        rig.type(code, "ed_code", rig.server.codes.get("13800138001"));
        String call = rig.awaitCall("login");
        assertEquals("loginSuccess " + rig.server.find("13800138001").id, call);
    }

    @Test
    public void phoneEmailAndAccountPasswordLogins() throws Exception {
        rig.server.addAccount("13900000000", "pw-phone");
        rig.server.addAccount("ann@example.com", "pw-mail");
        rig.login();
        // SMS screen -> "log in with a password" -> phone + password (login type 2)
        BaseFragment login = rig.await("NeLoginFragment");
        rig.type(login, "moble_number", "13900000000");
        rig.click(login, "next");
        rig.click(rig.await("VerifyCodeFragment"), "phone_pass");
        BaseFragment phone = rig.await("NePhoneLoginFragment");
        assertEquals("13900000000", rig.<TextView>view(phone, "moble_number").getText().toString());
        rig.type(phone, "password", "wrong");
        rig.click(phone, "login");
        assertEquals("loginFail Wrong account or password", rig.awaitCall("login"));
        rig.type(phone, "password", "pw-phone");
        rig.click(phone, "login");
        assertEquals("loginSuccess " + rig.server.find("13900000000").id, rig.awaitCall("loginSuccess"));
        // the accepted login closes the login screens
        assertNull(rig.open("NeLoginFragment"));
        assertNull(rig.open("NePhoneLoginFragment"));

        // the E-mail entry of the SMS screen's row of login types (Guest, WeChat, E-mail)
        NPSDKHelper.logout(rig.activity);
        rig.awaitCall("logout");
        rig.calls.clear();
        rig.login();
        rig.click(rig.await("SecondLoginFragment"), "other_account");
        LinearLayout types = rig.view(rig.await("NeLoginFragment"), "login_types");
        rig.click(types.getChildAt(4));
        BaseFragment email = rig.await("NeEmailLoginFragment");
        rig.type(email, "account", "ann@example.com");
        rig.type(email, "password", "pw-mail");
        rig.click(email, "login");
        assertEquals("loginSuccess " + rig.server.find("ann@example.com").id, rig.awaitCall("login"));
    }

    @Test
    public void guestLoginComesBackAsTheSameGuest() throws Exception {
        rig.server.loginPrompt = "{\"interval\":24}";
        rig.login();
        LinearLayout types = rig.view(rig.await("NeLoginFragment"), "login_types");
        rig.click(types.getChildAt(0));
        // a guest's first login asks to bind the account (BoltrendLoginUtils shows it under this tag)
        rig.click(rig.await("NeAnnouncementFragment"), "close");
        String first = rig.awaitCall("login");
        assertEquals(first, "loginSuccess " + rig.server.users.keySet().iterator().next());
        assertNull(rig.open("NeAnnouncementFragment"));

        NPSDKHelper.logout(rig.activity);
        assertEquals("logoutSuccess 0 logout", rig.awaitCall("logout"));
        rig.calls.clear();
        rig.login();
        rig.click(rig.await("SecondLoginFragment"), "guest_login");
        rig.click(rig.await("NeQuickLoginFragment"), "ok");
        assertEquals(first, rig.awaitCall("login"));
        assertEquals(1, rig.server.users.size());

        // the Guest entry of the login screen logs the saved guest in again
        NPSDKHelper.logout(rig.activity);
        rig.awaitCall("logout");
        rig.calls.clear();
        rig.login();
        rig.click(rig.await("SecondLoginFragment"), "other_account");
        rig.click(((LinearLayout) rig.view(rig.await("NeLoginFragment"), "login_types")).getChildAt(0));
        assertEquals(first, rig.awaitCall("login"));
        rig.assertLoggedInOnceWithNoScreenLeft();
    }

    @Test
    public void thirdPartyChooserAndTheMoreList() throws Exception {
        rig.server.uiType = 2;
        rig.server.loginTypes.add(0, new StandInServer.Item(1, "Phone", ""));
        rig.login();
        // UI type 2: phone and third-party choices (NPUserCenter shows it under this tag)
        LinearLayout types = rig.view(rig.await("NeBoltrendLoginFragment"), "login_types");
        assertEquals(4, types.getChildCount());
        rig.click(types.getChildAt(2));
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        rig.click(types.getChildAt(0));
        // four types: the SMS screen shows two of them and "more"
        LinearLayout row = rig.view(rig.await("NeLoginFragment"), "login_types");
        rig.click(row.getChildAt(4));
        LinearLayout more = rig.view(rig.await("MoreLoginFragment"), "login_types");
        assertEquals(3, more.getChildCount());
        rig.click(more.getChildAt(2));
        rig.await("NeEmailLoginFragment");
    }

    @Test
    public void oneKeyLoginWithTheSimsNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.npsdk.onekey", "business-1");
        rig.server.uiType = 4;
        rig.login();
        BaseFragment onekey = rig.await("OnekeyLoginFragment");
        assertEquals("138****8000", rig.<TextView>view(onekey, "moble_number").getText().toString());
        assertTrue(rig.<TextView>view(onekey, "private_agreement").getText().toString().startsWith("I have read and agree to the "));
        rig.click(onekey, "one_pass");
        String call = rig.awaitCall("login");
        assertEquals("loginSuccess " + rig.server.find("13800138000").id, call);
    }
}
