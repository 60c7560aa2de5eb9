/*
 * Walks accounts through the agreement dialogs and the real-name form with a RealNameRig. Each
 * test builds its own rig, creates accounts on its StandInServer and signs in. It then taps the
 * screens in the order the SDK shows them, waiting for each fragment by tag. fillRealNameForm
 * fills and sends the form, first with a refused number. assertHelpPage follows a dialog link to
 * the help activity and closes it. Account fields on the server, such as age, are checked
 * afterwards.
 */
package com.netease.npsdk.sh.protocol;

import static com.netease.npsdk.sh.protocol.RealNameRig.ADULT_ID;
import static com.netease.npsdk.sh.protocol.RealNameRig.MINOR_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.profile.NeUserHelpActivity;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.NPRealNameRegListener;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ResourceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AgreementAndRealNameTest {

    /**
     * Each test makes its own rig; tearDown closes it only if one was made.
     */
    private RealNameRig rig;

    @After
    public void tearDown() {
        if (rig != null) {
            rig.close();
        }
    }

    /** The help page the dialog's link opened: it shows this URL and closes on back. */
    private void assertHelpPage(String extra, String url) {
        // The link starts NeUserHelpActivity from the game activity, with a boolean extra naming
        // the page.
        Intent intent = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(NeUserHelpActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(extra, false));
        ActivityController<NeUserHelpActivity> help = Robolectric.buildActivity(NeUserHelpActivity.class, intent).setup();
        WebView web = help.get().findViewById(ResourceUtils.getResourceId(rig.activity, "ne_sh_webview"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The back button finishes the help screen.
        help.get().findViewById(ResourceUtils.getResourceId(rig.activity, "bt_back")).performClick();
        assertTrue(help.get().isFinishing());
    }

    @Test
    public void changedAgreementIsAskedAgainAgreeLogsInCancelEnds() throws Exception {
        rig = new RealNameRig(true);
        StandInServer.Account adult = rig.account("adult@example.com", -1);
        // first login: every version is new, the under-age rules among them; then the real-name form
        rig.signIn(adult);
        BaseFragment dialog = rig.await("NeUserProtocolSureUnderAgeFragment");
        rig.click(dialog, "show_underage");
        assertHelpPage("underage", rig.server.underAgeUrl);
        // Agreeing leads on to the real-name form. The adult ID passes it, and two confirm screens
        // follow.
        rig.click(dialog, "btn_agree");
        rig.click(fillRealNameForm(ADULT_ID), "btn_agree");
        rig.click(rig.await("NeHaveRealNameAuthFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");
        // After the confirmations the game hears one loginSuccess and no screen stays open.
        rig.assertLoggedInOnceWithNoScreenLeft();

        // a new agreement version alone asks with the plain dialog; cancel ends the login
        rig.server.agreementVersion = 2;
        // init again so the SDK reads the new agreement version before the next sign-in.
        rig.init();
        rig.signIn(adult);
        dialog = rig.await("NeUserProtocolSureFragment");
        // Only the agreement changed, so the under-age dialog does not show.
        assertNull(rig.open("NeUserProtocolSureUnderAgeFragment"));
        rig.click(dialog, "show_private");
        assertHelpPage("private", rig.server.privacyUrl);
        rig.click(dialog, "btn_cancle");
        // Cancel ends the login with cancle_user_protocol and closes the dialog.
        rig.awaitCall("loginFail cancle_user_protocol");
        assertNull(rig.open("NeUserProtocolSureFragment"));

        // agreeing while a one-time announcement is due: the announcement takes the dialog's place
        rig.activity.getSharedPreferences("Announcement", Context.MODE_PRIVATE).edit().putBoolean("" + adult.id, false).commit();
        rig.signIn(adult);
        rig.click(rig.await("NeUserProtocolSureFragment"), "btn_agree");
        // The announcement opens in place of the agreement dialog, which is gone afterwards.
        rig.await("NeAnnouncementFragment");
        assertNull(rig.open("NeUserProtocolSureFragment"));
    }

    /** Fills the form, checks the button and a refused ID, and sends it; returns the confirm dialog. */
    private BaseFragment fillRealNameForm(String id) throws Exception {
        BaseFragment form = rig.await("NeRealNameAuthFragment");
        rig.type(form, "ed_real_name", "Li Lei");
        rig.type(form, "ed_real_number", "12345");
        // Upload stays disabled until the phone field is filled as well.
        assertFalse(rig.view(form, "upload").isEnabled());
        rig.type(form, "ed_real_phone", "138 0000 0000");
        // The phone field drops the spaces as they are typed.
        assertEquals("13800000000", ((TextView) rig.view(form, "ed_real_phone")).getText().toString());
        assertTrue(rig.view(form, "upload").isEnabled());
        rig.click(form, "upload");
        TextView error = rig.view(form, "error_msg");
        // 12345 is refused, and the error appears in error_msg once the answer arrives.
        rig.waitFor(() -> error.getText().length() > 0);
        assertEquals("Invalid name or ID number", error.getText().toString());
        rig.type(form, "ed_real_number", id);
        rig.click(form, "upload");
        // The given ID is sent next; the confirm screen shows once it is accepted.
        return rig.await("NeRealNameAuthSureFragment");
    }

    @Test
    public void unverifiedMinorVerifiesReadsTheRulesAndLogsIn() throws Exception {
        rig = new RealNameRig(true);
        StandInServer.Account kid = rig.account("kid@example.com", -1);
        // the under-age rules were agreed on this device, the agreement is new: the plain dialog, then the form
        rig.activity.getSharedPreferences("UngerAge", Context.MODE_PRIVATE).edit().putLong("" + kid.id, rig.server.underAgeVersion).commit();
        rig.signIn(kid);
        rig.click(rig.await("NeUserProtocolSureFragment"), "btn_agree");
        BaseFragment sure = fillRealNameForm(MINOR_ID);
        assertEquals(ResourceUtils.getString(rig.activity, "ne_sh_real_name_auth_sure_adult_content"),
                ((TextView) rig.view(sure, "adult")).getText().toString());
        // Tapping the title opens the under-age rules; closing them leaves the confirm dialog in
        // place.
        rig.click(sure, "auth_sure_tile");
        BaseFragment rules = rig.await("NeUserCaisFragment");
        rig.click(rules, "close");
        assertNull(rig.open("NeUserCaisFragment"));
        rig.click(sure, "btn_agree");
        rig.click(rig.await("NeHaveRealNameAuthFragment"), "btn_agree");
        // For this account a limit notice comes last, before loginSuccess.
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");
        rig.assertLoggedInOnceWithNoScreenLeft();
        // The server now stores age 12 for the account, and UserInfo reports it as verified.
        assertEquals(12, kid.age);
        assertEquals(1, UserInfo.getVerified());
    }

    @Test
    public void minorVerifiedOutsidePlayHoursIsBlocked() throws Exception {
        rig = new RealNameRig(false);
        // With minorPlayTime false, the minor ID leads to the block screen instead of a login.
        rig.server.minorPlayTime = false;
        rig.signIn(rig.account("kid@example.com", -1));
        rig.click(fillRealNameForm(MINOR_ID), "btn_agree");
        rig.click(rig.await("NeRealNameAuthBlockFragment"), "btn_agree");
        // Confirming the block ends the login with not_adults_auth and leaves no form open.
        rig.awaitCall("loginFail not_adults_auth");
        assertNull(rig.open("NeRealNameAuthFragment"));
    }

    @Test
    public void gameRegistersTheRealNameAndQueriesAntiAddiction() throws Exception {
        rig = new RealNameRig(false);
        StandInServer.Account guest = rig.account("guest@example.com", -1);
        // closing the form plays on the trial time: the limit notice, then the login
        rig.signIn(guest);
        rig.click(rig.await("NeRealNameAuthFragment"), "close");
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");
        // The guest played without verifying, so isRealnameVerified stays false until the game
        // registers.
        assertFalse(NPSDKHelper.isRealnameVerified(rig.activity));

        final StringBuilder answers = new StringBuilder();
        // The game registers outside the login screens; the answer arrives later on the listener.
        NPSDKHelper.realNameRegister(rig.activity, "Li Lei", "13800000000", ADULT_ID, new NPRealNameRegListener() {
            @Override
            public void realNameRegSuccess(String msg) {
                answers.append("success ").append(msg);
            }

            @Override
            public void realNameRegFail(String msg) {
                answers.append("fail ").append(msg);
            }
        });
        rig.waitFor(() -> answers.length() > 0);
        assertEquals("success 0", answers.toString());
        // The server stored age 36 for ADULT_ID, and the SDK now reports the user as verified.
        assertEquals(36, guest.age);
        assertTrue(NPSDKHelper.isRealnameVerified(rig.activity));

        // Emptied so the next answer can be compared on its own.
        answers.setLength(0);
        NPSDKHelper.antiAddictionQuery(rig.activity, new NPInfoListener() {
            @Override
            public void onCallBack(int code, String info) {
                answers.append(code).append(' ').append(info);
            }
        });
        rig.waitFor(() -> answers.length() > 0);
        // The query answers code 0 with the JSON the server returns for this account.
        assertEquals("0 {\"verified\":1,\"adult\":1,\"leftTime\":-1}", answers.toString());
    }
}
