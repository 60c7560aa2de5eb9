/*
 * Drives the SDK's login from the game's side in Robolectric tests. The constructor starts a
 * StandInServer and routes HTTP to its port through ComReqTest.useProxy. login() then builds a
 * fresh activity, runs init() until NPConst.INIT_SUCCESS turns true and calls NPSDKHelper.login.
 * Each listener callback becomes one string in calls, which awaitCall and
 * assertLoggedInOnceWithNoScreenLeft read. await and open find SDK screens by fragment tag, idling
 * the main looper before each look. close() must run after each test to destroy the user centre,
 * stop the server and clear the proxy properties.
 */
package com.netease.npsdk.sh.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.NPBindAccountListener;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.utils.ComReqTest;
import com.netease.npsdk.utils.ResourceUtils;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A game against a new stand-in server (no agreement, real-name gate off): starts the SDK and its
 * login, taps the SDK's screens and records what the game's login and bind listeners hear
 * ("loginSuccess <userId>", "loginFail <msg>", ...).
 */
public class LoginRig {
    public final StandInServer server;
    public Activity activity;
    /**
     * Copy-on-write because callbacks may be added while the test thread iterates it in find. Each
     * entry is the callback name followed by its arguments, e.g. "loginSuccess 42" for user id 42.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Handed to NPSDKHelper.login. Tests match its entries by prefix, so the argument texts matter
     * only after the first word.
     */
    public final NPLoginListener listener = new NPLoginListener() {
        @Override
        public void loginSuccess(NPUserInfo userInfo) {
            calls.add("loginSuccess " + userInfo.getUserId());
        }

        @Override
        public void loginFail(String msg) {
            calls.add("loginFail " + msg);
        }

        @Override
        public void logoutSuccess(int code, String msg) {
            calls.add("logoutSuccess " + code + " " + msg);
        }

        @Override
        public void loginUiClose() {
            calls.add("loginUiClose");
        }
    };

    /**
     * Recorded like listener, under the prefixes "bind" and "bindFail".
     */
    public final NPBindAccountListener bindListener = new NPBindAccountListener() {
        @Override
        public void onSuccess(String msg) {
            calls.add("bind " + msg);
        }

        @Override
        public void onFailure(String msg) {
            calls.add("bindFail " + msg);
        }
    };

    /**
     * Default rig: no agreement in the config and the real-name gate off.
     */
    public LoginRig() throws Exception {
        this(false, false);
    }

    /** agreement false: the config names no agreement; realName false: the real-name gate is off. */
    protected LoginRig(boolean agreement, boolean realName) throws Exception {
        server = new StandInServer(0);
        if (!agreement) {
            server.agreementUrl = "";
        }
        if (!realName) {
            // realNameAuth 0 is the value LoginInfoTest reads back as LoginInfo.isRealNameAuth 0.
            server.realNameAuth = 0;
        }
        server.start();
        // Points the SDK's HTTP requests at this server through the http.proxyHost and
        // http.proxyPort properties that close() clears.
        ComReqTest.useProxy(server.port());
        // LoginInfo keeps the announcement of an earlier config that named one
        LoginInfo.mAnnouncementVersion = -1;
        LoginInfo.mAnnouncementType = 0;
    }

    /** Starts the game (a new activity, as after a restart), the SDK and NPSDKHelper.login. */
    public void login() throws InterruptedException {
        // A second login stands for a restart, so the previous activity's user centre is destroyed
        // before the activity is replaced.
        if (activity != null) {
            NPUserCenter.instance().onDestroy(activity);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        init();
        NPSDKHelper.login(activity, listener);
        // Idling runs the main-thread work that login posted. Answers from the server still need
        // waitFor.
        idle();
    }

    /** Initialises the SDK, which reads the login config from the server. */
    public void init() throws InterruptedException {
        // Reset first; a flag left true by an earlier init would end the wait before this config
        // is read.
        NPConst.INIT_SUCCESS = false;
        NPSDKHelper.init(activity);
        ComReqTest.await(() -> NPConst.INIT_SUCCESS);
    }

    /** Runs the main looper until the condition holds; the answers come from worker threads. */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        ComReqTest.await(done);
    }

    public void close() {
        NPUserCenter.instance().onDestroy(activity);
        server.stop();
        // Clearing both properties keeps later tests' HTTP from going to this stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a call starting with this text and returns it. */
    public String awaitCall(String start) throws InterruptedException {
        // The match is checked again after the wait, so a wait that ends without one fails here
        // and prints the recorded calls.
        waitFor(() -> find(start) != null);
        if (find(start) == null) {
            throw new AssertionError("no " + start + " in " + calls);
        }
        return find(start);
    }

    private String find(String start) {
        // Returns the first match in recording order, so of two loginFail entries the earlier one
        // wins.
        for (String c : calls) {
            if (c.startsWith(start)) {
                return c;
            }
        }
        return null;
    }

    /** The open screen with this tag, once it has shown. */
    public BaseFragment await(String tag) throws InterruptedException {
        waitFor(() -> open(tag) != null);
        if (open(tag) == null) {
            throw new AssertionError(tag + " not shown; calls " + calls);
        }
        return open(tag);
    }

    public BaseFragment open(String tag) {
        // Idles first so that pending fragment transactions are committed before the lookup.
        idle();
        BaseFragment f = (BaseFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // A fragment that is found but not yet added, or has no view, counts as not shown, so
        // view() on the result gets a real root.
        return f != null && f.isAdded() && f.getView() != null ? f : null;
    }

    /** Once the game has heard the login: it heard it once, and no SDK screen is left over the game. */
    public void assertLoggedInOnceWithNoScreenLeft() {
        idle();
        // Exactly one loginSuccess; a second would mean the same login was reported twice.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("loginSuccess")).count());
        List<String> left = new ArrayList<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            left.add(f.getTag());
        }
        // Comparing the tag list as a string makes a failure print the tags of the screens left
        // over.
        assertEquals("[]", left.toString());
    }

    public <T extends View> T view(BaseFragment f, String id) {
        return f.getView().findViewById(ResourceUtils.getResourceId(activity, id));
    }

    /** Taps the view once the screen's double-tap guard has passed. */
    public void click(View v) {
        // Moving the looper clock on by a second lets the double-tap guard expire, so a tap right
        // after the last one is not dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        idle();
    }

    public void click(BaseFragment f, String id) {
        click(view(f, id));
    }

    /**
     * setText still runs the field's TextWatchers, which is how the phone field strips its spaces.
     */
    public void type(BaseFragment f, String id, String text) {
        ((TextView) view(f, id)).setText(text);
    }
}
