package com.wh2007.open.handler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encodes bytes as the lowercase hex MD5 digest of their first len bytes (32 characters). Used
 * for the password sent at login and for the key that CipherUtil is given.
 */
public class TextEncoder {
    public String encode(byte[] data, int len) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Only the first len bytes count; a len beyond the array throws.
            md5.update(data, 0, len);
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                // Two digits per byte with a leading zero: 16 digest bytes give 32 characters.
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
