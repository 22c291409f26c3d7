/*
 * Counts UTF-8 bytes, not characters, so 16 ASCII characters pass, while 15 ASCII characters plus
 * one two-byte character (17 bytes) fail; null fails.
 */
package sdk.pay.utils.check;

import java.nio.charset.StandardCharsets;

/**
 * 密钥校验: CryptoUtil takes an AES key of 16, 24 or 32 bytes.
 */
public final class KeyChecker {
    private KeyChecker() {
    }

    public static boolean isValid(String key) {
        if (null == key) {
            return false;
        }
        int length = key.getBytes(StandardCharsets.UTF_8).length;
        return length == 16 || length == 24 || length == 32;
    }
}
