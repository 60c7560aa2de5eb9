/*
 * Reads the result, skips the message, and on result 0 reads the user name and then the password.
 */
package com.netease.npsdk.usercenter.chunk;

import com.netease.npsdk.protocol.ProtocolParser;
import com.netease.npsdk.utils.IPR;

public class QuickRegChunkParser implements ProtocolParser.ChunkParser {

    @Override
    public Object parse(IPR r) {
        QuickRegChunk c = new QuickRegChunk();
        c.result = r.readU16();
        // The message must still be consumed to reach the credentials; its value is dropped.
        r.readUTF8AsStringWithULEB128Length();
        if (c.result == 0) {
            c.userName = r.readUTF8AsStringWithULEB128Length();
            c.passWord = r.readUTF8AsStringWithULEB128Length();
        }
        return c;
    }
}
