/*
 * Gives callers a public Pay entry point by wrapping a PayImpl built in the constructor and
 * forwarding each call to it through the AbstractPay type. getToken, pay, getPayTypes,
 * getPayTypeModels and getPayParam first check delegate.getReady(). When it is false, they report
 * INIT_PARAMS_ERROR through notifyPayException instead of forwarding. setPayParam, getPayStatus
 * and destroy forward without that check. The two shorter constructors chain down to the full one.
 */
package sdk.pay;

import android.app.Activity;

import java.util.List;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.Pay;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;

/**
 * 开发者使用
 */
public class PayUtil implements Pay {
    private AbstractPay delegate;

    /**
     * 构造器
     *
     * @param activity activity activity
     * @param callback PayUtilCallBack
     */
    public PayUtil(final Activity activity, final PayUtilCallBack callback) {
        // Same as the three-argument form with debug mode off.
        this(activity, callback, false);
    }

    /**
     * 构造器
     *
     * @param activity activity activity
     * @param callback PayUtilCallBack
     * @param isDebug  调试模式
     */
    public PayUtil(final Activity activity, final PayUtilCallBack callback, final boolean isDebug) {
        // Passes null for the API base URL, WeChat app id, schema, client and sunPay values.
        this(activity, null, null, null, null, null, callback, isDebug);
    }

    /**
     * PayUtil
     *
     * @param activity              activity
     * @param apiBaseUrl            apiBaseUrl
     * @param wxAppId               wxAppId
     * @param merchantAndroidSchema merchantAndroidSchema
     * @param client                client
     * @param sunPay                sunPay
     * @param callback              PayUtilCallBack
     * @param isDebug               是否调试模式
     */
    public PayUtil(final Activity activity, final String apiBaseUrl,
                   final String wxAppId, final String merchantAndroidSchema, final String client,
                   final String sunPay,
                   final PayUtilCallBack callback, final boolean isDebug) {
        // Readiness for the guarded calls is whatever this PayImpl reports through getReady.
        delegate = new PayImpl(activity, apiBaseUrl, wxAppId, merchantAndroidSchema,
                client, sunPay, callback, isDebug);
    }

    @Override
    public void getToken(final TokenParam tokenParam,
                         final PayGetPayTypeListener payGetPayTypeListener) {
        if (delegate.getReady()) {
            delegate.getToken(tokenParam, payGetPayTypeListener);
        } else {
            delegate.notifyPayException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void pay(final TokenParam tokenParam, final int payType) {
        if (delegate.getReady()) {
            delegate.pay(tokenParam, payType);
        } else {
            delegate.notifyPayException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void getToken(final TokenParam tokenParam, final int payType) {
        // An alias of pay(tokenParam, payType), including its readiness check.
        pay(tokenParam, payType);
    }

    @Override
    public void setPayParam(final String... payParams) {
        delegate.setPayParam(payParams);
    }

    @Override
    public void getPayTypes(final PayGetPayTypeListener payGetPayTypeListener) {
        if (delegate.getReady()) {
            delegate.getPayTypes(payGetPayTypeListener);
        } else {
            delegate.notifyPayException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public List<PayTypeModel> getPayTypeModels() {
        // Stays null when the delegate is not ready, so callers must handle a null list after the
        // error is reported.
        List<PayTypeModel> payTypeModels = null;
        if (delegate.getReady()) {
            payTypeModels = delegate.getPayTypeModels();
        } else {
            delegate.notifyPayException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
        return payTypeModels;
    }

    @Override
    public void getPayParam(final int payType) {
        if (delegate.getReady()) {
            delegate.getPayParam(payType);
        } else {
            delegate.notifyPayException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    @Override
    public void getPayStatus(final PayGetPayStatusListener payGetPayStatusListener) {
        // No readiness check here, unlike the other query calls.
        delegate.getPayStatus(payGetPayStatusListener);
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }
}
