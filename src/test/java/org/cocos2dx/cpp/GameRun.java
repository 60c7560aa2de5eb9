/*
 * Brings the app up the same way for every test and for AppStart: one in-memory server per JVM,
 * reached through the HTTP proxy properties, and an AppActivity driven through setup, the
 * permission prompt and resume until the SDK reports its init. Tests wait in one of two ways:
 * waitFor advances Robolectric's main looper while it polls, and drainGL blocks until a marker
 * task posted to the GL thread has run. Exceptions from any thread are gathered in glErrors, so
 * tests can check afterwards that nothing failed off the main thread.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.stub.server.StandInServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as a device would, for AppStart and the tests: the stand-in server (reached
 * through the proxy settings), AppActivity built and resumed, the phone-state prompt answered.
 */
public class GameRun {

    /**
     * Created on the first server() call and reused for the rest of the JVM.
     */
    private static StandInServer server;
    /** Errors thrown on the GL thread (a native call that failed). */
    public static final List<Throwable> glErrors = new ArrayList<>();

    public static StandInServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and port() reads back the one chosen.
            server = new StandInServer(0);
            server.start();
            // Installed only once, with the first server; it catches uncaught exceptions from
            // every thread, not just the GL thread.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                glErrors.add(e);
                e.printStackTrace();
            });
        }
        // Set each time: other tests in this JVM may lead the app to a server of their own.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** The application's meta-data, as PlatformActivity and the SDK read it. */
    public static Bundle metaData() {
        // The package's own mutable bundle, so a value put here before launch is the one the app
        // reads.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }

    /**
     * AppActivity resumed, the prompt answered (granted or refused) while it is paused, and the
     * SDK's login config in.
     */
    public static ActivityController<AppActivity> launch(boolean grant) throws Exception {
        server();
        // Reset so that the wait at the end sees this launch's init and not a flag left true by an
        // earlier test in the same JVM.
        NPConst.INIT_SUCCESS = false;
        // The device's overlay permission (TestApplication binds the float-view service).
        ShadowSettings.setCanDrawOverlays(true);

        // setup() creates, starts and resumes the activity, which asks for its permissions along
        // the way.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        String[] permissions = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
        // Paused first, as a device pauses the activity while the system's permission dialog
        // covers it.
        controller.pause();
        if (grant) {
            // Granted in the shadow before the callback, so any permission check the app makes
            // agrees with the result it receives.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        controller.get().onRequestPermissionsResult(1, permissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        controller.resume();
        // The SDK's init needs the server's answer, which arrives on other threads.
        waitFor(() -> NPConst.INIT_SUCCESS);
        return controller;
    }

    /**
     * Runs the main looper, its clock going on as a player's does, until the condition holds (the
     * server answers on other threads).
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock, while each pass moves the looper clock on by 50 ms. Each
        // pass takes at least 10 ms of real time, so at most about 2000 passes, or about 100 s of
        // looper time, can go by before the timeout.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Idles before checking, so even a condition that is already true gets one looper
            // pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            // The short real sleep gives the server's threads time to answer between passes.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the GL thread has run what was posted to it. */
    public static void drainGL() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxHelper.runOnGLThread(done::countDown);
        // Waits at most 5 s; the result of await is not checked, so the method returns either way.
        done.await(5, TimeUnit.SECONDS);
    }
}
