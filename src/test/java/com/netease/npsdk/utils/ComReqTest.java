/*
 * Tests how the request layer reports failures, and provides helpers other tests share. await
 * pumps the Robolectric main looper while worker threads answer. useProxy and useClosedPort route
 * all HTTP through a local port via the http.proxy system properties. serve starts a JDK
 * HttpServer that gives every request the same body. Each test picks a target, issues one request,
 * waits for exactly one callback and checks its code and text. tearDown stops the server and
 * clears the proxy properties so later tests connect normally.
 */
package com.netease.npsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.usercenter.protocol.VerifyCodeProtocol;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ComReqTest {

    private HttpServer server;

    /** Runs the main looper until the condition holds (the answers arrive from a worker thread). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Ten-second wall-clock limit. await returns silently on timeout, so every caller asserts
        // afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // idle() runs only what is already due on the main looper and does not advance its
            // clock; callbacks posted there from worker threads are delivered here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Sends every request through the proxy at this port, as a run does. */
    public static void useProxy(int port) {
        // Both properties are process-wide, so every later HTTP request in the JVM goes to this
        // port until a tearDown clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        NPConst.init();
    }

    /** Sends every request to a port where nothing listens. */
    public static void useClosedPort() throws IOException {
        // Port 0 lets the OS pick a free port. The socket closes when the try block ends, leaving
        // a port with nothing listening, so connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            useProxy(s.getLocalPort());
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void networkFailureReachesTheCallerAsNetworkError() throws Exception {
        useClosedPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IUtils.init(activity);
        final List<Object[]> calls = new ArrayList<>();
        VerifyCodeProtocol.instance().checkVerifyCode(activity, 3, "13800000001", "123456", "pw", new com.netease.npsdk.helper.NPInfoListener() {
            @Override
            public void onCallBack(int code, String info) {
                calls.add(new Object[]{code, info});
            }
        });
        await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        // A refused connection reaches the caller as code 10 with the app's network-error string.
        assertEquals(10, calls.get(0)[0]);
        assertEquals(ResourceUtils.getString(activity, "toastmsg_network_error"), calls.get(0)[1]);
    }

    /** Answers every request with this body, through the proxy. */
    public static HttpServer serve(byte[] body) throws IOException {
        // Binds to loopback on an OS-chosen port; backlog 0 leaves the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request body is read fully before the reply is sent.
            ex.getRequestBody().readAllBytes();
            // The content length is the body's exact size, so a 4-byte body is sent with length 4.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The server's real port, read after start, becomes the proxy port.
        useProxy(server.getAddress().getPort());
        return server;
    }

    @Test
    public void replyWithoutTheCaptchaChunkReachesTheCallerAsCaptchaError() throws Exception {
        // The reply holds only the 4-byte magic and no chunks. The verify-code call turns this
        // into code 13 with the captcha-error string.
        server = serve(ByteBuffer.allocate(4).putInt(DeviceInfoChunkBuilder.MAGIC).array());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IUtils.init(activity);
        final List<Object[]> calls = new ArrayList<>();
        VerifyCodeProtocol.instance().getVerifyCode(activity, 3, "13800000001", (code, info) -> calls.add(new Object[]{code, info}));
        await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        assertEquals(13, calls.get(0)[0]);
        assertEquals(ResourceUtils.getString(activity, "toastmsg_getcaptcha_error"), calls.get(0)[1]);
    }

    @Test
    public void truncatedPacketIsRefused() throws Exception {
        // magic, then a chunk of tag 131 that announces 10 bytes and holds 2
        final byte[] truncated = ByteBuffer.allocate(12).putInt(DeviceInfoChunkBuilder.MAGIC)
                .putShort((short) 131).putInt(10).put((byte) 0).put((byte) 0).array();
        server = serve(truncated);
        final List<Object[]> calls = new ArrayList<>();
        IPW w = new IPW();
        // An empty string with a ULEB128 length is a single zero byte of body.
        w.writeUTF8WithULEB128Length("");
        // The last tag, 131, is the same tag the truncated reply carries, so the parser reaches
        // the short chunk.
        new ComReq().request(null, 0, false, w, 130, 131, new IHttpListener() {
            @Override
            public void response(boolean result, IPR r, String notes) {
                calls.add(new Object[]{result, r, notes});
            }
        });
        await(() -> !calls.isEmpty());
        assertEquals(1, calls.size());
        // The request fails, yet the reader is still handed over, and the notes read
        // "protocolerror".
        assertFalse((Boolean) calls.get(0)[0]);
        assertNotNull(calls.get(0)[1]);
        assertEquals("protocolerror", calls.get(0)[2]);
    }
}
