/*
 * Told when getPayTypeModels holds the new pay type list.
 */
package sdk.pay.listener;

/**
 * 支付类型获取完成, 在UI线程调用
 */
public interface PayGetPayTypeListener {
    void onPayDataResult();
}
