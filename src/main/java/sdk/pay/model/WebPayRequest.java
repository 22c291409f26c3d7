/*
 * What PayNavigator needs to start a payment app: the URL, whether WeChat must handle it, and the
 * context that starts the activity. The URL and the WeChat flag can change after creation; the
 * context cannot.
 */
package sdk.pay.model;

import android.content.Context;

/**
 * 打开支付应用的请求
 */
public class WebPayRequest {
    private String url;
    private boolean wechatPay;
    private final Context context;

    public WebPayRequest(String url, boolean isWechatPay, Context context) {
        this.url = url;
        this.wechatPay = isWechatPay;
        this.context = context;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isWechatPay() {
        return wechatPay;
    }

    public void setWechatPay(boolean wechatPay) {
        this.wechatPay = wechatPay;
    }

    public Context getContext() {
        return context;
    }
}
