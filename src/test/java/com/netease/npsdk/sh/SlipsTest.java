package com.netease.npsdk.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.netease.npsdk.base.NPExternalWebActivity;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.login.LoginRig;
import com.netease.npsdk.sh.login.NeWebViewActivity;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Slips of the first commit, shown through the login and web screens against the stand-in server,
 * and the SDK's screen for outside web pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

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
        rig.server.notice = "{\"type\":1,\"version\":5,\"url\":\"http://qa-portal.example/notice\"}";
        StandInServer.Account carl = rig.server.addAccount("carl@example.com", "pw");
        rig.login();
        // this version was shown to carl on the same weekday a week ago
        rig.activity.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE).edit().putLong("" + carl.id, 5).commit();
        rig.activity.getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE).edit()
                .putLong("" + carl.id, System.currentTimeMillis() - 7 * 24 * 3600 * 1000L).commit();
        BoltrendLoginUtils.getInstance().onLogin(rig.activity, carl.account, "pw", 3);
        rig.click(rig.await("NeAnnouncementFragment"), "close");
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));

        // again on the same day: no announcement
        rig.calls.clear();
        BoltrendLoginUtils.getInstance().onLogin(rig.activity, carl.account, "pw", 3);
        assertEquals("loginSuccess " + carl.id, rig.awaitCall("login"));
        assertNull(rig.open("NeAnnouncementFragment"));
    }

    private static void back(NeWebViewActivity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyGoesBackInTheBindPageThenLeavesIt() throws Exception {
        rig = new LoginRig();
        rig.login();
        // a guest, logged in from the bind prompt
        BoltrendLoginUtils.getInstance().onLogin(rig.activity, "", "", 5);
        rig.click(rig.await("NeAnnouncementFragment"), "bind");
        rig.awaitCall("loginSuccess");
        shadowOf(rig.activity).getNextStartedActivity();

        NPSDKHelper.bindAccount(rig.activity, rig.bindListener);
        Intent bind = shadowOf(rig.activity).getNextStartedActivity();
        NeWebViewActivity page = Robolectric.buildActivity(NeWebViewActivity.class, bind).setup().get();
        WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
        // the user goes on to the bind page's next step, then presses back
        shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://qa-portal.example/bind/phone");
        back(page);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        assertFalse(rig.calls.toString().contains("bind"));

        // at the first page back leaves it, unbound
        back(page);
        assertTrue(page.isFinishing());
        assertEquals("bindFail bind_failure", rig.awaitCall("bind"));
    }

    @Test
    public void externalWebPageShowsTheUrlAndItsButtonsCloseIt() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Intent open = new Intent(game, NPExternalWebActivity.class).putExtra("url", "http://qa-portal.example/event");
        assertNotNull(game.getPackageManager().resolveActivity(open, 0));
        game.startActivity(open);
        Intent started = shadowOf(game).getNextStartedActivity();
        for (String button : new String[] {"bt_back", "bt_close"}) {
            NPExternalWebActivity page = Robolectric.buildActivity(NPExternalWebActivity.class, started).setup().get();
            WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
            assertEquals("http://qa-portal.example/event", shadowOf(web).getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            page.findViewById(ResourceUtils.getResourceId(page, button)).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
