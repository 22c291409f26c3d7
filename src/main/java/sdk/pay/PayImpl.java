/*
 * Drives one payment through the gateway as a chain of steps: first a token, then either the pay
 * type list or the pay parameters, then the transit page, and later a status query. Public calls
 * only queue a handler message. request builds and encrypts the data, and onPayResult parses each
 * answer and queues the next step. payConfig, tokenParam and the preferences carry state between
 * steps. startPay saves the token and order so that getPayStatus still works after payConfig is
 * reset or the process restarts. A loading dialog, shown by onPayStart and dismissed by
 * onPayFinish on the UI thread, spans each chain; cancelling it drops the queued requests.
 */
package sdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayStatus;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayInfo;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.Logger;
import sdk.pay.utils.ToastUtil;

/**
 * 支付实现: asks the payment gateway at apiBaseUrl for a token, the pay types, the pay parameters
 * and the status, and opens the transit page. Requests are built on handlerThread; every answer
 * arrives on an OkHttp thread and is handed on by onPayResult.
 */
class PayImpl extends AbstractPay {
    // handler messages, one for each request to the gateway
    private static final int MSG_TOKEN = 1;
    private static final int MSG_PAY_TYPES = 2;
    private static final int MSG_PAY_PARAM = 3;
    private static final int MSG_PAY_STATUS = 4;

    /**
     * The pay type for which startWebPay is told that the page is an Alipay page.
     */
    private static final int PAY_TYPE_ALIPAY = 3;

    /**
     * Falls back to DEFAULT_API_BASE_URL when null or empty. Every request URL starts with it.
     */
    private final String apiBaseUrl;
    /**
     * wxAppId, merchantAndroidSchema, client and sunPay are sent unchanged with every payParam
     * request.
     */
    private final String wxAppId;
    private final String merchantAndroidSchema;
    private final String client;
    private final String sunPay;

    /**
     * Replaced as a whole by onPayResult on an OkHttp thread and read by getPayTypeModels on any
     * thread, hence volatile. It is null until the first pay type answer.
     */
    private volatile List<PayTypeModel> payTypeModels;
    /**
     * Set by onPayCancel on the UI thread and read by onPayUrl on an OkHttp thread. Only
     * onPayStart clears it.
     */
    private volatile boolean cancelled;
    /**
     * Touched only inside runOnUiThread runnables and in setCancelable, which must run there too.
     * It is null whenever no dialog is showing.
     */
    private ProgressDialog loadingDialog;

