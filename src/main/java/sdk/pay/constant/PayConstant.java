/*
 * Holds the default gateway plus the preference file name and keys that PayImpl uses to keep the
 * current payment across processes.
 */
package sdk.pay.constant;

/**
 * 常量
 */
public final class PayConstant {
    /**
     * The gateway used when PayUtil is given no apiBaseUrl. No real address is known: this is the
     * stand-in gateway of stubs/ on this machine.
     */
    public static final String DEFAULT_API_BASE_URL = "http://localhost:8090";

    public static final String PREFERENCES_NAME = "sdk_pay";
    /**
     * Written by PayImpl.startPay: the pay type, the number of status queries, the token id and
     * the merchant order id.
     */
    public static final String KEY_PAY_TYPE = "pay_type";
    public static final String KEY_PAY_COUNT = "pay_count";
    public static final String KEY_PAY_DATA = "pay_data";
    public static final String KEY_PAY_EXTRA = "pay_extra";

    private PayConstant() {
    }
}
