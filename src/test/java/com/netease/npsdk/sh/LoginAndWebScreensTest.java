/*
 * Drives the SDK's login and web-page activities under Robolectric. LoginRig builds a game
 * activity wired to a local server and records each listener callback as a string in rig.calls,
 * which the tests await and compare. The web-screen tests build each activity from an Intent,
 * usually the one the SDK started. They then work through the WebView's shadow: pushing history
 * entries, fetching the JavaScript interface, or calling the WebViewClient callbacks directly.
 * Only some tests create a rig, so tearDown closes it only when one exists.
 */
package com.netease.npsdk.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.npsdk.base.NPExternalWebActivity;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.pay.dratenor.NPDrateNorWeb;
import com.netease.npsdk.sh.login.BoltrendJSAPI;
import com.netease.npsdk.sh.login.LoginRig;
import com.netease.npsdk.sh.login.NeWebViewActivity;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

/**
 * The login and web screens against the stand-in server, and the SDK's screen for outside web
 * pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndWebScreensTest {

    /**
     * Left null by the tests that only build web activities and need no server.
     */
    private LoginRig rig;

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void dailyAnnouncementShowsAgainAWeekLaterNotTheSameDay() throws Exception {
        rig = new LoginRig();
        // The notice has type 1 and version 5. The version is what the SDK later compares against
        // the value stored per account.
        rig.server.notice = "{\"type\":1,\"version\":5,\"url\":\"http://qa-portal.example/notice\"}";
        StandInServer.Account carl = rig.server.addAccount("carl@example.com", "pw");
        rig.login();
        // this version was shown to carl on the same weekday a week ago
        rig.activity.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE).edit().putLong("" + carl.id, 5).commit();
        // The stored time is now minus 7 * 24 * 3600 * 1000 = 604,800,000 ms, exactly one week
        // earlier. The int product 604,800 is widened to long by the 1000L factor.
        rig.activity.getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE).edit()
                .putLong("" + carl.id, System.currentTimeMillis() - 7 * 24 * 3600 * 1000L).commit();
        // Logs in through BoltrendLoginUtils with type 3. This call shows the announcement, and
        // the game gets loginSuccess only after close is tapped.
        BoltrendLoginUtils.getInstance().onLogin(rig.activity, carl.account, "pw", 3);
        rig.click(rig.await("NeAnnouncementFragment"), "close");
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));

        // again on the same day: no announcement
        rig.calls.clear();
        BoltrendLoginUtils.getInstance().onLogin(rig.activity, carl.account, "pw", 3);
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));
        // The second login on the same day reaches loginSuccess with no announcement left open.
        assertNull(rig.open("NeAnnouncementFragment"));
    }

    /**
     * Sends a whole key press, down and then up, the way the system delivers a back press.
     */
    private static void back(NeWebViewActivity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Logs in a guest with an empty account and password (type 5) and takes the bind prompt. It
     * then asks NPSDKHelper.bindAccount for the bind page and builds that page from the Intent it
     * started.
     */
    private NeWebViewActivity openGuestBindPage() throws Exception {
        rig = new LoginRig();
        rig.login();
        // a guest, logged in from the bind prompt
        BoltrendLoginUtils.getInstance().onLogin(rig.activity, "", "", 5);
        rig.click(rig.await("NeAnnouncementFragment"), "bind");
        rig.awaitCall("loginSuccess");
        // The prompt's bind button starts an activity of its own. Removing it from the queue makes
        // the next getNextStartedActivity return the bindAccount Intent.
        shadowOf(rig.activity).getNextStartedActivity();

        NPSDKHelper.bindAccount(rig.activity, rig.bindListener);
        Intent bind = shadowOf(rig.activity).getNextStartedActivity();
        // setup() runs create, start and resume, so the WebView has loaded the page's URL before
        // the test inspects it.
        return Robolectric.buildActivity(NeWebViewActivity.class, bind).setup().get();
    }

    @Test
    public void backKeyGoesBackInTheBindPageThenLeavesIt() throws Exception {
        NeWebViewActivity page = openGuestBindPage();
        WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
        // the user goes on to the bind page's next step, then presses back
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        // Two history entries, the loaded URL and a later page, give the WebView one step it can
        // go back.
        shadowOf(web).pushEntryToHistory("http://qa-portal.example/bind/phone");
        back(page);
        // The first back press is spent on WebView.goBack, so the activity stays open and no bind
        // result is reported yet.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertFalse(rig.calls.toString().contains("bind"));

        // at the first page back leaves it, unbound
        back(page);
        // With no history left, back finishes the activity, and the bind listener gets bindFail
        // with bind_failure.
        assertTrue(page.isFinishing());
        assertEquals("bindFail bind_failure", rig.awaitCall("bind"));
    }

    @Test
    public void externalWebPageShowsTheUrlAndItsButtonsCloseIt() {
        // A bare Activity plays the game that opens the page.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Intent open = new Intent(game, NPExternalWebActivity.class).putExtra("url", "http://qa-portal.example/event");
        // A non-null resolve shows that NPExternalWebActivity is declared in the manifest
        // Robolectric loads.
        assertNotNull(game.getPackageManager().resolveActivity(open, 0));
        game.startActivity(open);
        Intent started = shadowOf(game).getNextStartedActivity();
        // Each button gets a fresh activity built from the same Intent, because a finished
        // activity cannot be tested twice.
        for (String button : new String[] {"bt_back", "bt_close"}) {
            NPExternalWebActivity page = Robolectric.buildActivity(NPExternalWebActivity.class, started).setup().get();
            WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
            assertEquals("http://qa-portal.example/event", shadowOf(web).getLastLoadedUrl());
            // Runs one second of posted main-thread work before the button is clicked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            page.findViewById(ResourceUtils.getResourceId(page, button)).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void bindingTheGuestSendsTheStatisticsLoginOnce() throws Exception {
        NeWebViewActivity page = openGuestBindPage();
        WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
        // Clearing the log makes the count below cover only the bind completion.
        ShadowLog.clear();
        ((BoltrendJSAPI) shadowOf(web).getJavascriptInterface("btjsapi")).bindAccountComplete(
                "{\"userId\":" + UserInfo.getUserId() + ",\"account\":\"dan@example.com\",\"loginType\":\"email\",\"sessionId\":\"s-1\",\"hasPswd\":1}");
        // Exactly one "Statistics login" line under tag NPSDK. A bound guest is reported to
        // statistics once, not twice.
        assertEquals(1, ShadowLog.getLogsForTag("NPSDK").stream().filter(l -> l.msg.startsWith("Statistics login")).count());
    }

    @Test
    public void certificateErrorsNeverLoadThePage() {
        // The same check runs on three WebView activities that all use the ne_sh_webview layout
        // id.
        for (Class<? extends Activity> type : Arrays.asList(NPExternalWebActivity.class, NeWebViewActivity.class, NPDrateNorWeb.class)) {
            Activity page = Robolectric.buildActivity(type, new Intent().putExtra("url", "https://qa-portal.example/event")).setup().get();
            WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
            // An anonymous subclass gives the handler a Robolectric shadow that records proceed
            // and cancel.
            SslErrorHandler handler = new SslErrorHandler() {};
            // The callback is called straight on the page's own client with a null SslError, so
            // only the handler's outcome is checked.
            shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
            // Even the dialog's positive button must end in cancel.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs any work the click posted before the handler's record is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(type.getSimpleName() + " proceeds", shadowOf(handler).wasProceedCalled());
            assertTrue(type.getSimpleName() + " cancels", shadowOf(handler).wasCancelCalled());
        }
    }

    @Test
    public void anImageThatFailsLeavesThePageShown() {
        NeWebViewActivity page = Robolectric.buildActivity(NeWebViewActivity.class,
                new Intent().putExtra("url", "http://qa-portal.example/realname")).setup().get();
        WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
        View timeout = page.findViewById(ResourceUtils.getResourceId(page, "ll_time_out"));
        // an image of the page fails: isForMainFrame() is false
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        // A 404 for a sub-resource must not switch the page to its time-out view.
        shadowOf(web).getWebViewClient().onReceivedHttpError(web, image, new WebResourceResponse("image/png", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, timeout.getVisibility());
        // A failed host lookup, again for a sub-resource only.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.GONE, timeout.getVisibility());
    }

    @Test
    public void aKeptScreenStaysAndListensOnlyOnTheNewActivity() throws Exception {
        // The game activity comes from an ActivityController, so it can be recreated later;
        // rig.init() is then run against it.
        rig = new LoginRig();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        rig.activity = game.get();
        rig.init();
        NPSDKHelper.login(rig.activity, rig.listener);
        rig.await("NeLoginFragment");
        // recreate() destroys the activity and builds a new one, as on a configuration change.
        // rig.activity must then point at the new instance.
        game.recreate();
        rig.activity = game.get();
        // The login screen is still shown on the recreated activity.
        assertNotNull(rig.open("NeLoginFragment"));
        // Exactly one receiver for "ExitFragment_" plus the middle appid. The kept screen listens
        // on the new activity only, and no second registration is left behind.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("ExitFragment_" + IUtils.getMiddleAppid())).count());
    }
}
