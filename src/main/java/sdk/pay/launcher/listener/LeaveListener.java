/*
 * Hook that PayNavigator calls first, before it starts the payment app.
 */
package sdk.pay.launcher.listener;

/**
 * 离开当前页面前往支付应用之前调用
 */
public interface LeaveListener {
    void prepareLeave();
}
