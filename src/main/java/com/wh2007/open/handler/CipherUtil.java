package com.wh2007.open.handler;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding under the first n bytes of key (n = 16: AES-128). encrypt returns the
 * random 16-byte IV followed by the cipher text; decrypt takes that form back.
 */
public class CipherUtil {
    public static byte[] encrypt(byte[] key, byte[] data, int n) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A fresh random IV per call, so equal data encrypts differently each time; the IV travels
        // in front of the cipher text.
        new SecureRandom().nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, n, iv).doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return out;
    }

    public static byte[] decrypt(byte[] key, byte[] data, int n) throws GeneralSecurityException {
        // Example: 48 input bytes are 16 IV bytes then 32 cipher bytes. Input shorter than 16
        // bytes throws.
        return cipher(Cipher.DECRYPT_MODE, key, n, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
    }

    private static Cipher cipher(int mode, byte[] key, int n, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // n must be 16, 24 or 32 and key at least n bytes long, or this throws.
        cipher.init(mode, new SecretKeySpec(key, 0, n, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
