/*
 * Entry points of the payment SDK, implemented by PayImpl: set merchant parameters, get a token,
 * list pay types, open a pay page and ask for its status. Calls return at once, and results arrive
 * through the listeners.
 */
package sdk.pay.listener;

import java.util.List;

import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;

/**
 * 支付接口
 */
public interface Pay {
    /**
     * 获取token, 然后获取支付类型
     */
    void getToken(TokenParam tokenParam, PayGetPayTypeListener payGetPayTypeListener);

    /**
     * 获取token, 然后获取支付参数并打开支付页面
     */
    void pay(TokenParam tokenParam, int payType);

    /**
     * In PayImpl, the same as pay.
     */
    void getToken(TokenParam tokenParam, int payType);

    /**
     * 设置商户参数: appId, key, vector, system, code
     */
    void setPayParam(String... payParams);

    void getPayTypes(PayGetPayTypeListener payGetPayTypeListener);

    List<PayTypeModel> getPayTypeModels();

    /**
     * 用已获取的token获取支付参数并打开支付页面
     */
    void getPayParam(int payType);

    /**
     * Asks about the payment last started by pay or getPayParam.
     */
    void getPayStatus(PayGetPayStatusListener payGetPayStatusListener);

    void destroy();
}
