/*
 * Tests first logins started from NPSDKHelper.login: SMS code, phone and e-mail passwords, guest,
 * the third-party chooser and one-key login. Each test builds a fresh LoginRig, whose server
 * issues codes, accounts and replies. The tests type and tap on screens found by tag and wait for
 * the listener string in rig.calls. Some tests swap in a server with malformed replies via
 * ComReqTest.serve, or hold the rig's server lock to delay an answer, to cover failures and
 * screens closed mid-request.
 */
package com.netease.npsdk.sh.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.utils.ComReqTest;
import com.sun.net.httpserver.HttpServer;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;

/**
 * First logins from NPSDKHelper.login: each ends in the game's loginSuccess or the failure the
 * code gives.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstLoginTest {
    private LoginRig rig;

    @Before
    public void setUp() throws Exception {
        // A fresh rig and server for each test, closed in tearDown.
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
        // Seven digits fail the number check: a toast is shown and the code screen never opens.
        rig.type(login, "moble_number", "1380013");
        rig.click(login, "next");
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        assertNull(rig.open("VerifyCodeFragment"));

        rig.type(login, "moble_number", "13800138001");
        rig.click(login, "next");
        BaseFragment code = rig.await("VerifyCodeFragment");
        // The code screen shows the number the code was sent to.
        assertEquals("Code sent to 13800138001", rig.<TextView>view(code, "show_mobile").getText().toString());
        rig.click(code, "re_send");
        // the answer comes after the server has kept the code
        ComReqTest.await(() -> "The code has been sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The code has been sent", ShadowToast.getTextOfLatestToast());
        // The server keeps each sent code by phone number. Typing it in completes the login with
        // no further tap.
        rig.type(code, "ed_code", rig.server.codes.get("13800138001"));
        String call = rig.awaitCall("login");
        // The server creates an account for the new number, found here by that number.
        assertEquals("loginSuccess " + rig.server.find("13800138001").id, call);
    }

    @Test
    public void codeScreenClosedBeforeTheResentCodeCame() throws Exception {
        rig.login();
        BaseFragment login = rig.await("NeLoginFragment");
        rig.type(login, "moble_number", "13800138001");
        rig.click(login, "next");
        BaseFragment code = rig.await("VerifyCodeFragment");
        // the answer waits while the test holds the server's lock (its handler is synchronized)
        synchronized (rig.server) {
            // Resend and close both happen while the server is blocked, so the answer arrives
            // after the screen is gone.
            rig.click(code, "re_send");
            rig.click(code, "close");
            assertNull(rig.open("VerifyCodeFragment"));
        }
        // the answer dismisses the request's loading dialog, then finds the screen gone
        rig.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Closing the screen gave only loginUiClose; the late answer did not log in or fail the
        // login.
        assertEquals("[loginUiClose]", rig.calls.toString());
    }

    @Test
    public void phoneEmailAndAccountPasswordLogins() throws Exception {
        // One account per login path, each with its own password.
        rig.server.addAccount("13900000000", "pw-phone");
        rig.server.addAccount("ann@example.com", "pw-mail");
        rig.login();
        // SMS screen -> "log in with a password" -> phone + password (login type 2)
        BaseFragment login = rig.await("NeLoginFragment");
        rig.type(login, "moble_number", "13900000000");
        rig.click(login, "next");
        // phone_pass moves to NePhoneLoginFragment with the number already filled in.
        rig.click(rig.await("VerifyCodeFragment"), "phone_pass");
        BaseFragment phone = rig.await("NePhoneLoginFragment");
        assertEquals("13900000000", rig.<TextView>view(phone, "moble_number").getText().toString());
        rig.type(phone, "password", "wrong");
        rig.click(phone, "login");
        // A wrong password fails the login, and the screen stays open for another try.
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
        // The E-mail entry is the fifth child of the login-type row.
        rig.click(types.getChildAt(4));
        BaseFragment email = rig.await("NeEmailLoginFragment");
        rig.type(email, "account", "ann@example.com");
        rig.type(email, "password", "pw-mail");
        rig.click(email, "login");
        assertEquals("loginSuccess " + rig.server.find("ann@example.com").id, rig.awaitCall("login"));
    }

    @Test
    public void guestLoginComesBackAsTheSameGuest() throws Exception {
        // Sets the bind prompt the server sends; it appears under the NeAnnouncementFragment tag.
        rig.server.loginPrompt = "{\"interval\":24}";
        rig.login();
        LinearLayout types = rig.view(rig.await("NeLoginFragment"), "login_types");
        rig.click(types.getChildAt(0));
        // a guest's first login asks to bind the account (BoltrendLoginUtils shows it under this tag)
        rig.click(rig.await("NeAnnouncementFragment"), "close");
        String first = rig.awaitCall("login");
        // The guest is the server's only user, so its id is the first key of users.
        assertEquals(first, "loginSuccess " + rig.server.users.keySet().iterator().next());
        assertNull(rig.open("NeAnnouncementFragment"));

        NPSDKHelper.logout(rig.activity);
        assertEquals("logoutSuccess 0 logout", rig.awaitCall("logout"));
        rig.calls.clear();
        rig.login();
        rig.click(rig.await("SecondLoginFragment"), "guest_login");
        // NeQuickLoginFragment's ok logs in the saved guest instead of creating a new one.
        rig.click(rig.await("NeQuickLoginFragment"), "ok");
        assertEquals(first, rig.awaitCall("login"));
        // Still one user: the saved guest came back as itself.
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

        // the saved guest's login gets a reply without the login chunk, then one whose chunk can't be read
        NPSDKHelper.logout(rig.activity);
        rig.awaitCall("logout");
        rig.login();
        rig.click(rig.await("SecondLoginFragment"), "other_account");
        BaseFragment login = rig.await("NeLoginFragment");
        // Two malformed replies. The first is 4 bytes holding only MAGIC. The second is 12 bytes:
        // MAGIC (4), LOGIN_RESP as a short (2), the int 2 (4) and the short 1 (2), with nothing
        // after them.
        byte[][] replies = {ByteBuffer.allocate(4).putInt(DeviceInfoChunkBuilder.MAGIC).array(),
                ByteBuffer.allocate(12).putInt(DeviceInfoChunkBuilder.MAGIC).putShort((short) NPSdkProtocol.LOGIN_RESP).putInt(2).putShort((short) 1).array()};
        for (byte[] reply : replies) {
            // Requests go to this server, which answers with the given bytes until it is stopped.
            HttpServer bad = ComReqTest.serve(reply);
            rig.calls.clear();
            rig.click(((LinearLayout) rig.view(login, "login_types")).getChildAt(0));
            assertEquals("loginFail Login failed", rig.awaitCall("login"));
            // then BaseFragment logs in as a new guest, which fails as well
            rig.waitFor(() -> rig.calls.size() == 2);
            bad.stop(0);
            Thread.sleep(500); // the entry takes one tap per half second of real time
        }
    }

    @Test
    public void thirdPartyChooserAndTheMoreList() throws Exception {
        // UI type 2, with a Phone entry added at the head of the server's login types.
        rig.server.uiType = 2;
        rig.server.loginTypes.add(0, new StandInServer.Item(1, "Phone", ""));
        rig.login();
        // UI type 2: phone and third-party choices (NPUserCenter shows it under this tag)
        LinearLayout types = rig.view(rig.await("NeBoltrendLoginFragment"), "login_types");
        // The chooser shows all four types.
        assertEquals(4, types.getChildCount());
        rig.click(types.getChildAt(2));
        // WeChat is not installed on the Robolectric device, so its entry only shows a toast.
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        rig.click(types.getChildAt(0));
        // four types: the SMS screen shows two of them and "more"
        LinearLayout row = rig.view(rig.await("NeLoginFragment"), "login_types");
        // The SMS screen's fifth child opens MoreLoginFragment.
        rig.click(row.getChildAt(4));
        LinearLayout more = rig.view(rig.await("MoreLoginFragment"), "login_types");
        // The more list holds three types, and its third child opens the e-mail screen.
        assertEquals(3, more.getChildCount());
        rig.click(more.getChildAt(2));
        rig.await("NeEmailLoginFragment");
    }

    @Test
    public void oneKeyLoginWithTheSimsNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Puts com.npsdk.onekey in the app's meta-data, which together with UI type 4 makes the
        // login open OnekeyLoginFragment.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.npsdk.onekey", "business-1");
        rig.server.uiType = 4;
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        rig.activity = game.get();
        rig.init();
        NPSDKHelper.login(rig.activity, rig.listener);
        BaseFragment onekey = rig.await("OnekeyLoginFragment");
        // The prefetched number is shown masked.
        assertEquals("138****8000", rig.<TextView>view(onekey, "moble_number").getText().toString());
        assertTrue(rig.<TextView>view(onekey, "private_agreement").getText().toString().startsWith("I have read and agree to the "));
        // past the prefetch's lifetime one_pass fetches the number again; the game closes before it comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(111));
        rig.view(onekey, "one_pass").performClick();
        // Destroying the game while one_pass waits for the number leaves the answer with no
        // activity to return to.
        game.destroy();
        // rig.idle lets that late answer run.
        rig.idle();

        // A new login after the abandoned fetch still opens the one-key screen and logs the SIM's
        // number in.
        rig.login();
        onekey = rig.await("OnekeyLoginFragment");
        rig.click(onekey, "one_pass");
        String call = rig.awaitCall("login");
        assertEquals("loginSuccess " + rig.server.find("13800138000").id, call);
    }
}
