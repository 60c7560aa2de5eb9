/*
 * Reads U16 result and the message, then, on result 0, a U64 user id and the session; otherwise
 * the id stays 0 and the session "".
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.utils.IPR;

public class ThirdLoginChunkParser implements ProtocolParser.ChunkParser {

    @Override
    public Object parse(IPR r) {
        ThirdLoginChunk c = new ThirdLoginChunk();
        c.result = r.readU16();
        c.msg = r.readUTF8AsStringWithULEB128Length();
        if (c.result == 0) {
            c.neUserid = r.readU64();
            c.neSessionid = r.readUTF8AsStringWithULEB128Length();
        }
        return c;
    }
}
