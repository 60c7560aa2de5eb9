/*
 * Runs a minor account and a guest through login and play time under RealNameRig, which registers
 * accounts with an age (12 for the minor, -1 for the guest). Heartbeats run on their own thread.
 * Tests that watch play time shrink the static HEARTBEAT_INTERVAL to 200 ms, then move the
 * account's playedMillis toward the server's minorDailyMillis so that a later beat brings up the
 * banner or the limit screen. The interval is static and shared by every test, so its starting
 * value is kept in a field and put back in tearDown before the rig closes.
 */
package com.netease.npsdk.sh.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.protocol.RealNameRig;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

/** A verified minor's login and play under the play-time rules of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimeTest {

    /**
     * Read when the test instance is built, before any test changes the static.
     */
    private final long interval = HeartbeatManager.HEARTBEAT_INTERVAL;
    private RealNameRig rig;
    private StandInServer.Account kid;

    @Before
    public void setUp() throws Exception {
        rig = new RealNameRig(false);
        // Registers an account aged 12, which the server treats under the minor rules.
        kid = rig.account("kid@example.com", 12);
    }

    @After
    public void tearDown() {
        HeartbeatManager.HEARTBEAT_INTERVAL = interval;
        rig.close();
    }

    /** Lets play time pass (the beats run on their own thread) until the banner shows. */
    private PopupWindow awaitBanner() throws InterruptedException {
        // rig.waitFor polls until the application has shown a popup window. The first popup after
        // login is the banner.
        rig.waitFor(() -> shadowOf(rig.activity.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(rig.activity.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void limitNoticeThenCountdownBannerThenTheLimitEndsTheSession() throws Exception {
        // Beats every 200 ms, so the test sees the server's answer quickly.
        HeartbeatManager.HEARTBEAT_INTERVAL = 200;
        rig.signIn(kid);
        // A minor's login stops at the limit notice; loginSuccess comes only after btn_agree.
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");

        // Puts the account 10 minutes (600,000 ms) short of the daily allowance. The next beat
        // shows the countdown with "10 minutes".
        kid.playedMillis = rig.server.minorDailyMillis - 10 * 60 * 1000L;
        TextView title = awaitBanner().getContentView().findViewById(ResourceUtils.getResourceId(rig.activity, "title"));
        assertEquals("Play for today ends in 10 minutes.", title.getText().toString());

        // At the allowance, the next beat brings NeUserInCais. Agreeing to it ends the session.
        kid.playedMillis = rig.server.minorDailyMillis;
        rig.click(rig.await("NeUserInCais"), "btn_agree");
        rig.awaitCall("logoutSuccess 90881 not_adults_limited_quantum");
        // The end reaches the game as a logout, never as a loginFail.
        assertTrue(rig.calls.toString(), !rig.calls.contains("loginFail not_adults_limited_quantum"));
    }

    @Test
    public void minorSavedAsTheGuestLogsInAgainFromTheGuestEntry() throws Exception {
        rig.signIn(kid);
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");
        // Saves the minor as the device's guest account under its id and current session.
        AccountUtil.recordGuestAccount(rig.activity, "" + kid.id, UserInfo.getSessionId());
        NPSDKHelper.logout(rig.activity);
        rig.awaitCall("logout");
        rig.calls.clear();
        NPSDKHelper.login(rig.activity, rig.listener);
        rig.click(rig.await("SecondLoginFragment"), "other_account");
        // Taps the first entry of the login-type row, which logs in the saved guest.
        rig.click(((LinearLayout) rig.view(rig.await("NeLoginFragment"), "login_types")).getChildAt(0));
        // the login screen waits for the play-time status: the limit notice, the bind prompt, the game
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.click(rig.await("NeAnnouncementFragment"), "close");
        assertEquals("loginSuccess " + kid.id, rig.awaitCall("login"));
        // The rig checks for a single loginSuccess and no login screen still open.
        rig.assertLoggedInOnceWithNoScreenLeft();
    }

    @Test
    public void guestOnTrialTimeIsOfferedTheRealNameFormByTheBanner() throws Exception {
        HeartbeatManager.HEARTBEAT_INTERVAL = 200;
        // Age -1 registers an account that gets the guest trial rules.
        StandInServer.Account guest = rig.account("guest@example.com", -1);
        rig.signIn(guest);
        // The real-name form shown at sign-in is closed without verifying. The limit notice
        // follows it.
        rig.click(rig.await("NeRealNameAuthFragment"), "close");
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");

        // 300,000 ms short of the allowance, so the banner counts down 5 minutes.
        guest.playedMillis = rig.server.minorDailyMillis - 5 * 60 * 1000L;
        View banner = awaitBanner().getContentView();
        TextView title = banner.findViewById(ResourceUtils.getResourceId(rig.activity, "title"));
        assertEquals("Guest play will end in 5 minutes. Verify your real name to keep playing.", title.getText().toString());
        // btn_cancle (as named in the layout) is the banner's button that sets
        // HeartbeatConfig.isClick and opens the real-name form again.
        banner.findViewById(ResourceUtils.getResourceId(rig.activity, "btn_cancle")).performClick();
        assertTrue(HeartbeatConfig.isClick);
        rig.click(rig.await("NeRealNameAuthFragment"), "close");
        assertNull(rig.open("NeRealNameAuthFragment"));
        // Nothing but the original loginSuccess reached the game; the banner and form left the
        // session running.
        assertEquals("[loginSuccess " + guest.id + "]", rig.calls.toString());
    }

    @Test
    public void curfewAndUsedUpTimeEndTheLogin() throws Exception {
        // With minorPlayTime off, the server refuses minors at any hour. The login shows
        // neUserCaisTimePeriod and fails with not_adults_limited_time_top.
        rig.server.minorPlayTime = false;
        rig.signIn(kid);
        rig.click(rig.await("neUserCaisTimePeriod"), "btn_agree");
        rig.awaitCall("loginFail not_adults_limited_time_top");

        rig.server.minorPlayTime = true;
        // Today's play already equals the allowance, so the login shows NeUserInCais and fails
        // with not_adults_limited_quantum.
        kid.playDay = LocalDate.now();
        kid.playedMillis = rig.server.minorDailyMillis;
        rig.signIn(kid);
        rig.click(rig.await("NeUserInCais"), "btn_agree");
        rig.awaitCall("loginFail not_adults_limited_quantum");
    }
}
