/*
 * Lists the errors passed to PayUtilCallBack or shown as toasts, each with its Chinese message,
 * read through getMessage.
 */
package sdk.pay.constant;

/**
 * 支付异常类型
 */
public enum PayExceptionType {
    INVALID_TOKEN("无效的token"),
    ENCRYPT_EXCEPTION("数据加密异常"),
    DATA_EXCEPTION("数据异常"),
    DECRYPT_EXCEPTION("数据解密异常"),
    PAY_ERROR("支付失败"),
    INIT_PARAMS_ERROR("初始化参数错误");

    private final String message;

    PayExceptionType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
