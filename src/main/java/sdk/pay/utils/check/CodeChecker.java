/*
 * Valid when non-empty and the trimmed length equals the length: null, "" and "C001 " fail.
 */
package sdk.pay.utils.check;

import android.text.TextUtils;

/**
 * 商户编号校验: 不能为空, 首尾不能有空白
 */
public final class CodeChecker {
    private CodeChecker() {
    }

    public static boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && TextUtils.getTrimmedLength(value) == value.length();
    }
}
