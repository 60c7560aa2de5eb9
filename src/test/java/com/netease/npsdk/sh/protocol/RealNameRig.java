/*
 * Sets up a test game on top of LoginRig. The constructor first resets process-wide heartbeat
 * flags and registers a float-ball service binding with Robolectric. It then runs init(), swaps in
 * a fresh HeartbeatManager through reflection and opens login, in that order. Tests add accounts
 * with account(), sign in with signIn() and drive the game with waitFor(). close() resets the
 * heartbeat before the parent tears down.
 */
package com.netease.npsdk.sh.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.floatview.FloatViewService;
import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.LoginRig;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.utils.BoltrendLoginUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * A game with the SDK initialised against a new stand-in server (real-name switch on) and its
 * login screen open, as LoginRig, with the play-time heartbeat bound to it.
 */
public class RealNameRig extends LoginRig {

    public static final String MINOR_ID = "110101201401011234";
    public static final String ADULT_ID = "110101199001011234";

    /** agreement false: the config names no agreement, so no agreement dialog comes. */
    public RealNameRig(boolean agreement) throws Exception {
        super(agreement, true);
        // A fresh activity is set up before init() so that the service binding, the heartbeat and
        // the login below all use it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // process-wide state left by earlier tests in this JVM
        HeartbeatConfig.isClick = false;
        setStatic(HeartbeatUtils.class, "canAcquireCais", true);
        setStatic(HeartbeatUtils.class, "canAcquireHeartbean", true);
        // the float ball service the SDK binds after init
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, FloatViewService.class),
                Robolectric.setupService(FloatViewService.class).onBind(null));
        // Runs only after the bind target is registered, so any bind the SDK makes during init
        // finds a service.
        init();
        // the heartbeat singleton keeps the context it first saw: bind a new one to this game
        Constructor<HeartbeatManager> c = HeartbeatManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        // Reflection is needed because the constructor is private and the instance lives in a
        // nested holder class. A rename of either the holder or its INSTANCE field fails the rig
        // at construction.
        setStatic(Class.forName(HeartbeatManager.class.getName() + "$InnerClass"), "INSTANCE", c.newInstance());
        NPSDKHelper.login(activity, listener);
    }

    /**
     * Writes a static field by name, private ones included. A name that is absent throws
     * NoSuchFieldException, so a changed SDK field breaks the rig loudly.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Override
    public void close() {
        // Resets the singleton this rig installed, before the parent's teardown runs.
        HeartbeatManager.getInstance().reset();
        super.close();
    }

    /** An account with a password; age -1 = not verified. */
    public StandInServer.Account account(String name, int age) {
        // Every account made here has the password "pw". The age is written straight onto the
        // server's account object after it is added.
        StandInServer.Account a = server.addAccount(name, "pw");
        a.age = age;
        return a;
    }

    /** Logs in with account and password, as the login screen does. */
    public void signIn(StandInServer.Account a) {
        // Passes the stored name and password straight to the login utility with login type 3,
        // skipping the screen's widgets.
        BoltrendLoginUtils.getInstance().onLogin(activity, a.account, a.password, 3);
    }

    /**
     * Runs the game until the condition holds: the main looper, with its clock moving on so that
     * the heartbeat's timer fires too; the answers come from worker threads.
     */
    @Override
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        // Bounded at 200 rounds of 100 ms looper time, which is 20 s of simulated clock and about
        // 4 s of real sleep. It returns silently if the condition never holds, so callers must
        // assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // idleFor advances the main looper's clock, so delayed posts such as timer ticks run.
            // The 20 ms real sleep gives worker threads time to deliver answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
