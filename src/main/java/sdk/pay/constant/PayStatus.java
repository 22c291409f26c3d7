/*
 * Keeps in memory the token of the last started payment, for the status query.
 */
package sdk.pay.constant;

/**
 * 支付状态
 */
public final class PayStatus {
    /**
     * The tokenId of the payment whose status is asked for, kept while PayConfig is reset. The
     * preferences hold the same data across processes.
     */
    public static String payData;

    private PayStatus() {
    }
}
