/*
 * Checks, under Robolectric, that AppActivity started through GameRun.launch brings up the
 * account, store and tracking wrappers, keeps the channel ids from the application meta-data, runs
 * the YouTube popup and passes lifecycle events on to the SDK. Every result is read from outside
 * the activity: private static fields by reflection, the Tracking stub's static event list, IUtils
 * flags and lines logged under the NPSDK tag. Meta-data is put before launch, because the activity
 * reads it while starting. Each test keeps its controller in controller so tearDown can finish the
 * activity, and a test that destroys the activity itself sets the field to null.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.npsdk.utils.IUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;
import com.reyun.tracking.sdk.Tracking;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import jp.ne.obbelor.libs.AmbStorePlatform;
import jp.ne.obbelor.libs.account.netease.NetEaseAccount;
import jp.ne.obbelor.libs.purchasing.implement.AmbStoreController;
import jp.ne.obbelor.libs.tracking.netease.NetEaseTracking;
import jp.ne.obbelor.plugins.YoutubeAndroidPlayerAPI;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private ActivityController<AppActivity> controller;

    @After
    public void tearDown() {
        // Null when launch never returned, or when the test already destroyed the activity itself,
        // as lifecycle_reachesSdk does; this way the teardown never takes an activity through
        // pause, stop and destroy a second time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * getDeclaredField sees only fields declared on c itself, not inherited ones, and it throws
     * NoSuchFieldException for an unknown name, which fails the test; passing null to get works
     * because the field is static.
     */
    private static Object staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * True when any line logged under the NPSDK tag has exactly this message. ShadowLog keeps
     * lines until it is cleared, so an old match still counts; that is why lifecycle_reachesSdk
     * clears the log before each check.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("NPSDK").stream().anyMatch(l -> l.msg.equals(msg));
    }

    /**
     * Only the last check polls, because the NEOnlineHelper line may be logged after launch has
     * already returned.
     */
    private void assertStarted() throws Exception {
        assertNotNull(staticField(NetEaseAccount.class, "_instance"));
        assertNotNull(staticField(AmbStoreController.class, "_instance"));
        assertSame(controller.get(), staticField(NetEaseTracking.class, "_mainActivity"));
        assertTrue(IUtils.getInitFlag());
        assertTrue(Tracking.events.stream().anyMatch(e -> e.startsWith("init ")));
        GameRun.waitFor(() -> logged("NEOnlineHelper init success"));
    }

    @Test
    public void startGranted_stringChannelIds() throws Exception {
        GameRun.metaData().putString("com.snowfish.channelid", "32");
        GameRun.metaData().putString("com.sub.channelid", "7");
        controller = GameRun.launch(true);
        assertEquals("32", AmbStorePlatform.getChannelId());
        assertEquals("7", AmbStorePlatform.getSubChannelId());
        assertStarted();
    }

    @Test
    public void startRefused_intSubChannelId() throws Exception {
        // The sub id is an int here and is expected back as the string "12", so the reader must
        // accept both types; refusing the permission must still let every service start.
        GameRun.metaData().putInt("com.sub.channelid", 12);
        controller = GameRun.launch(false);
        assertEquals("12", AmbStorePlatform.getSubChannelId());
        assertStarted();
    }

    /**
     * Depth-first, pre-order search for the first view that is an instance of c, subclasses
     * included; it returns null when the tree holds none.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void youtubePopup_closedByOutsideTapAndBack() throws Exception {
        controller = GameRun.launch(true);
        // The popup's root is the first TouchEventLayout under the decor view, and its WebView
        // holds the player page.
        TouchEventLayout layout = find(controller.get().getWindow().getDecorView(), TouchEventLayout.class);
        WebView web = find(layout, WebView.class);
        // The player page in the WebView reports that YouTube's player is ready.
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        // A condition that is already true still idles the main looper once for 50 ms, which runs
        // whatever the bridge calls posted.
        GameRun.waitFor(() -> true);

        YoutubeAndroidPlayerAPI.setYoutubeVideoID("video-1");
        // String.valueOf turns a URL that is not loaded yet into "null", so the condition stays
        // false instead of throwing.
        GameRun.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("video-1"));
        YoutubeAndroidPlayerAPI.showYoutubeView();
        GameRun.waitFor(() -> AppActivity.isPlayerReady);
        assertEquals(View.VISIBLE, layout.getVisibility());

        // A tap above the video closes the popup.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Checked at once, without waitFor: the event is dispatched straight to the layout, which
        // hides itself synchronously, sets the static _onStop and clears isPlayerReady.
        assertEquals(View.GONE, layout.getVisibility());
        assertTrue(AppActivity._onStop);
        assertFalse(AppActivity.isPlayerReady);

        YoutubeAndroidPlayerAPI.showYoutubeView();
        GameRun.waitFor(() -> AppActivity.isPlayerReady);
        // Showing the popup again resets _onStop.
        assertFalse(AppActivity._onStop);
        // While the popup shows, back is consumed (true) and the popup closes on a later looper
        // pass; once it is hidden, back is no longer consumed.
        assertTrue(YoutubeAndroidPlayerAPI.handleBackButton());
        GameRun.waitFor(() -> layout.getVisibility() == View.GONE);
        assertFalse(YoutubeAndroidPlayerAPI.handleBackButton());
        // Both closes reached the game's native code on the GL thread.
        GameRun.drainGL();
        // GameRun's default handler gathers uncaught exceptions from every thread, so an empty
        // list means neither close threw.
        assertTrue(GameRun.glErrors.isEmpty());
    }

    @Test
    public void lifecycle_reachesSdk() throws Exception {
        controller = GameRun.launch(true);
        // Set before the pause and resume, so the resume sees a logged-in player and the float
        // view is expected to show.
        IUtils.setLoginFlag(true);
        controller.pause().resume();
        GameRun.waitFor(() -> logged("FloatViewService showFloat"));
        // Cleared so that the check below sees only lines logged by the pause.
        ShadowLog.clear();
        controller.pause();
        assertTrue(logged("FloatViewService hideFloat"));
        controller.stop();
        ShadowLog.clear();
        // restart alone, before start and resume, is expected to show the float view again.
        controller.restart();
        assertTrue(logged("FloatViewService showFloat"));
        controller.start().resume();
        // Cleared so that "exit" can only come from the teardown steps below.
        Tracking.events.clear();
        controller.pause().stop().destroy();
        // Nulled so that tearDown does not drive the destroyed activity again.
        controller = null;
        assertFalse(IUtils.getLoginFlag());
        assertTrue(Tracking.events.contains("exit"));
    }
}
