/*
 * Reads LOGIN_RESP in wire order: result and message always, then the eleven user fields only when
 * result is 0.
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.utils.IPR;

public class LoginRespChunkParser implements ProtocolParser.ChunkParser {

    @Override
    public Object parse(IPR r) {
        LoginRespChunk c = new LoginRespChunk();
        c.result = r.readU16();
        c.msg = r.readUTF8AsStringWithULEB128Length();
        // Reads must follow the server's order exactly, since dropping one shifts every later
        // field. With result 3, only the message is read, leaving userId 0 and sessionId "".
        if (c.result == 0) {
            c.userName = r.readUTF8AsStringWithULEB128Length();
            c.userId = r.readU64();
            c.sessionId = r.readUTF8AsStringWithULEB128Length();
            c.expireAt = r.readU64();
            c.verified = r.readU16();
            c.ticket = r.readUTF8AsStringWithULEB128Length();
            c.account = r.readUTF8AsStringWithULEB128Length();
            c.avatar = r.readUTF8AsStringWithULEB128Length();
            c.adult = r.readU16();
            c.userTag = r.readUTF8AsStringWithULEB128Length();
            c.hasPswd = r.readU16();
        }
        return c;
    }
}
