/*
 * Holds the merchant parameters and the state of the one payment in progress. PayImpl fills it
 * step by step from the gateway answers, and the transit page reads it. reset clears only the
 * payment part, so one PayConfig serves payment after payment with the same merchant settings.
 */
package sdk.pay.model;

/**
 * 支付配置: 商户参数和当前支付的状态
 */
public class PayConfig {
    // 商户参数, reset后保留
    private String appId;
    /**
     * Set with appId by PayImpl.setPayParam. system and code also go into the token request.
     */
    private String key;
    private String vector;
    private String system;
    private String code;
    private boolean debugMode;

    // 当前支付
    private boolean selected;
    /**
     * Set by startWebPay from the pay parameters.
     */
    private String payUrl;
    /**
     * openUrl, aliUrl and aliImgId come from the payParam answer and are empty strings when
     * absent.
     */
    private String openUrl;
    /**
     * From the token answer. Every later request carries it, and startPay saves it.
     */
    private String tokenId;
    /**
     * 0 means no pay type was chosen, so the token answer leads to the pay type list.
     */
    private int payType;
    /**
     * Set by startWebPay and read by PayImpl.openScheme.
     */
    private boolean showLoading;
    private int payStatus;
    private String aliUrl;
    private String aliImgId;

    /**
     * 清除当前支付的数据, 保留商户参数
     */
    public void reset() {
        // Each field goes back to its Java default, the same state as a new PayConfig.
        selected = false;
        payUrl = null;
        openUrl = null;
        tokenId = null;
        payType = 0;
        showLoading = false;
        payStatus = 0;
        aliUrl = null;
        aliImgId = null;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVector() {
        return vector;
    }

    public void setVector(String vector) {
        this.vector = vector;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void setPayUrl(String payUrl) {
        this.payUrl = payUrl;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setPayStatus(int payStatus) {
        this.payStatus = payStatus;
    }

    public String getAliUrl() {
        return aliUrl;
    }

    public void setAliUrl(String aliUrl) {
        this.aliUrl = aliUrl;
    }

    public String getAliImgId() {
        return aliImgId;
    }

    public void setAliImgId(String aliImgId) {
        this.aliImgId = aliImgId;
    }
}
