/*
 * Checks LoginInfo.initLoginConfig against a StandInServer. setUp points HTTP at the server and
 * installs a static login listener. Each test sets the server's config fields, then
 * initLoginConfig waits for the init callback. Init callbacks and login callbacks write to the
 * same calls list, so a test sees both the init result and what the game heard, in order.
 */
package com.netease.npsdk.sh.login.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.sh.login.callback.NeInitCallBack;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.utils.ComReqTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginInfoTest {

    private StandInServer server;
    /**
     * Shared by the init callback and the login listener, so the order across the two is kept.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        ComReqTest.useProxy(server.port());
        // Set directly rather than through login, because a failing init also reports to this
        // static listener, as noLoginTypeFailsInit shows.
        NPSDKHelper.loginListener = new NPLoginListener() {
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
                calls.add("logoutSuccess");
            }

            @Override
            public void loginUiClose() {
                calls.add("loginUiClose");
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so a later test hears nothing through this test's listener.
        NPSDKHelper.loginListener = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void initLoginConfig() throws InterruptedException {
        LoginInfo.initLoginConfig(RuntimeEnvironment.getApplication(), new NeInitCallBack() {
            @Override
            public void onInitSuccess() {
                calls.add("onInitSuccess");
            }

            @Override
            public void onInitFail(String msg) {
                calls.add("onInitFail");
            }
        });
        // Waits for either answer, so a failing init ends the wait as well.
        ComReqTest.await(() -> calls.contains("onInitSuccess") || calls.contains("onInitFail"));
    }

    @Test
    public void fillsLoginInfoFromTheServersConfig() throws Exception {
        // uiType 3 on the server is read back as LoginInfo.mType 3.
        server.uiType = 3;
        server.realNameAuth = 0;
        server.notice = "{\"type\":1,\"version\":4,\"url\":\"http://qa-portal.example/notice\"}";
        server.areaCode = "81";
        server.pubId = 77;
        initLoginConfig();
        assertEquals(List.of("onInitSuccess"), calls);
        assertTrue(NPConst.INIT_SUCCESS);
        assertEquals(3, LoginInfo.mType);
        assertEquals(0, LoginInfo.isRealNameAuth);
        assertEquals(3, LoginInfo.mListLoginTypes.size());
        // The login types keep the server's list order; the entry at index 1 has type 7.
        assertEquals(7, LoginInfo.mListLoginTypes.get(1).getType());
        // Init also sets WXfg.APPID from the config.
        assertEquals("wx-app", WXfg.APPID);
        assertEquals(2, LoginInfo.mListPayTypes.size());
        // The notice JSON's version 4 becomes mAnnouncementVersion.
        assertEquals(4, LoginInfo.mAnnouncementVersion);
        assertEquals("81", LoginInfo.mAreaCode);
        assertEquals(77, LoginInfo.mPubId);
        assertEquals("", LoginInfo.cuccUrl);
    }

    @Test
    public void noLoginTypeFailsInit() throws Exception {
        // An empty login type list is enough to make init fail.
        server.loginTypes.clear();
        initLoginConfig();
        // onInitFail comes first; then the game's listener hears loginFail with init_fail, and
        // INIT_SUCCESS stays false.
        assertEquals(List.of("onInitFail", "loginFail init_fail"), calls);
        assertFalse(NPConst.INIT_SUCCESS);
    }
}
