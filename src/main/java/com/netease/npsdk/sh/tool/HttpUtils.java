/*
 * Every call goes through request. It opens an HttpURLConnection, adds identity headers read at
 * call time, and hands the connection to send. send writes the body, checks the status, reads the
 * answer and always disconnects. The async GET runs request on NPExecutor.NetworkIO and posts the
 * outcome to the main handler. Any exception becomes null.
 */
package com.netease.npsdk.sh.tool;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The JSON requests of the SDK. Each carries the caller's identity in headers; the requests to
 * the account agent also name their target path. Blocking calls return the body of an HTTP 200
 * answer, or null.
 */
public class HttpUtils {

    /**
     * Milliseconds, used for both connect and read, so a stalled call can wait 10 s to connect and
     * 10 s per read.
     */
    private static final int TIMEOUT = 10000;

    public static String postRequest(String url, String json) {
        // No X-NP-Target header is sent; a null json turns this into a GET.
        return request(url, null, json);
    }

    /** POST to the account agent, naming the target path. */
    public static String postRequestNP(String url, String target, String json) {
        return request(url, target, json);
    }

    /** GET from the account agent on a worker thread; the callback runs on the main thread. */
    public static void acAgentHttpGetAsync(final String target, final HttpCallback callback) {
        NPExecutor.NetworkIO.execute(new Runnable() {
            @Override
            public void run() {
                // A null json makes this a GET.
                final String result = request(NPConst.ACCOUNT_AGENT_GET_URL, target, null);
                // The callback runs on the main thread, so it may touch views; result is final so
                // the inner runnable can read it.
                IUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Every failure, a non-200 status included, arrives as null, so the
                        // callback cannot tell them apart.
                        if (result == null) {
                            callback.onNetworkFailure("network_error");
                        } else {
                            callback.onNetworkSuccess(result);
                        }
                    }
                });
            }
        });
    }

    /** POST when json is given, else GET. */
    private static String request(String url, String target, String json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // These values come from IUtils and UserInfo at the moment of the request, so a call
            // made before login carries whatever id and session UserInfo holds then.
            conn.setRequestProperty("X-NP-AppId", String.valueOf(IUtils.getMiddleAppid()));
            conn.setRequestProperty("X-NP-UserId", String.valueOf(UserInfo.getUserId()));
            conn.setRequestProperty("X-NP-SessionId", UserInfo.getSessionId());
            if (target != null) {
                // trim removes surrounding whitespace from the target path.
                conn.setRequestProperty("X-NP-Target", target.trim());
            }
            // A null body here makes send issue a GET.
            byte[] body = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
            // The answer is decoded as UTF-8 whatever charset the server declares.
            return new String(send(conn, "application/json; charset=utf-8", body), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every exception is caught, not only IOException, so a bad URL or a header error also
            // returns null.
            LogHelper.log("http " + url + " failed: " + e);
            return null;
        }
    }

    /** Sends body on the connection (POST; GET when null) and returns the body of an HTTP 200 answer. */
    public static byte[] send(HttpURLConnection conn, String contentType, byte[] body) throws IOException {
        try {
            // With no body, the default GET is kept and no Content-Type is set.
            if (body != null) {
                conn.setRequestMethod("POST");
                // setDoOutput and the method must be set before getOutputStream connects.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // try-with-resources closes the stream, which finishes the request body before the
                // status is read.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // Only exactly 200 passes; 204 or an unfollowed redirect becomes an IOException, and
            // request turns that into null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // read returns -1 at end of stream, so the loop stops on any value that is not
                // positive.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            return bytes.toByteArray();
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            conn.disconnect();
        }
    }
}
