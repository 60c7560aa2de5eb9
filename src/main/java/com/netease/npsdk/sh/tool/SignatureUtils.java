/*
 * Joins the decimal userId, a colon and the ticket, hashes the UTF-8 bytes, and formats each byte
 * as two lowercase hex digits.
 */
package com.netease.npsdk.sh.tool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app signature of the play-time requests: hex MD5 of "userId:ticket".
 */
public class SignatureUtils {

    public static String signature(long userId, String ticket) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((userId + ":" + ticket).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // & 0xff maps the signed byte to 0..255, so -1 prints as ff; %02x pads 0x0a to 0a,
                // giving 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }
}
