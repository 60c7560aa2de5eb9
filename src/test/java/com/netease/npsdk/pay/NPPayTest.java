package com.netease.npsdk.pay;

import static com.netease.npsdk.sh.protocol.RealNameRig.ADULT_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratenor.sdk.models.Payment;
import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.helper.NPPayInfo;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.helper.NPSdkImpl;
import com.netease.npsdk.pay.channel.WXPay;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.pay.dratenor.NPDrateNor;
import com.netease.npsdk.pay.dratenor.NPDrateNorJSAPI;
import com.netease.npsdk.pay.dratenor.NPDrateNorWeb;
import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.NeTapTapFragment;
import com.netease.npsdk.sh.pay.NeDrateNorActivity;
import com.netease.npsdk.sh.pay.NePayFragment;
import com.netease.npsdk.sh.protocol.RealNameRig;
import com.netease.npsdk.stub.server.StandInServer;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ComReqTest;
import com.netease.npsdk.utils.PacketWriter;
import com.netease.npsdk.utils.ResourceUtils;
import com.reyun.tracking.sdk.Tracking;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.cpp.wxapi.WXPayEntryActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's pay (NPSDKHelper.pay) after a login against the stand-in server: the real Alipay and
 * WeChat SDKs answer not paid / not installed, and no order is paid unless the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public class NPPayTest {

    /**
     * Built anew by player() in each test and closed in tearDown.
     */
    private RealNameRig rig;
    private HttpServer other;
    /**
     * Concurrent lists, because the HTTP server's thread and the SDK callbacks add to them while
     * the test thread reads.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Records each result as "paySuccess <order>" or "payFail <code> <message>", the exact strings
     * the tests assert on.
     */
    private final NPPayListener listener = new NPPayListener() {
        @Override
        public void paySuccess(String orderId) {
            results.add("paySuccess " + orderId);
        }

        @Override
        public void payFail(int code, String msg) {
            results.add("payFail " + code + " " + msg);
        }
    };

    @After
    public void tearDown() {
        if (other != null) {
            other.stop(0);
        }
        rig.close();
    }

    /** Sends every request to a throwaway server that answers this body and keeps what it got in sent. */
    private void answerWith(byte[] body) throws IOException {
        // Port 0 lets the system pick a free port; getAddress().getPort() reads it back for
        // useProxy.
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // ISO-8859-1 maps every byte to one char, so binary request bodies survive as
            // searchable strings.
            sent.add(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        other.start();
        ComReqTest.useProxy(other.getAddress().getPort());
    }

    /** A game whose server offers these pay channels, with a player of this age (-1: unverified). */
    private StandInServer.Account player(int age, long realNameAuth, int... payTypes) throws Exception {
        rig = new RealNameRig(false);
        rig.server.realNameAuth = realNameAuth;
        // Cleared first, so the server offers only the given types.
        rig.server.payTypes.clear();
        for (int type : payTypes) {
            rig.server.payTypes.add(new StandInServer.Item(type, "pay " + type, ""));
        }
        // init runs after the server is set up, so the SDK reads these settings.
        rig.init();
        return rig.account("player@example.com", age);
    }

    private void signIn(StandInServer.Account a) throws Exception {
        rig.signIn(a);
        // Only ages 0 to 17 get the limit screen to agree to: age 10 clicks through it, while age
        // 30 and the unverified -1 skip it.
        if (a.age >= 0 && a.age < 18) {
            rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        }
        rig.awaitCall("loginSuccess");
    }

    private void pay(String orderId, long fen) {
        NPPayInfo info = new NPPayInfo();
        info.orderid = orderId;
        info.mProductId = "gems";
        info.productName = "Gems";
        // Price in fen: 1999 shows as "19.99" in the dialog.
        info.productPrice = fen;
        info.mCurrentcyType = "CNY";
        info.callbackInfo = "";
        info.callbackURL = "";
        NPSDKHelper.pay(rig.activity, info, listener);
        // a device hands NPSdkImpl's receiver the activity that registered it, Robolectric the sender's ContextImpl
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            final BroadcastReceiver sdk = w.broadcastReceiver;
            // The prefix match also takes inner and anonymous classes such as NPSdkImpl$1, whose
            // names start with the outer class name. The loop only sees receivers registered at
            // this moment, so it runs after NPSDKHelper.pay.
            if (sdk.getClass().getName().startsWith(NPSdkImpl.class.getName())) {
                w.broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        sdk.onReceive(rig.activity, intent);
                    }
                };
            }
        }
    }

    /** The game's next pay result (Alipay's answer takes its time). */
    private String result() throws InterruptedException {
        // At most 9000 rounds of idling the main looper and sleeping 10 ms, about 90 seconds of
        // sleep in all, before "none" is returned.
        for (int i = 0; i < 9000 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // remove(0) hands results out oldest first, so each call consumes exactly one.
        return results.isEmpty() ? "none" : results.remove(0);
    }

    private void chooseAndPay(BaseFragment dialog, int row) {
        ((LinearLayout) rig.view(dialog, "sdk_pay_button")).getChildAt(row).performClick();
        rig.click(dialog, "ok");
    }

    private String toast(String name) {
        return ResourceUtils.getString(rig.activity, name);
    }

    @Test
    public void adultPaysWithTheLastChannelFirstAlipayUnpaidWeChatMissingCancel() throws Exception {
        // Adult of 30, with channels 2 and 5 offered.
        signIn(player(30, 2, 2, 5));
        // Stores 5 as this user's last channel under their user id; commit writes synchronously,
        // before the dialog reads it.
        rig.activity.getSharedPreferences("payType", 0).edit().putInt(String.valueOf(UserInfo.getUserId()), 5).commit();
        pay("o-1", 1999);
        BaseFragment dialog = rig.await("NePayFragment");
        assertEquals("19.99", ((TextView) rig.view(dialog, "pay_amount")).getText().toString());
        assertEquals("Gems", ((TextView) rig.view(dialog, "product_name")).getText().toString());
        assertEquals(2, ((LinearLayout) rig.view(dialog, "sdk_pay_button")).getChildCount());
        // The tracking event carries the price in yuan: 1999 fen as 19.99.
        assertTrue(Tracking.events.contains("order o-1 CNY 19.99"));
        // WeChat, used last time, comes first and is chosen
        rig.click(dialog, "ok");
        assertEquals(toast("toastmsg_wechatpay_notinstalled"), ShadowToast.getTextOfLatestToast());
        // the player leaves the game and comes back: no payment had started
        dialog.onPause();
        dialog.onResume();
        assertEquals("[]", results.toString());
        assertTrue(rig.open("NePayFragment") != null);
        // Row 1 is now channel 2, whose SDK answers unpaid, giving code 3; the order stays unpaid
        // on the server.
        chooseAndPay(dialog, 1);
        assertTrue(result().startsWith("payFail 3"));
        assertNull(rig.open("NePayFragment"));
        assertFalse(rig.server.orders.get("o-1").paid);

        // The same order id is paid again; cancelling the dialog gives code 2.
        pay("o-1", 1999);
        rig.click(rig.await("NePayFragment"), "cancle");
        assertEquals("payFail 2 pay canceled.", result());
    }

    @Test
    public void drateNorAlipayWeChatAndUnionPayPage() throws Exception {
        // Channels 1001, 1002 and 1003 are listed in that order, so rows 0, 1 and 2 pick them.
        signIn(player(30, 2, 1001, 1002, 1003));
        pay("o-2", 600);
        chooseAndPay(rig.await("NePayFragment"), 0);
        Intent started = shadowOf(rig.activity).getNextStartedActivity();
        assertEquals(NeDrateNorActivity.class.getName(), started.getComponent().getClassName());
        // Building the started activity runs the payment; the failure finishes the activity and
        // closes the dialog.
        NeDrateNorActivity alipay = Robolectric.buildActivity(NeDrateNorActivity.class, started).setup().get();
        assertEquals("payFail 3 NPDrateNor onPaymentFailure.", result());
        assertTrue(alipay.isFinishing());
        assertNull(rig.open("NePayFragment"));

        pay("o-2", 600);
        BaseFragment dialog = rig.await("NePayFragment");
        chooseAndPay(dialog, 1);
        assertEquals(toast("toastmsg_wechatpay_notinstalled"), ShadowToast.getTextOfLatestToast());
        // 1002 where WeChat is there: PaymentManager sends the request, WeChat answers "cancelled"
        NPDrateNor.instance().pay(rig.activity, 1002, Payment.PaymentProvider.WECHAT, NePayFragment.getNPS2PListener());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp cancelled = new PayResp();
        cancelled.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        // onResp is called directly with a pay answer; a cancel sends only the local broadcast, so
        // no result is recorded and the dialog stays open.
        entry.onResp(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        assertTrue(results.isEmpty());
        assertTrue(rig.open("NePayFragment") != null);

        chooseAndPay(dialog, 2);
        started = shadowOf(rig.activity).getNextStartedActivity();
        // Row 2 opens the web page, whose URL names order o-2.
        assertTrue(started.getStringExtra("url").contains("out_trade_no=o-2"));
        NPDrateNorWeb page = Robolectric.buildActivity(NPDrateNorWeb.class, started).setup().get();
        WebView web = page.findViewById(ResourceUtils.getResourceId(page, "ne_sh_webview"));
        ((NPDrateNorJSAPI) shadowOf(web).getJavascriptInterface("sfpapi")).payResult(1, "card declined");
        assertEquals("payFail 3 card declined", result());
        assertTrue(page.isFinishing());
        assertNull(rig.open("NePayFragment"));
        assertFalse(rig.server.orders.get("o-2").paid);
    }

    @Test
    public void minorsPayCheckBlocksOverTheLimitAndShowsTheAllowance() throws Exception {
        // Age 10: 6000 fen is refused before any order exists, while 3000 fen creates an unpaid
        // order and opens the dialog.
        signIn(player(10, 2, 2));
        pay("o-3", 6000);
        rig.click(rig.await("NePayTipsFragment"), "btn_agree");
        assertEquals("payFail 3 pay_fail", result());
        assertTrue(rig.server.orders.isEmpty());

        pay("o-4", 3000);
        rig.click(rig.await("NePayTipsFragment"), "btn_agree");
        rig.await("NePayFragment");
        assertFalse(rig.server.orders.get("o-4").paid);

        // An HTML reply instead of a protocol packet makes the order step fail with "pay failed".
        answerWith("<html>busy</html>".getBytes());
        pay("o-5", 3000);
        assertEquals("payFail 3 pay failed", result());
    }

    @Test
    public void weChatPrepayKeepsTheKeysAndReportsARefusalOrNoWeChat() throws Exception {
        signIn(player(30, 0, 5));
        String notInstalled = "payFail 3 " + toast("toastmsg_wechatpay_notinstalled");
        // Called directly, with no WeChat on the device, the pay ends with the not-installed
        // failure.
        WXPay.instance().wxPay(rig.activity, listener);
        assertEquals(notInstalled, result());
        IWXAPI api = WXAPIFactory.createWXAPI(rig.activity, WXfg.APPID);

        // The refusal chunk is a 16-bit code of 1 and the message with a ULEB128 length, sent
        // after the protocol's magic number as a prepay-id reply.
        PacketWriter refused = new PacketWriter();
        refused.writeU16(1);
        refused.writeUTF8WithULEB128Length("order refused");
        PacketWriter answer = new PacketWriter();
        answer.writeI32(DeviceInfoChunkBuilder.MAGIC);
        answer.writeChunk(NPSdkProtocol.WEIXIN_GET_PREPAYID_RESP, refused.toByteArray());
        answerWith(answer.toByteArray());
        WXPay.instance().requestWXPrepayID(rig.activity, api);
        assertEquals("payFail 3 order refused", result());
        // The requests seen by the server must not carry the strings "wx-secret" or "wx-key".
        assertFalse(sent.toString().contains("wx-secret"));
        assertFalse(sent.toString().contains("wx-key"));

        // the stand-in gives a prepay id, which WeChat (not installed) does not take
        ComReqTest.useProxy(rig.server.port());
        WXPay.instance().requestWXPrepayID(rig.activity, api);
        assertEquals(notInstalled, result());
    }

    @Test
    public void unverifiedPlayerGivesTheRealNameFirst() throws Exception {
        // Age -1: the player starts without a verified real name.
        StandInServer.Account guest = player(-1, 2, 2);
        rig.signIn(guest);
        // At sign-in the real-name form is closed unfilled, and the limit screen follows.
        rig.click(rig.await("NeRealNameAuthFragment"), "close");
        rig.click(rig.await("NeUserCaisLimitFragment"), "btn_agree");
        rig.awaitCall("loginSuccess");

        pay("o-5", 1200);
        // Paying makes the player fill in the real-name form first; confirming it leads on to the
        // pay dialog.
        BaseFragment form = rig.await("NeRealNameAuthFragment");
        rig.type(form, "ed_real_name", "Li Lei");
        rig.type(form, "ed_real_number", ADULT_ID);
        rig.type(form, "ed_real_phone", "13800000000");
        rig.click(form, "upload");
        rig.click(rig.await("NeRealNameAuthSureFragment"), "btn_agree");
        rig.click(rig.await("NeHaveRealNameAuthFragment"), "btn_agree");
        rig.await("NePayFragment");
        // The server set the age from ADULT_ID, and the order is still unpaid.
        assertEquals(36, guest.age);
        assertFalse(rig.server.orders.get("o-5").paid);
    }

    @Test
    public void loggedOutDivertedAndNoChannelGates() throws Exception {
        StandInServer.Account adult = player(30, 0, 2);
        // Paying before signing in only shows the not-logged-in toast.
        pay("o-6", 650);
        assertEquals(toast("toastmsg_user_notlogin"), ShadowToast.getTextOfLatestToast());

        // payStatus 1 diverts payment: init reloads the config, and pay opens the download screen
        // with the server's prompt instead of the dialog.
        rig.server.payStatus = 1;
        rig.server.prompt = "Payments moved to the TapTap build";
        rig.server.downloadUrl = "http://qa-portal.example/taptap";
        rig.init();
        signIn(adult);
        pay("o-6", 650);
        BaseFragment tap = rig.await("NeLoginFragment");
        assertTrue(tap instanceof NeTapTapFragment);
        assertEquals(rig.server.prompt, ((TextView) rig.view(tap, "content")).getText().toString());
        assertTrue(Tracking.events.contains("order o-6 CNY 6.5"));
        rig.click(tap, "btn_download");
        assertEquals(rig.server.downloadUrl, shadowOf(rig.activity).getNextStartedActivity().getDataString());
        // After the download link opens, the pay ends as payFail 3 "pay_fail".
        assertEquals("payFail 3 pay_fail", result());

        // payStatus 0 with no channels: the pay fails with the no-support toast, and no order is
        // made.
        rig.server.payStatus = 0;
        rig.server.payTypes.clear();
        rig.init();
        pay("o-6", 650);
        assertEquals("payFail 3 pay failed", result());
        assertEquals(toast("errormsg_pay_no_support"), ShadowToast.getTextOfLatestToast());
        assertTrue(rig.server.orders.isEmpty());
    }

    @Test
    public void rechargesAndGiftCodeReachTheServer() throws Exception {
        signIn(player(30, 0, 2));
        // rechargeCurrency creates order r-1 on the server, unpaid, and reports nothing yet.
        NPSDKHelper.rechargeCurrency(rig.activity, "r-1", listener);
        ComReqTest.await(() -> rig.server.orders.containsKey("r-1"));
        assertFalse(rig.server.orders.get("r-1").paid);
        assertTrue(results.isEmpty());
        // Once the server marks r-1 paid, rechargeWallet on it fails with code 4.
        rig.server.markPaid("r-1");
        NPSDKHelper.rechargeWallet(rig.activity, "r-1", listener);
        assertEquals("payFail 4 Order already paid", result());

        rig.server.giftCodes.put("GIFT-1", "100 gems");
        final List<String> answers = new CopyOnWriteArrayList<>();
        NPInfoListener gift = new NPInfoListener() {
            @Override
            public void onCallBack(int code, String msg) {
                answers.add(code + " " + msg);
            }
        };
        // The same code is checked twice: the first use returns 0 with the gift, the second 10002.
        NPSDKHelper.checkGiftCode(rig.activity, "GIFT-1", gift);
        ComReqTest.await(() -> answers.size() == 1);
        NPSDKHelper.checkGiftCode(rig.activity, "GIFT-1", gift);
        ComReqTest.await(() -> answers.size() == 2);
        assertEquals("[0 100 gems, 10002 Gift code already used]", answers.toString());
    }
}
