/*
 * Encrypts and decrypts with AES in CBC mode and turns every failure into a null return instead of
 * an exception. Both directions go through run, which builds a new Cipher on each call, so no
 * cipher state is shared between calls or threads.
 */
package sdk.pay.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the merchant's key and the vector as IV. The key must be 16, 24 or 32
 * bytes and the vector 16 bytes (UTF-8).
 */
public final class CryptoUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private CryptoUtil() {
    }

    /**
     * @return the cipher text, or null on any failure
     */
    public static byte[] encrypt(String info, String key, String vector) {
        if (null == info) {
            // Null text gives null, the same as a failure.
            return null;
        }
        return run(Cipher.ENCRYPT_MODE, info.getBytes(StandardCharsets.UTF_8), key, vector);
    }

    /**
     * @return the plain bytes, or null on any failure (a wrong key or vector among them)
     */
    public static byte[] decrypt(byte[] data, String key, String vector) {
        return run(Cipher.DECRYPT_MODE, data, key, vector);
    }

    private static byte[] run(int mode, byte[] data, String key, String vector) {
        if (null == data || null == key || null == vector) {
            // Any missing input gives null before a cipher is made.
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Key and IV are the UTF-8 bytes of the strings. A 16-character ASCII key gives
            // AES-128 and 32 characters give AES-256. A vector that is not 16 bytes fails in init,
            // and run returns null.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(vector.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // The mode number is Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2).
            Logger.error("crypto mode " + mode + " failed: " + e.getMessage());
            return null;
        }
    }
}
