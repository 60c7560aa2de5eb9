/*
 * send builds the whole packet on the calling thread: the magic I32, then the chunks chosen by
 * flags, then the request chunk. The HTTP post and the parse run on NPExecutor.NetworkIO. A parser
 * is registered for respTag only, and it returns the reader itself, so the listener reads the
 * payload on its own. Every path reaches the listener exactly once.
 */
package com.netease.npsdk.utils;

import android.content.Context;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.sh.tool.HttpUtils;
import com.netease.npsdk.usercenter.info.UserInfo;

import java.io.IOException;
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

    /**
     * Both overloads reduce the body to bytes and share send. reqTag, not the builder's own tag,
     * labels the request chunk.
     */
    public void request(Context context, int flags, boolean multiChunk, PacketWriterChunkBuilder body, int reqTag, int respTag, IHttpListener listener) {
        send(context, flags, reqTag, body.toByteArray(), respTag, listener);
    }

    private void send(Context context, int flags, int reqTag, byte[] payload, final int respTag, final IHttpListener listener) {
        PacketWriter packet = new PacketWriter();
        // The magic comes first in every packet, before any chunk.
        packet.writeI32(DeviceInfoChunkBuilder.MAGIC);
        if ((flags & 1) != 0) {
            // The login config is asked for before NPUserCenter.init runs IUtils.init.
            if (IUtils.getContext() == null && context != null) {
                IUtils.init(context);
            }
            DeviceInfoChunkBuilder device = new DeviceInfoChunkBuilder();
            device.endAddProperty();
            packet.writeChunk(device.getTag(), device.toByteArray());
        }
        // Flag 2 writes a U64 user id and then the length-prefixed session id, both read from
        // UserInfo when the request is sent. With flags 3, the device chunk comes before the
        // session chunk.
        if ((flags & 2) != 0) {
            PacketWriter session = new PacketWriter();
            session.writeU64(UserInfo.getUserId());
            session.writeUTF8WithULEB128Length(UserInfo.getSessionId());
            packet.writeChunk(NPSdkProtocol.SESSION_INFO, session.toByteArray());
        }
        // The request chunk is always last.
        packet.writeChunk(reqTag, payload);
        final byte[] out = packet.toByteArray();
        final String url = NPConst.REQUEST_SERVER_URL;
        LogHelper.log("ComReq: request " + reqTag + ", " + out.length + " bytes");

        NPExecutor.NetworkIO.execute(new Runnable() {
            @Override
            public void run() {
                IPR chunk = null;
                // notes stays "networkerror" when post throws or returns null. Only a body that
                // arrives replaces it.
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
                        public Object parse(IPR r) {
                            return r;
                        }
                    });
                    try {
                        chunk = (IPR) parser.parse(body).get(respTag);
                        // A body that parses but has no chunk with respTag gives "noresponse".
                        notes = chunk != null ? "" : "noresponse";
                    } catch (ProtocolException e) {
                        notes = "protocolerror";
                    }
                }
                final boolean result = chunk != null;
                // On failure the listener gets an empty reader, so any reads it still makes return
                // 0 or "" and set the reader's error flag.
                final IPR reader = result ? chunk : new IPR(new byte[0], 0);
                final String n = notes;
                LogHelper.log("ComReq: response " + respTag + " " + result + " " + n);
                // The answer is moved to the main thread, so listeners may show toasts or touch
                // views.
                IUtils.getMainHandler().post(new Runnable() {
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
        // Connect and read each wait up to 15 s. A stalled server is reported as networkerror only
        // once one of these limits runs out.
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return HttpUtils.send(conn, "application/octet-stream", packet);
    }
}
