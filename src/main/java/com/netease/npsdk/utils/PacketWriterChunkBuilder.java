/*
 * Each instance pairs a fixed tag with its own PacketWriter. Subclasses fill the writer through
 * getPacketWriter, and callers take toByteArray as the payload of a chunk.
 */
package com.netease.npsdk.utils;

/**
 * Base of the request chunk builders: subclasses write the payload of the chunk with their tag.
 */
public class PacketWriterChunkBuilder {

    private final int tag;
    private final PacketWriter writer = new PacketWriter();

    public PacketWriterChunkBuilder(int tag) {
        this.tag = tag;
    }

    public PacketWriter getPacketWriter() {
        return writer;
    }

    public int getTag() {
        return tag;
    }

    public byte[] toByteArray() {
        return writer.toByteArray();
    }
}
