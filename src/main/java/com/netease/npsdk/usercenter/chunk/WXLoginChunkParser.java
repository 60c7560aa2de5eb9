/*
 * Reads U16 result and the message every time, and the nickname only on result 0, so a failure
 * leaves the nickname "".
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.utils.IPR;

public class WXLoginChunkParser implements ProtocolParser.ChunkParser {

    @Override
    public Object parse(IPR r) {
        WXLoginChunk c = new WXLoginChunk();
        c.result = r.readU16();
        c.msg = r.readUTF8AsStringWithULEB128Length();
        if (c.result == 0) {
            c.nickname = r.readUTF8AsStringWithULEB128Length();
        }
        return c;
    }
}
