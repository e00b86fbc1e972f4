/*
 * Converts between bytes and lower-case hex text and computes SHA-256 digests. The methods keep no
 * state, so they can be called in any order.
 */
package com.mitanix.dimelosdk.utilities;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex text and the SHA-256 digest, used to turn the API secret into bytes and to derive the API key
 * from them.
 */
public class JsonUtils {

    /**
     * Two hex digits per byte; the length must be even. For example "0aff" gives {0x0a, 0xff}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair of characters is parsed as base 16. With an odd length the last digit is
            // dropped, and a non-hex character throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 is written as "ff".
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    public static byte[] digest(byte[] data) {
        try {
            // The result is always 32 bytes, which is 64 characters once passed through toHex.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown as unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
