/*
 * Writes the login fields into the parent's LOGIN_REQ packet writer. The order of the writes is
 * the wire format, so the server's reader must follow the same order.
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.utils.PacketWriter;
import com.netease.npsdk.utils.PacketWriterChunkBuilder;

/**
 * LOGIN_REQ: str account, str credential, U16 login type.
 */
public class BoltrendLoginChunkBuilder extends PacketWriterChunkBuilder {

    public BoltrendLoginChunkBuilder(String account, String credential, int loginType) {
        super(NPSdkProtocol.LOGIN_REQ);
        PacketWriter w = getPacketWriter();
        w.writeUTF8WithULEB128Length(account);
        w.writeUTF8WithULEB128Length(credential);
        w.writeU16(loginType);
    }
}
