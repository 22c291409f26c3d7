/*
 * Immutable pay parameters from one payParam answer, stored by PayImpl under the token. payUrl is
 * always present; the other three are empty strings when the gateway leaves them out.
 */
package sdk.pay.model;

/**
 * 网关返回的支付参数
 */
public class PayInfo {
    private final String payUrl;
    private final String openUrl;
    private final String aliUrl;
    private final String aliImgId;

    public PayInfo(String payUrl, String openUrl, String aliUrl, String aliImgId) {
        this.payUrl = payUrl;
        this.openUrl = openUrl;
        this.aliUrl = aliUrl;
        this.aliImgId = aliImgId;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public String getAliUrl() {
        return aliUrl;
    }

    public String getAliImgId() {
        return aliImgId;
    }
}
