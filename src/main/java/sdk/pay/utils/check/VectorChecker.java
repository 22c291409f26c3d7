/*
 * Requires exactly 16 UTF-8 bytes: "abcdef1234567890" passes, seventeen ASCII characters fail, and
 * null fails without throwing.
 */
package sdk.pay.utils.check;

import java.nio.charset.StandardCharsets;

/**
 * 向量校验: CryptoUtil takes an IV of 16 bytes.
 */
public final class VectorChecker {
    private VectorChecker() {
    }

    public static boolean isValid(String vector) {
        return null != vector && vector.getBytes(StandardCharsets.UTF_8).length == 16;
    }
}
