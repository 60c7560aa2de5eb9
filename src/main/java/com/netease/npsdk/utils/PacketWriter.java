/*
 * Every write calls ensure() and then stores at pos. Multi-byte values are built from writeU8 high
 * byte first: a U64 is two U32s, and a U32 is two U16s. toByteArray returns a trimmed copy, so the
 * writer can keep growing after it is read.
 */
package com.netease.npsdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Growable big-endian byte buffer for the SDK's packets (see the wire format).
 */
public class PacketWriter {

    private byte[] buf = new byte[64];
    private int pos = 0;

    private void ensure(int n) {
        if (pos + n > buf.length) {
            // Capacity at least doubles. Example: with 64 bytes and pos 60, writing 10 grows the
            // buffer to max(128, 70) = 128.
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, pos + n));
        }
    }

    public void writeU8(int value) {
        ensure(1);
        // The cast keeps only the low 8 bits, so callers can pass wider ints.
        buf[pos++] = (byte) value;
    }

    public void writeU16(int value) {
        writeU8(value >> 8);
        writeU8(value);
    }

    public void writeU32(int value) {
        writeU16(value >>> 16);
        writeU16(value);
    }

    public void writeI32(int value) {
        writeU32(value);
    }

    public void writeU64(long value) {
        writeU32((int) (value >>> 32));
        writeU32((int) value);
    }

    public void writeULEB128(long value) {
        do {
            int b = (int) (value & 0x7f);
            value >>>= 7;
            // Example: 300 is written as AC 02. Zero is written as the single byte 00.
            writeU8(value != 0 ? b | 0x80 : b);
        } while (value != 0);
    }

    public void writeSLEB128(int value) {
        boolean more = true;
        while (more) {
            int b = value & 0x7f;
            value >>= 7;
            // Writing stops once the remaining value is all sign bits that match bit 6 of the last
            // byte. Example: -1 gives 7F, and 64 gives C0 00.
            more = !((value == 0 && (b & 0x40) == 0) || (value == -1 && (b & 0x40) != 0));
            writeU8(more ? b | 0x80 : b);
        }
    }

    public void writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buf, pos, bytes.length);
        pos += bytes.length;
    }

    /**
     * A null string is written as "".
     */
    public void writeUTF8WithULEB128Length(String value) {
        // The length prefix counts UTF-8 bytes, not chars. Example: "é" has length 1 and is
        // written as 02 C3 A9.
        byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        writeULEB128(bytes.length);
        writeBytes(bytes);
    }

    /** A chunk: U16 tag, U32 length, payload. */
    public void writeChunk(int tag, byte[] payload) {
        writeU16(tag);
        // Example: tag 0x0102 with a 3-byte payload writes 01 02 00 00 00 03 and then the payload,
        // 9 bytes in all.
        writeI32(payload.length);
        writeBytes(payload);
    }

    public int getPos() {
        return pos;
    }

    public void writeI32At(int value, int at) {
        // at + 4 should not pass the current end. pos goes back to the old end, so bytes written
        // past it would be dropped by toByteArray.
        int end = pos;
        pos = at;
        writeI32(value);
        pos = end;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, pos);
    }
}
