package com.netease.npsdk.sh.tool;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

import java.io.ByteArrayOutputStream;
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

    private static final int TIMEOUT = 10000;

    public static String postRequest(String url, String json) {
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
                final String result = request(NPConst.ACCOUNT_AGENT_GET_URL, target, null);
                IUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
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
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("X-NP-AppId", String.valueOf(IUtils.getMiddleAppid()));
            conn.setRequestProperty("X-NP-UserId", String.valueOf(UserInfo.getUserId()));
            conn.setRequestProperty("X-NP-SessionId", UserInfo.getSessionId());
            if (target != null) {
                conn.setRequestProperty("X-NP-Target", target.trim());
            }
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogHelper.log("http " + url + " answered " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogHelper.log("http " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
