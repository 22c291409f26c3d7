/*
 * Receives the message of any PayExceptionType raised during a payment.
 */
package sdk.pay.listener;

/**
 * 支付异常回调, 在UI线程调用
 */
public interface PayUtilCallBack {
    void onPayException(String message);
}