    PayImpl(Activity activity, String apiBaseUrl, String wxAppId, String merchantAndroidSchema,
            String client, String sunPay, PayUtilCallBack callBack, boolean debugMode) {
        super(activity, callBack, debugMode);
        this.apiBaseUrl = TextUtils.isEmpty(apiBaseUrl) ? PayConstant.DEFAULT_API_BASE_URL : apiBaseUrl;
        this.wxAppId = wxAppId;
        this.merchantAndroidSchema = merchantAndroidSchema;
        this.client = client;
        this.sunPay = sunPay;
        // Sets debugMode, payConfig and Logger together, so the log switch follows the constructor
        // flag from the start.
        setDebug(debugMode);

        // One looper thread builds every request in turn, which keeps JSON building and encryption
        // off the caller's thread.
        this.handlerThread = new HandlerThread("PayImpl");
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // arg1 carries the pay type for MSG_TOKEN and MSG_PAY_PARAM. Empty messages leave
                // it 0.
                request(msg.what, msg.arg1);
                return true;
            }
        });
    }

    @Override
    public void setPayParam(String... payParams) {
        // The five values are appId, key, vector, system and code, in that order. When the check
        // fails, payConfig keeps what it held and the SDK is marked not ready.
        boolean valid = checkPayParams(payParams);
        if (valid) {
            payConfig.setAppId(payParams[0]);
            payConfig.setKey(payParams[1]);
            payConfig.setVector(payParams[2]);
            payConfig.setSystem(payParams[3]);
            payConfig.setCode(payParams[4]);
        }
        setReady(valid);
    }

    @Override
    public void getToken(TokenParam tokenParam, PayGetPayTypeListener payGetPayTypeListener) {
        this.tokenParam = tokenParam;
        // Kept for the pay type list that follows the token. This chain shows no loading dialog,
        // unlike pay.
        this.payTypeListener = payGetPayTypeListener;
        // pay type 0: the pay types follow the token
        sendMessage(MSG_TOKEN, 0);
    }

    @Override
    public void pay(TokenParam tokenParam, int payType) {
        this.tokenParam = tokenParam;
        onPayStart();
        // A pay type above 0 makes the token answer lead straight to the pay parameters. For
        // example, pay(param, 2) runs token, then payParam with type 2, then the transit page.
        sendMessage(MSG_TOKEN, payType);
    }

    @Override
    public void getToken(TokenParam tokenParam, int payType) {
        // Runs the same chain as pay, dialog included.
        pay(tokenParam, payType);
    }

    @Override
    public void getPayTypes(PayGetPayTypeListener payGetPayTypeListener) {
        this.payTypeListener = payGetPayTypeListener;
        // Needs a token from an earlier getToken. Without one, withToken yields null data.
        sendEmptyMessage(MSG_PAY_TYPES);
    }

    @Override
    public List<PayTypeModel> getPayTypeModels() {
        // Null until a pay type answer has been parsed.
        return payTypeModels;
    }

    @Override
    public void getPayParam(int payType) {
        // Uses the token already in payConfig. The pay type given here replaces the stored one in
        // request.
        onPayStart();
        sendMessage(MSG_PAY_PARAM, payType);
    }

    @Override
    public void getPayStatus(PayGetPayStatusListener payGetPayStatusListener) {
        this.payStatusListener = payGetPayStatusListener;
        // The query is built from the data saved by startPay, not from payConfig.
        sendEmptyMessage(MSG_PAY_STATUS);
    }

    /**
     * Builds the data of one request on handlerThread and sends it. Data that can't be built
     * (no order, no token) goes on as null, which encryptParam reports as an invalid token.
     */
    private void request(final int which, int payType) {
        final String path;
        // Stays null when a branch cannot build its data.
        String info = null;
        JSONObject data = new JSONObject();
        try {
            switch (which) {
                case MSG_TOKEN:
                    path = "token";
                    // Stored before sending so that onPayResult can choose the next step. Type 0
                    // from getToken with a listener leads to the pay type list.
                    payConfig.setPayType(payType);
                    // All three order fields must be non-empty. Otherwise info stays null.
                    if (allNotEmpty(tokenParam.getOrderId(), tokenParam.getAmount(), tokenParam.getSubject())) {
                        info = data.put("orderId", tokenParam.getOrderId()).put("amount", tokenParam.getAmount())
                                .put("subject", tokenParam.getSubject()).put("system", payConfig.getSystem())
                                .put("code", payConfig.getCode()).toString();
                    }
                    break;
                case MSG_PAY_TYPES:
                    path = "payTypes";
                    info = withToken(data, payConfig.getTokenId());
                    break;
                case MSG_PAY_PARAM:
                    path = "payParam";
                    // Stored again so that a call through getPayParam also leaves the type that
                    // onPayUrl checks for Alipay.
                    payConfig.setPayType(payType);
                    info = withToken(data.put("payType", payType).put("wxAppId", wxAppId)
                            .put("merchantAndroidSchema", merchantAndroidSchema).put("client", client)
                            .put("sunPay", sunPay), payConfig.getTokenId());
                    break;
                default:
                    path = "payStatus";
                    // The saved pay data outlives the reset of payConfig by the transit page.
                    String tokenId = null != PayStatus.payData ? PayStatus.payData
                            : prefs.getString(PayConstant.KEY_PAY_DATA, null);
                    // startPay resets the count to 0, so the first query after a payment sends
                    // count 1 and the third sends 3. apply updates the in-memory value at once, so
                    // the next query reads the raised count.
                    int count = prefs.getInt(PayConstant.KEY_PAY_COUNT, 0) + 1;
                    prefs.edit().putInt(PayConstant.KEY_PAY_COUNT, count).apply();
                    // The pay type and order id are the ones startPay saved. Missing keys give 0
                    // and null.
                    info = withToken(data.put("payType", prefs.getInt(PayConstant.KEY_PAY_TYPE, 0))
                            .put("orderId", prefs.getString(PayConstant.KEY_PAY_EXTRA, null))
                            .put("count", count), tokenId);
                    break;
            }
        } catch (JSONException e) {
            // A JSON failure ends the chain here: the caller hears of a data error and the dialog
            // is dismissed.
            onDataError("request " + which, e);
            return;
        }

        String param = encryptParam(path, info);
        if (null == param) {
            // No request is sent; the dialog is dismissed and the chain stops.
            onPayFinish();
            return;
        }

        // For example, path "token" gives apiBaseUrl + "/token?appId=" + the encoded appId +
        // "&data=" + param.
        String url = apiBaseUrl + "/" + path + "?appId=" + Uri.encode(payConfig.getAppId()) + "&data=" + param;
        sendHttpRequest(path, url, new RequestCallback() {
            @Override
            public void onFailure() {
                // A network failure is reported as DATA_EXCEPTION, the same as a bad answer, and
                // ends the chain.
                notifyPayException(PayExceptionType.DATA_EXCEPTION.getMessage());
                onPayFinish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String value = null;
                // try-with-resources closes the body on every path, including when string()
                // throws.
                try (ResponseBody body = response.body()) {
                    if (response.isSuccessful() && null != body) {
                        // decryptResponse can return null, which ends the chain below without a
                        // result.
                        value = decryptResponse(path, body.string());
                    } else {
                        // Either a non-2xx status or no body. value stays null.
                        notifyPayException(PayExceptionType.DATA_EXCEPTION.getMessage());
                    }
                }
                if (null == value) {
                    onPayFinish();
                } else {
                    // Runs on the OkHttp thread. onPayResult may queue the next request from
                    // there.
                    onPayResult(which, value);
                }
            }
        });
    }

    private String withToken(JSONObject data, String tokenId) throws JSONException {
        // A null or empty token gives null data, so nothing is built for that request.
        return TextUtils.isEmpty(tokenId) ? null : data.put("tokenId", tokenId).toString();
    }

    private void onDataError(String tag, Exception e) {
        // Used for every build or parse failure. The Logger line appears only in debug mode, but
        // the ErrorReporter line always does. Then the caller is told and the dialog is dismissed.
        Logger.error(tag + " " + e.getMessage());
        ErrorReporter.getInstance().report(tag + " e = " + e.getMessage());
        notifyPayException(PayExceptionType.DATA_EXCEPTION.getMessage());
        onPayFinish();
    }

    /**
     * Hands on the decrypted answer to the request {@code which}.
     */
    @Override
    void onPayResult(int which, String status) {
        try {
            // The pay type answer is the only array. Every other answer must be a JSON object.
            if (MSG_PAY_TYPES == which) {
                if (!isJsonArray(status)) {
                    throw new JSONException("pay types are no array");
                }
                JSONArray types = new JSONArray(status);
                // The list is built aside and published only after every entry parses, so a bad
                // entry leaves the earlier list in place. For example, [{"payType":2,"name":"A"}]
                // gives one model with type 2.
                List<PayTypeModel> models = new ArrayList<>();
                for (int i = 0; i < types.length(); i++) {
                    JSONObject type = types.getJSONObject(i);
                    models.add(new PayTypeModel(type.getInt("payType"), type.getString("name")));
                }
                payTypeModels = models;
                notifyPayDataResult();
                return;
            }
            if (!isJsonObject(status)) {
                throw new JSONException("answer is no object");
            }
            JSONObject result = new JSONObject(status);
            if (MSG_TOKEN == which) {
                // A missing tokenId throws and ends the chain through onDataError.
                payConfig.setTokenId(result.getString("tokenId"));
                int payType = payConfig.getPayType();
                // request stored this pay type when it asked for the token. Above 0, the chain
                // goes on to the pay parameters with the dialog at 50%; 0 fetches the pay type
                // list instead.
                if (payType > 0) {
                    onPayProgress(50);
                    sendMessage(MSG_PAY_PARAM, payType);
                } else {
                    sendEmptyMessage(MSG_PAY_TYPES);
                }
            } else if (MSG_PAY_PARAM == which) {
                // The raw answer is passed on, and onPayUrl parses it again.
                onPayUrl(status);
            } else {
                // A missing payStatus field throws into onDataError.
                onPayStateChanged(result.getInt("payStatus"));
            }
        } catch (JSONException e) {
            onDataError("onPayResult " + which, e);
        }
    }

    /**
     * 支付参数: payUrl, openUrl and, for an Alipay page, aliUrl and aliImgId.
     */
    @Override
    void onPayUrl(String result) {
        // An answer that arrives after the user cancelled is dropped.
        if (cancelled) {
            return;
        }
        try {
            JSONObject param = new JSONObject(result);
            // Only payUrl is required. Missing optional fields become empty strings, not null.
            PayInfo payInfo = new PayInfo(param.getString("payUrl"), param.optString("openUrl"),
                    param.optString("aliUrl"), param.optString("aliImgId"));
            // Kept under the token of this payment.
            payInfoMap.put(payConfig.getTokenId(), payInfo);
            payConfig.setOpenUrl(payInfo.getOpenUrl());
            payConfig.setAliUrl(payInfo.getAliUrl());
            payConfig.setAliImgId(payInfo.getAliImgId());
            onPayProgress(100);
            // Pay type 3 (PAY_TYPE_ALIPAY) marks the page as Alipay.
            startWebPay(payInfo.getPayUrl(), PAY_TYPE_ALIPAY == payConfig.getPayType());
        } catch (JSONException e) {
            onDataError("onPayUrl", e);
        }
    }

    @Override
    void startWebPay(String url, boolean isAliPay) {
        Logger.info("start web pay url = " + url + " isAliPay = " + isAliPay);
        // Kept in payConfig, which is handed to the transit page.
        payConfig.setPayUrl(url);
        // read once by the transit page for pay type 4
        setLoading(true);
        startPay();
    }

    /**
     * Saves the pay data for the status query and opens the transit page.
     */
    @Override
    void startPay() {
        // Written before the transit page opens. getPayStatus falls back to the preferences copy
        // when this static is null, as in a new process.
        PayStatus.payData = payConfig.getTokenId();
        prefs.edit().putInt(PayConstant.KEY_PAY_TYPE, payConfig.getPayType())
                .putInt(PayConstant.KEY_PAY_COUNT, 0)
                .putString(PayConstant.KEY_PAY_DATA, payConfig.getTokenId())
                .putString(PayConstant.KEY_PAY_EXTRA, tokenParam.getOrderId())
                .apply();

        // startPay is reached from the OkHttp thread through onPayUrl, so dialog and activity
        // calls are posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Between here and the dismissal that onPayFinish posts, a tap can no longer
                // cancel the dialog and raise onPayCancel while the transit page opens.
                setCancelable(false);
                onPayFinish();
                PayExcessiveActivity.startActivityForResult(activity, PayImpl.this, payConfig, webView, true);
            }
        });
    }

    /**
     * A status other than 0 (unpaid) is final: the saved pay data is cleared.
     */
    @Override
    void onPayStateChanged(int status) {
        if (0 != status) {
            // On status 0 the saved data stays, so a later getPayStatus can ask again with a
            // higher count.
            clearSavedPayData();
        }
        notifyPayStatus(status);
    }

    /**
     * Shows the loading dialog of a pay request; cancelling it calls onPayCancel.
     */
    @Override
    void onPayStart() {
        // Cleared before a new chain, so a cancel from an earlier payment does not drop this one's
        // answer.
        cancelled = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Indeterminate, with an empty title, and cancelable; cancelling calls
                // onPayCancel.
                loadingDialog = ProgressDialog.show(activity, "", "加载中...", true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onPayCancel();
                            }
                        });
            }
        });
    }

    @Override
    void onPayProgress(final int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != loadingDialog) {
                    // For example, onPayProgress(50) shows "加载中... 50%". Nothing happens once the
                    // dialog is gone.
                    loadingDialog.setMessage("加载中... " + progress + "%");
                }
            }
        });
    }

    /**
     * Must run on the UI thread.
     */
    @Override
    void setCancelable(boolean cancelable) {
        // Does nothing after onPayFinish has cleared the dialog.
        if (null != loadingDialog) {
            loadingDialog.setCancelable(cancelable);
        }
    }

    @Override
    void onPayFinish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != loadingDialog && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Cleared so that later progress and setCancelable calls do nothing until the next
                // onPayStart.
                loadingDialog = null;
            }
        });
    }

    /**
     * The user cancelled the loading dialog: pending requests are dropped and a late answer is
     * ignored.
     */
    @Override
    void onPayCancel() {
        cancelled = true;
        // Drops every queued request. An answer already on its way still reaches onPayResult, and
        // onPayUrl then discards it.
        handler.removeCallbacksAndMessages(null);
        showMessage("已取消支付");
    }

    @Override
    void showMessage(final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(activity, msg);
            }
        });
    }

    @Override
    void setLoading(boolean loading) {
        // Read by openScheme when it loads a pay page.
        payConfig.setShowLoading(loading);
    }

    @Override
    void openScheme(String url) {
        webView.loadPayPage(url, payConfig.isShowLoading());
    }

    @Override
    void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    void setDebug(boolean debug) {
        // Called from the constructor as well, so the three switches always agree.
        this.debugMode = debug;
        payConfig.setDebugMode(debug);
        Logger.setDebug(debug);
    }
}
