/*
 * One entry of the gateway's pay type list: the number to send as payType and the name to show.
 */
package sdk.pay.model;

/**
 * 网关提供的支付类型
 */
public class PayTypeModel {
    private final int payType;
    private final String name;

    public PayTypeModel(int payType, String name) {
        this.payType = payType;
        this.name = name;
    }

    public int getPayType() {
        return payType;
    }

    public String getName() {
        return name;
    }
}
