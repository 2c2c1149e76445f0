/*
 * Produces and reads a Base64 string laid out as 16 IV bytes followed by the AES cipher text. Both
 * methods derive the same 16-byte key from the key string, so decrypting needs the exact key
 * string that was used to encrypt. Any exception, a null input included, is caught and comes back
 * as null.
 */
package com.ixbevo.universalreader.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved credentials at rest: AES-128-CBC with a key taken from SHA-256 of the given
 * key string and a random IV put in front of the cipher text, all Base64.
 */
public class CryptoUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the digest's 32 bytes are kept, which gives a 128-bit AES key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encryptOrNull(String plain, String key) {
        try {
            byte[] iv = new byte[16];
            // A new random IV on each call makes the same text encrypt differently each time. It
            // is written in front of the output so that decryption can read it back.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            // NO_WRAP keeps the output on one line, and the decoder uses the same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decryptBase64EncodedStringOrNull(String base64, String key) {
        try {
            byte[] in = Base64.decode(base64, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are taken as the IV and the rest as cipher text. Input shorter
            // than 16 bytes throws and returns null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
