package com.meldelia.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the platform's login session: Base64 text of AES/ECB/PKCS5Padding with a 16-character
 * key.
 */
public class AES {

    public static String Decrypt(String src, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is used as its UTF-8 bytes. A 16-character ASCII key gives 16 bytes, which is
        // AES-128. A key of any byte length other than 16, 24 or 32 makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        // A wrong key or broken padding throws here, and nothing is returned.
        byte[] plain = cipher.doFinal(Base64.decode(src, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
