package com.ixbevo.universalreader.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the login fields on the wire: AES-CBC with PKCS5 padding, the key's and the IV's UTF-8
 * bytes cut or zero-padded to the key size and to 16 bytes, the result Base64 without line breaks.
 * The server decrypts with the same key and IV.
 */
public class EJPaperAES {

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public EJPaperAES(String key, int keyBits, String iv) {
        this.key = new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), keyBits / 8), "AES");
        this.iv = new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16));
    }

    /**
     * Returns null for a null input or when the cipher fails.
     */
    public String encrypt(String plain) {
        if (plain == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
