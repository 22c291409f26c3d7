/*
 * Receives the pay status number of a query; 0 means still unpaid.
 */
package sdk.pay.listener;

/**
 * 支付状态回调, 在UI线程调用
 */
public interface PayGetPayStatusListener {
    void onPayStatus(int payStatus);
}
