package com.mitanix.dimelosdk.utilities;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base64url without padding and the HMAC signatures JwtCodec signs with. Returns null when the
 * platform lacks the algorithm.
 */
public class CryptoUtils {

    public static String base64UrlEncode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static byte[] hmacSha256(byte[] key, byte[] data) {
        return hmac("HmacSHA256", key, data);
    }

    public static byte[] hmacSha512(byte[] key, byte[] data) {
        return hmac("HmacSHA512", key, data);
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
