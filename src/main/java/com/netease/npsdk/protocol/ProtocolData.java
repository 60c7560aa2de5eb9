/*
 * Tag-to-object map that ProtocolParser fills through the package-private put. When a packet
 * repeats a tag, the first chunk is kept and later ones are dropped.
 */
package com.netease.npsdk.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The chunks of a parsed packet by tag: what each registered parser built.
 */
public class ProtocolData {

    private final Map<Integer, Object> chunks = new HashMap<>();

    void put(int tag, Object chunk) {
        if (!chunks.containsKey(tag)) {
            chunks.put(tag, chunk);
        }
    }

    /**
     * null when the packet held no chunk with this tag.
     */
    public Object get(int tag) {
        return chunks.get(tag);
    }
}
