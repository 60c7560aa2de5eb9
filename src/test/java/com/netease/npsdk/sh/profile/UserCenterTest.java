/*
 * Tests the user centre activities, the float ball, role submission and odd login replies, all
 * after a RealNameRig has logged one account in. Each test drives NPSDKHelper calls on
 * rig.activity. It then checks started intents, built activities, window manager views and toasts
 * through Robolectric shadows. One test also runs a second HttpServer from ComReqTest.serve that
 * sends a fixed reply, and moves the proxy between it and the StandInServer. tearDown stops that
 * server if one was made and always closes the rig.
 */
package com.netease.npsdk.sh.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.sh.login.NeWebViewActivity;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.protocol.RealNameRig;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.NPRoleInfo;
import com.netease.npsdk.usercenter.NPSubmitRoleListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.bean.BoltrendResult;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReqTest;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

/** The user centre, the float ball and the role data, after a login against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    private RealNameRig rig;
    private StandInServer.Account user;
    /**
     * Only set by the test that needs a fixed reply; null otherwise, which tearDown checks.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        rig = new RealNameRig(false);
        user = rig.account("player@example.com", 30);
        rig.signIn(user);
        // Every test starts after the game heard loginSuccess, so the centre has a logged-in user.
        rig.awaitCall("loginSuccess");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        rig.close();
    }

    private Intent started() {
        // Idles first so that activity starts posted to the main thread have happened. Returns
        // null when nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the centre as the game does and builds the screen it started. */
    private <T extends Activity> ActivityController<T> openCentre(Class<T> screen) {
        NPSDKHelper.showUserCenter(rig.activity);
        Intent intent = started();
        // The started class depends on orientation: NeProfilePortActivity in portrait,
        // NeProfileActivity under +land. The intent carries the user name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(user.name, intent.getStringExtra("user_name"));
        // setup() runs create, start and resume, so the screen's views are filled when this
        // returns.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static <T extends View> T view(Activity a, String id) {
        return a.findViewById(ResourceUtils.getResourceId(a, id));
    }

    private static int shown(Activity a, String id) {
        return view(a, id).getVisibility();
    }

    /** Taps after the screen's double-tap guard has passed. */
    private static void click(Activity a, String id) {
        // 1100 ms, just over a second, lets the double-tap guard expire before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view(a, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void centreShowsTheUserAndTheButtonsOfTheLoginTypeInBothOrientations() {
        Activity port = openCentre(NeProfilePortActivity.class).get();
        // The version label is the localised prefix followed by NPConst.NPSDK_VERSION.
        assertEquals(ResourceUtils.getString(port, "ne_sh_version_prefix") + NPConst.NPSDK_VERSION,
                ((TextView) view(port, "boltend_sdk_version")).getText().toString());
        assertEquals(user.name, ((TextView) view(port, "user_name")).getText().toString());
        assertEquals(String.valueOf(user.id), ((TextView) view(port, "user_id")).getText().toString());
        // e-mail login (3): no bind button, no reminder
        assertEquals(View.GONE, shown(port, "bind_account"));
        assertEquals(View.GONE, shown(port, "reming"));
        assertEquals(View.VISIBLE, shown(port, "change_pass"));

        RuntimeEnvironment.setQualifiers("+land");
        // With login type 5 the bind button and the reminder both show, unlike e-mail.
        UserInfo.setLoginType(5);
        ActivityController<NeProfileActivity> land = openCentre(NeProfileActivity.class);
        assertEquals(View.VISIBLE, shown(land.get(), "bind_account"));
        assertEquals(View.VISIBLE, shown(land.get(), "reming"));
        // Google with the real-name switch 1: only the right column, nothing to bind
        UserInfo.setLoginType(9);
        LoginInfo.isRealNameAuth = 1;
        // Pausing and resuming makes the same screen re-read the login type and the switch without
        // being rebuilt.
        land.pause().resume();
        assertEquals(View.GONE, shown(land.get(), "left"));
        assertEquals(View.VISIBLE, shown(land.get(), "right"));
        assertEquals(View.GONE, shown(land.get(), "bind_account"));
        assertEquals(View.GONE, shown(land.get(), "reming"));
    }

    @Test
    public void helpPasswordAndBindOpenTheirPages() {
        Activity centre = openCentre(NeProfilePortActivity.class).get();
        click(centre, "user_help");
        Intent help = started();
        // The help button passes NPConst.USER_HELP and sets NPConst.IS_USER_CENTER.
        assertEquals(NPConst.USER_HELP, help.getStringExtra("url"));
        assertTrue(NPConst.IS_USER_CENTER);
        WebView web = view(Robolectric.buildActivity(NeWebViewActivity.class, help).setup().get(), "ne_sh_webview");
        // The web screen loads the help URL with the middle app id as its appid query parameter.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(NPConst.USER_HELP + "?appid=" + IUtils.getMiddleAppid()));

        click(centre, "change_pass");
        Intent pass = started();
        assertEquals(NPConst.USER_MANNAGE, pass.getStringExtra("url"));
        // The password page gets type email, matching the account of setUp.
        assertEquals("email", pass.getStringExtra("type"));

        click(centre, "bind_account");
        Intent bind = started();
        assertEquals(NPConst.REGISTER_URL, bind.getStringExtra("url"));
        assertEquals("mobile", bind.getStringExtra("type"));
        // the config's login types hold e-mail (3): template 1; an e-mail user binds nothing
        assertEquals(1, bind.getIntExtra("template", -1));
        assertFalse(bind.hasExtra("bind"));
    }

    @Test
    public void changeUserEndsTheSessionAndTheCentreThenOnlyToasts() {
        Activity centre = openCentre(NeProfilePortActivity.class).get();
        click(centre, "change_user");
        // Changing user finishes the centre and logs out. The listener hears code 90881 with
        // BoltrendResult.SWITCH_ACCOUNT_MSG.
        assertTrue(centre.isFinishing());
        assertTrue(rig.calls.contains("logoutSuccess 90881 " + BoltrendResult.SWITCH_ACCOUNT_MSG));
        // The login flag is now cleared, which is why showUserCenter below refuses.
        assertFalse(IUtils.getLoginFlag());

        NPSDKHelper.showUserCenter(rig.activity);
        // Nothing is started; without a login the centre only shows the not-logged-in toast.
        assertNull(started());
        assertEquals(ResourceUtils.getString(rig.activity, "toastmsg_user_notlogin"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalInfoChangesNameAndAvatarAndTheCentreShowsThem() throws Exception {
        ActivityController<NeProfilePortActivity> centre = openCentre(NeProfilePortActivity.class);
        click(centre.get(), "user_profile");
        // The personal info screen is started for a result, so its intent comes from
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(centre.get()).getNextStartedActivityForResult().intent;
        Activity info = Robolectric.buildActivity(NePersonalInfoActivity.class, intent).setup().get();
        LinearLayout avatars = view(info, "avatar_list");
        // Avatars load from the server after the screen is built, one child per server avatar.
        ComReqTest.await(() -> avatars.getChildCount() == rig.server.avatars.size());
        assertEquals(user.name, ((TextView) view(info, "nick_name")).getText().toString());

        // Picks the avatar at index 1, which the checks after save compare against.
        avatars.getChildAt(1).performClick();
        ((TextView) view(info, "nick_name")).setText("Hero");
        click(info, "save");
        // Saving finishes the screen with RESULT_OK and writes the new name and avatar URL into
        // UserInfo.
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals("Hero", UserInfo.getUserName());
        assertEquals(rig.server.avatars.get(1), UserInfo.getAvatarUrl());
        // The result is handed to the centre here, and the centre then shows the new name.
        shadowOf(centre.get()).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("Hero", ((TextView) view(centre.get(), "user_name")).getText().toString());
    }

    @Test
    public void floatBallShowsOnResumeWhenAllowedHidesOnPauseAndOpensTheCentre() {
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // Counts the windows already present, so the checks look only at the ball's own window.
        int windows = wm.getViews().size();
        NPConst.IS_PERMISSION = false;
        NPConst.IS_SHOW_FLOAT = true; // a pay screen of an earlier test may have left it off
        NPSDKHelper.onResume(rig.activity);
        // With IS_PERMISSION false and no overlay permission yet, onResume adds no window.
        assertEquals("no overlay permission", windows, wm.getViews().size());

        ShadowSettings.setCanDrawOverlays(true);
        NPSDKHelper.onResume(rig.activity);
        // Once overlays are allowed, onResume adds exactly one window, the ball, at the end of the
        // list.
        assertEquals(windows + 1, wm.getViews().size());
        View ball = wm.getViews().get(windows);
        ball.performClick();
        // Tapping the ball opens the portrait centre.
        assertEquals(NeProfilePortActivity.class.getName(), started().getComponent().getClassName());
        NPSDKHelper.onPause(rig.activity);
        // onPause removes the ball again.
        assertEquals(windows, wm.getViews().size());

        // showFloatView and hideFloatView add and remove the ball directly, outside the lifecycle
        // calls.
        NPSDKHelper.showFloatView(rig.activity);
        assertEquals(windows + 1, wm.getViews().size());
        NPSDKHelper.hideFloatView(rig.activity);
        assertEquals(windows, wm.getViews().size());
    }

    @Test
    public void submitRoleInfoStoresTheRoleAndAnswersTheListener() throws Exception {
        final StringBuilder heard = new StringBuilder();
        NPSubmitRoleListener listener = new NPSubmitRoleListener() {
            @Override
            public void onSuccess(String msg) {
                heard.append("success;");
            }

            @Override
            public void onFailure(String msg) {
                heard.append("failure ").append(msg).append(';');
            }
        };
        NPSDKHelper.submitRoleInfo(rig.activity, new NPRoleInfo("r1", "Knight", "12", "s1", "Server 1"), listener);
        // Waiting for any text covers both success and failure.
        ComReqTest.await(() -> heard.length() > 0);
        assertEquals("success;", heard.toString());
        // The server keeps the role under "serverId/roleId" with name, level and server name.
        assertArrayEquals(new String[]{"Knight", "12", "Server 1"}, user.roles.get("s1/r1"));

        // Empty role and server ids: the listener hears a failure and the server stores no second
        // role.
        NPSDKHelper.submitRoleInfo(rig.activity, new NPRoleInfo("r2", "Mage", "3", "", ""), listener);
        // Waits until the second answer follows the first.
        ComReqTest.await(() -> heard.length() > "success;".length());
        assertEquals("success;failure Missing role or server id;", heard.toString());
        assertEquals(1, user.roles.size());
    }

    @Test
    public void unreadableLoginReplyEndsTheAutoLoginAndTheSavedAccountLogin() throws Exception {
        // the reply's login chunk is too short to read
        byte[] reply = ByteBuffer.allocate(10).putInt(DeviceInfoChunkBuilder.MAGIC).putShort((short) NPSdkProtocol.LOGIN_RESP).putInt(0).array();
        // ComReqTest.serve returns these ten bytes: 4 for MAGIC, 2 for the LOGIN_RESP type and 4
        // for a zero int. The following login reads this reply.
        server = ComReqTest.serve(reply);
        String fail = ResourceUtils.getString(rig.activity, "toastmsg_login_fail");
        NPSDKHelper.login(rig.activity, rig.listener);
        // The latest dialog is the auto-login dialog; it must close once the login fails.
        Dialog auto = ShadowDialog.getLatestDialog();
        assertEquals("loginFail " + fail, rig.awaitCall("loginFail"));
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        // The failure toasts toastmsg_login_fail and closes the auto-login dialog.
        assertFalse(auto.isShowing());

        // logged out, the saved account is picked
        ComReqTest.useProxy(rig.server.port());
        NPSDKHelper.logout(rig.activity);
        rig.awaitCall("logoutSuccess");
        ComReqTest.useProxy(server.getAddress().getPort());
        NPSDKHelper.login(rig.activity, rig.listener);
        // Taps the first saved account in SecondLoginFragment's account list, which starts a
        // re-login against the short reply.
        rig.click(((LinearLayout) rig.<LinearLayout>view(rig.await("SecondLoginFragment"), "account_list").getChildAt(0)).getChildAt(0));
        Dialog again = ShadowDialog.getLatestDialog();
        // That re-login must also close its dialog when the reply cannot be read.
        rig.waitFor(() -> !again.isShowing());
        assertFalse("the re-login dialog is still open", again.isShowing());
    }

    @Test
    public void loginBeforeInitOnlyToasts() throws Exception {
        // a new process: no user centre yet, nothing initialised
        NPUserCenter.instance().onDestroy(rig.activity);
        // Clears the NPUserCenter singleton through reflection, so login finds no user centre.
        Field centre = NPUserCenter.class.getDeclaredField("instance");
        centre.setAccessible(true);
        centre.set(null, null);
        // Both init flags are reset so login has to initialise first.
        IUtils.setInitFlag(false);
        NPConst.INIT_SUCCESS = false;
        NPSDKHelper.login(rig.activity, rig.listener);
        // Login starts init itself. Waiting for INIT_SUCCESS lets that finish; the latest toast is
        // then the init-fail one.
        rig.waitFor(() -> NPConst.INIT_SUCCESS);
        assertEquals(ResourceUtils.getString(rig.activity, "toastmsg_init_fail"), ShadowToast.getTextOfLatestToast());
    }
}
