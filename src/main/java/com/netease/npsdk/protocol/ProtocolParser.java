/*
 * Parsers are registered by tag with addChunkParser before parse runs. parse checks the magic,
 * then walks the chunks, gives each registered parser a reader built with that chunk's start and
 * end offsets, and collects the results in a ProtocolData.
 */
package com.netease.npsdk.protocol;

import com.netease.npsdk.utils.IPR;

import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Map;

/**
 * Splits a packet (U32 magic, then chunks of U16 tag, U32 length, payload) and hands each chunk
 * to the parser registered for its tag; other chunks are skipped.
 */
public class ProtocolParser {

    public interface ChunkParser {
        Object parse(IPR r);
    }

    private final Map<Integer, ChunkParser> parsers = new HashMap<>();

    public void addChunkParser(int tag, ChunkParser parser) {
        parsers.put(tag, parser);
    }

    public ProtocolData parse(byte[] body) throws ProtocolException {
        if (body == null || body.length < 4 || new IPR(body, 0).readI32() != DeviceInfoChunkBuilder.MAGIC) {
            throw new ProtocolException("bad magic");
        }
        ProtocolData data = new ProtocolData();
        int pos = 4;
        while (pos < body.length) {
            IPR head = new IPR(body, pos);
            int tag = head.readU16();
            // Masked to unsigned, so a length such as 0xFFFFFFFF becomes 4294967295 and fails the
            // bound check instead of turning negative.
            long length = head.readI32() & 0xffffffffL;
            if (head.hasError() || length > body.length - head.getPos()) {
                throw new ProtocolException("truncated chunk " + tag);
            }
            int start = head.getPos();
            // The next chunk starts at the declared end, whatever the parser read. For example, a
            // 20-byte body with a chunk of length 10 at offset 4 has its payload at 10 to 20,
            // which ends the loop.
            pos = start + (int) length;
            ChunkParser parser = parsers.get(tag);
            if (parser != null) {
                IPR r = new IPR(body, start, pos);
                Object chunk = parser.parse(r);
                if (r.hasError()) {
                    throw new ProtocolException("truncated chunk " + tag);
                }
                data.put(tag, chunk);
            }
        }
        return data;
    }
}
