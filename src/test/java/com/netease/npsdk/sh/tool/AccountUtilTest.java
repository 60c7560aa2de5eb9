package com.netease.npsdk.sh.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.npsdk.sh.login.bean.User;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.NPBindAccountListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ComReqTest;
import com.netease.npsdk.utils.GuestAccountUtils;
import com.netease.npsdk.utils.IUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {

    private StandInServer server;
    private Activity activity;

    @Before
    public void setUp() {
        IUtils.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NPUserCenter.instance().accountList.clear();
        UserInfo.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void aLoginIsKeptForTheNextStartAndAFailedOneIsCleared() throws Exception {
        // The port actually used is read back with server.port() and handed to useProxy.
        server = new StandInServer(0);
        server.start();
        ComReqTest.useProxy(server.port());
        // Empty account and password with type 5. The assertions below show this is recorded as a
        // guest login: uid and session are stored as the guest account and password, and type 5
        // reads back.
        BoltrendLoginUtils.getInstance().onLogin(activity, "", "", 5);
        // The wait ends when the saved flag turns true, or at await's ten-second limit; the
        // assertTrue below then catches a timeout.
        ComReqTest.await(() -> AccountUtil.getLoginFlag(activity));

        String uid = String.valueOf(UserInfo.getUserId());
        String session = UserInfo.getSessionId();
        assertTrue(AccountUtil.getLoginFlag(activity));
        assertEquals(uid, AccountUtil.getLoginUid(activity));
        assertEquals(session, AccountUtil.getLoginToken(activity));
        assertEquals(5, AccountUtil.getLoginType(activity));
        assertEquals(uid, AccountUtil.getGuestAccount(activity));
        assertEquals(session, AccountUtil.getGuestPwd(activity));
        // The guest token is stored as "uid,session", so uid 42 with session s1 gives "42,s1".
        assertEquals(uid + "," + session, GuestAccountUtils.readGuestToken(activity));

        // The next start reads the history back into the account list.
        LinkedList<User> list = NPUserCenter.instance().accountList;
        // Cleared first, so the single entry found after loading can only come from saved history.
        list.clear();
        AccountUtil.loadHistoryAccount(activity);
        assertEquals(1, list.size());
        assertEquals(uid, list.get(0).getUid());
        assertEquals(session, list.get(0).getToken());

        // A login that does not complete drops the auto-login, not the history.
        AccountUtil.recordAccount(activity, false);
        assertFalse(AccountUtil.getLoginFlag(activity));
        assertEquals("", AccountUtil.getLoginToken(activity));
        AccountUtil.loadHistoryAccount(activity);
        assertEquals(1, list.size());

        // Deletes by the entry's account name from storage, so the next load yields an empty list.
        AccountUtil.deleteAccount(activity, list, list.get(0).getAccount());
        AccountUtil.loadHistoryAccount(activity);
        assertTrue(list.isEmpty());
    }

    @Test
    public void anUnreachableAgentFailsTheBindWithoutOpeningIt() throws Exception {
        ComReqTest.useClosedPort();
        UserInfo.setLoginType(7);
        // A one-element array lets the anonymous listener hand its answer back. null means no
        // answer yet, which is what await polls.
        final String[] answer = new String[1];
        NPUserCenter.instance().bindAccount(activity, new NPBindAccountListener() {
            @Override
            public void onSuccess(String msg) {
                answer[0] = "success " + msg;
            }

            @Override
            public void onFailure(String msg) {
                answer[0] = msg;
            }
        });
        ComReqTest.await(() -> answer[0] != null);
        // The failure reaches the caller as the fixed string "bind_failure", not as a
        // network-error text.
        assertEquals("bind_failure", answer[0]);
    }
}
