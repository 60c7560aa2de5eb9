package com.netease.npsdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolData;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.usercenter.info.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Sends one binary request packet to NPConst.REQUEST_SERVER_URL off the main thread and hands the
 * payload of the response chunk to the listener on the main thread.
 * flags: 1 = device info chunk, 2 = session chunk, 4 = ignored.
 */
public class ComReq {

    private static final int TIMEOUT = 15 * 1000;

    public void request(Context context, int flags, boolean multiChunk, IPW body, int reqTag, int respTag, IHttpListener listener) {
        send(context, flags, reqTag, body.toByteArray(), respTag, listener);
    }

    public void request(Context context, int flags, boolean multiChunk, PacketWriterChunkBuilder body, int reqTag, int respTag, IHttpListener listener) {
        send(context, flags, reqTag, body.toByteArray(), respTag, listener);
    }

    private static void writeChunk(PacketWriter w, int tag, byte[] payload) {
        w.writeU16(tag);
        w.writeI32(payload.length);
        w.writeBytes(payload);
    }

    private void send(Context context, int flags, int reqTag, byte[] payload, final int respTag, final IHttpListener listener) {
        PacketWriter packet = new PacketWriter();
        packet.writeI32(DeviceInfoChunkBuilder.MAGIC);
        if ((flags & 1) != 0) {
            // The login config is asked for before NPUserCenter.init runs IUtils.init.
            if (IUtils.getContext() == null && context != null) {
                IUtils.init(context);
            }
            DeviceInfoChunkBuilder device = new DeviceInfoChunkBuilder();
            device.endAddProperty();
            writeChunk(packet, device.getTag(), device.toByteArray());
        }
        if ((flags & 2) != 0) {
            PacketWriter session = new PacketWriter();
            session.writeU64(UserInfo.getUserId());
            session.writeUTF8WithULEB128Length(UserInfo.getSessionId());
            writeChunk(packet, NPSdkProtocol.SESSION_INFO, session.toByteArray());
        }
        writeChunk(packet, reqTag, payload);
        final byte[] out = packet.toByteArray();
        final String url = NPConst.REQUEST_SERVER_URL;
        LogHelper.log("ComReq: request " + reqTag + ", " + out.length + " bytes");

        NPExecutor.NetworkIO.execute(new Runnable() {
            @Override
            public void run() {
                IPR r = new IPR(new byte[0], 0);
                boolean ok = false;
                String notes = "networkerror";
                byte[] body = null;
                try {
                    body = post(url, out);
                } catch (IOException e) {
                    LogHelper.log("ComReq: " + e);
                }
                if (body != null) {
                    ProtocolParser parser = new ProtocolParser();
                    parser.addChunkParser(respTag, new ProtocolParser.ChunkParser() {
                        @Override
                        public Object parse(IPR chunk, int length) {
                            return chunk;
                        }
                    });
                    try {
                        ProtocolData data = parser.parse(body);
                        ok = data.get(respTag) != null;
                        notes = ok ? "" : "noresponse";
                        if (ok) {
                            r = (IPR) data.get(respTag);
                        }
                    } catch (ProtocolException e) {
                        notes = "protocolerror";
                    }
                }
                LogHelper.log("ComReq: response " + respTag + " " + ok + " " + notes);
                final IPR reader = r;
                final boolean result = ok;
                final String n = notes;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.response(result, reader, n);
                    }
                });
            }
        });
    }

    private static byte[] post(String url, byte[] packet) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(packet);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            return bytes.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
