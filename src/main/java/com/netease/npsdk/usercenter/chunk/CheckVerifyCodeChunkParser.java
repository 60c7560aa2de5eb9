/*
 * Reads a U16 result, then the message, which is always present whatever the result.
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.utils.IPR;

public class CheckVerifyCodeChunkParser implements ProtocolParser.ChunkParser {

    @Override
    public Object parse(IPR r) {
        CheckVerifyCodeChunk c = new CheckVerifyCodeChunk();
        c.result = r.readU16();
        c.errorMsg = r.readUTF8AsStringWithULEB128Length();
        return c;
    }
}
