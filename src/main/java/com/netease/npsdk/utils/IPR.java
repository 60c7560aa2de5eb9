/*
 * Every read moves pos forward, and every bounds check goes through has(). Once a read overruns,
 * pos sits at end, so all later reads also fail. A caller can therefore read a whole reply and
 * check hasError() once at the end.
 */
package com.netease.npsdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * Big-endian reader over a packet, limited to one chunk's payload. Reading past the end gives 0
 * or "" and sets the error flag.
 */
public class IPR {

    private final byte[] data;
    private final int end;
    private int pos;
    private boolean error;

    public IPR(byte[] data, int pos, int end) {
        this.data = data;
        this.pos = pos;
        this.end = end;
    }

    public IPR(byte[] data, int pos) {
        this(data, pos, data.length);
    }

    private boolean has(int n) {
        // n < 0 catches the string lengths that readUTF8AsStringWithULEB128Length could not fit
        // into the remaining bytes.
        if (n < 0 || pos + n > end) {
            error = true;
            pos = end;
            return false;
        }
        return true;
    }

    public int readU8() {
        return has(1) ? data[pos++] & 0xff : 0;
    }

    public int readI8() {
        return (byte) readU8();
    }

    public int readU16() {
        // Big-endian: the bytes 01 02 give 0x0102 = 258.
        return has(2) ? (readU8() << 8) | readU8() : 0;
    }

    public int readI32() {
        return has(4) ? (readU16() << 16) | readU16() : 0;
    }

    public long readU64() {
        // The low word is masked so that its sign bit does not spread into the high half.
        return has(8) ? ((long) readI32() << 32) | (readI32() & 0xffffffffL) : 0;
    }

    public long readULEB128() {
        long value = 0;
        int shift = 0;
        int b;
        do {
            // Each byte adds 7 bits. A value still continuing after the tenth byte (shift 70) is
            // rejected as too long.
            if (!has(1) || shift > 63) {
                error = true;
                return 0;
            }
            b = readU8();
            // Example: the bytes AC 02 give 0x2C | (0x02 << 7) = 44 + 256 = 300.
            value |= (long) (b & 0x7f) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return value;
    }

    public String readUTF8AsStringWithULEB128Length() {
        long len = readULEB128();
        // A length longer than the bytes left becomes -1, so has() fails instead of a large long
        // being cut into a wrong int.
        int n = len > end - pos ? -1 : (int) len;
        if (!has(n)) {
            return "";
        }
        pos += n;
        return new String(data, pos - n, n, StandardCharsets.UTF_8);
    }

    public void skip(int n) {
        if (has(n)) {
            pos += n;
        }
    }

    public int getPos() {
        return pos;
    }

    public boolean hasError() {
        return error;
    }

    /**
     * The whole packet, for ProtocolParser.parse.
     */
    public byte[] byteArray() {
        // This returns the underlying array itself, past end and before the chunk's start too, not
        // a copy.
        return data;
    }
}
