/*
 * The merchant order sent to get a token. PayImpl builds the token data only when all three fields
 * are non-empty, and startPay saves the order id for the status query.
 */
package sdk.pay.model;

/**
 * 商户订单, 获取token时发送
 */
public class TokenParam {
    private String orderId;// 商户订单号
    private String amount;// 金额(元)
    private String subject;// 商品名称

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
