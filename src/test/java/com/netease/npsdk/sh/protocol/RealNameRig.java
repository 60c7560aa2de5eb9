package com.netease.npsdk.sh.protocol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.floatview.FloatViewService;
import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ComReqTest;
import com.netease.npsdk.utils.ResourceUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A game with the SDK initialised against a new stand-in server (real-name switch on) and its
 * login screen open; records what the game's login listener hears.
 */
public class RealNameRig {

    public static final String MINOR_ID = "110101201401011234";
    public static final String ADULT_ID = "110101199001011234";

    public final StandInServer server;
    public final Activity activity;
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /** agreement false: the config names no agreement, so no agreement dialog comes. */
    public RealNameRig(boolean agreement) throws Exception {
        server = new StandInServer(0);
        if (!agreement) {
            server.agreementUrl = "";
        }
        server.start();
        ComReqTest.useProxy(server.port());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // process-wide state left by earlier tests in this JVM
        LoginInfo.mAnnouncementVersion = -1;
        LoginInfo.mAnnouncementType = 0;
        HeartbeatConfig.isClick = false;
        setStatic(HeartbeatUtils.class, "canAcquireCais", true);
        setStatic(HeartbeatUtils.class, "canAcquireHeartbean", true);
        // the float ball service the SDK binds after init
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, FloatViewService.class),
                Robolectric.setupService(FloatViewService.class).onBind(null));
        init();
        // the heartbeat singleton keeps the context it first saw: bind a new one to this game
        Constructor<HeartbeatManager> c = HeartbeatManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        setStatic(Class.forName(HeartbeatManager.class.getName() + "$InnerClass"), "INSTANCE", c.newInstance());
        NPSDKHelper.login(activity, new NPLoginListener() {
            @Override
            public void loginSuccess(NPUserInfo userInfo) {
                calls.add("loginSuccess");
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
            }
        });
    }

    /** Initialises the SDK, which reads the login config from the server. */
    public void init() throws InterruptedException {
        NPConst.INIT_SUCCESS = false;
        NPSDKHelper.init(activity);
        ComReqTest.await(() -> NPConst.INIT_SUCCESS);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public void close() {
        NPUserCenter.instance().onDestroy(activity);
        HeartbeatManager.getInstance().reset();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** An account with a password; age -1 = not verified. */
    public StandInServer.Account account(String name, int age) {
        StandInServer.Account a = server.addAccount(name, "pw");
        a.age = age;
        return a;
    }

    /** Logs in with account and password, as the login screen does. */
    public void signIn(StandInServer.Account a) {
        BoltrendLoginUtils.getInstance().onLogin(activity, a.account, a.password, 3);
    }

    /**
     * Runs the game until the condition holds: the main looper, with its clock moving on so that
     * the heartbeat's timer fires too; the answers come from worker threads.
     */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    public void awaitCall(String call) throws InterruptedException {
        waitFor(() -> calls.contains(call));
        if (!calls.contains(call)) {
            throw new AssertionError("no " + call + " in " + calls + "; open " + activity.getFragmentManager().getFragments());
        }
    }

    /** The open dialog with this tag, once it has shown. */
    public BaseFragment await(String tag) throws InterruptedException {
        waitFor(() -> open(tag) != null);
        BaseFragment f = open(tag);
        if (f == null) {
            throw new AssertionError(tag + " not shown; calls " + calls);
        }
        return f;
    }

    public BaseFragment open(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        BaseFragment f = (BaseFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return f != null && f.isAdded() && f.getView() != null ? f : null;
    }

    public <T extends View> T view(BaseFragment f, String id) {
        return f.getView().findViewById(ResourceUtils.getResourceId(activity, id));
    }

    /** Taps the view after the fragment's double-tap guard has passed. */
    public void click(BaseFragment f, String id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(f, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(BaseFragment f, String id, String text) {
        ((TextView) view(f, id)).setText(text);
    }
}
