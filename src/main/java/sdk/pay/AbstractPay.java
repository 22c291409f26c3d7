/*
 * Base for payment flows that keeps the activity, a shared PayConfig, listeners, a handler and
 * tracking helpers, and offers utilities that subclasses combine. Outgoing parameters are
 * encrypted with the config's key and vector, Base64-encoded with a URL-safe character swap and
 * then URL-encoded, while decryptResponse reverses the swap before decrypting. HTTP requests run
 * asynchronously on one static OkHttp client and report through RequestCallback, and listener and
 * exception notifications are posted to the UI thread. The handler is never assigned here, so a
 * subclass must set it before any send*Message call or destroy.
 */
package sdk.pay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.constant.PayConstant;
import sdk.pay.constant.PayExceptionType;
import sdk.pay.constant.PayStatus;
import sdk.pay.listener.Pay;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayConfig;
import sdk.pay.model.PayInfo;
import sdk.pay.model.TokenParam;
import sdk.pay.utils.CryptoUtil;
import sdk.pay.utils.DeviceInfo;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.Logger;
import sdk.pay.utils.NameFetcher;
import sdk.pay.utils.ReturnTracker;
import sdk.pay.utils.StatsManager;
import sdk.pay.utils.ToastUtil;
import sdk.pay.utils.check.AppIdChecker;
import sdk.pay.utils.check.CodeChecker;
import sdk.pay.utils.check.KeyChecker;
import sdk.pay.utils.check.SystemChecker;
import sdk.pay.utils.check.VectorChecker;

public abstract class AbstractPay implements Pay {

    static {
        // Runs once, when the class is first initialized; if the library cannot be found, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("pay_native-lib");
    }

    Activity activity;
    WebPayView webView;
    PayConfig payConfig;
    /**
     * May be null; notifyPayException then does nothing, not even the toast.
     */
    private PayUtilCallBack callBack;
    ReturnTracker returnTracker;
    StatsManager statsManager;
    TokenParam tokenParam;
    Handler handler;
    HandlerThread handlerThread;
    PayGetPayTypeListener payTypeListener;
    PayGetPayStatusListener payStatusListener;
    SharedPreferences prefs;
    boolean debugMode;
    private boolean ready;

    /**
     * onResponse receives the raw OkHttp response on a network thread, and an IOException it
     * throws propagates into OkHttp's callback.
     */
    interface RequestCallback {
        void onFailure();

        void onResponse(Call call, Response response) throws IOException;
    }

    /**
     * payConfig is reset in place rather than replaced, so the WebPayView holding the same
     * instance sees the cleared values.
     */
    public void reset() {
        payConfig.reset();
        tokenParam = new TokenParam();
    }

    /**
     * A null activity is rejected before any field is set. statsManager must exist before
     * initCarrierName, whose callback writes into it, and payConfig must exist before WebPayView,
     * which keeps a reference to it.
     */
    AbstractPay(Activity activity, PayUtilCallBack callBack, boolean debugMode) {
        if (activity == null) {
            throw new RuntimeException("construction param is error");
        }
        this.payConfig = new PayConfig();
        this.activity = activity;
        this.callBack = callBack;
        this.debugMode = debugMode;
        this.returnTracker = new ReturnTracker(this.activity);
        this.statsManager = new StatsManager(this.activity);
        this.statsManager.getStatsInfo().setPlatform("Android");
        String appId = DeviceInfo.getAppId(this.activity);
        this.statsManager.getStatsInfo().setAppId(appId);
        initCarrierName();
        this.webView = new WebPayView(this.activity, this.callBack, payConfig);
        this.prefs = activity.getSharedPreferences(PayConstant.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void initCarrierName() {
        NameFetcher.NameCallback callback = new NameFetcher.NameCallback() {
            @Override
            public void onNameReceived(String carrierName) {
                statsManager.getStatsInfo().setCarrierName(carrierName);
                Logger.warn("cName=" + carrierName);
            }
        };
        NameFetcher fetcher = new NameFetcher();
        fetcher.fetch(callback);
    }

    /**
     * 参数加密
     *
     * @param tag  加密输出log标签
     * @param info 加密的数据
     * @return 返回加密后的base64
     */
    String encryptParam(String tag, String info) {
        // Null or empty input reports INVALID_TOKEN and yields null, so every caller must handle a
        // null result.
        if (TextUtils.isEmpty(info)) {
            Logger.info(tag + " encrypt info = null");
            notifyPayException(PayExceptionType.INVALID_TOKEN.getMessage());
            return null;
        }

        byte[] encryptResult = CryptoUtil.encrypt(info, payConfig.getKey(), payConfig.getVector());
        if (null == encryptResult) {
            notifyPayException(PayExceptionType.ENCRYPT_EXCEPTION.getMessage());
            return null;
        }

        // Base64.DEFAULT wraps lines, so the line breaks are stripped. Example: an encoding
        // "a+b/c=" becomes "a-b_c~", and URLEncoder then turns the '~' into "%7E", giving
        // "a-b_c%7E".
        String result = Base64.encodeToString(encryptResult, Base64.DEFAULT)
                .replace("+", "-").replace("/", "_").replace("=", "~")
                .replace("\r", "").replace("\n", "");

        try {
            return URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(tag + " UnsupportedEncodingException = " + e.getMessage());
            notifyPayException(PayExceptionType.DATA_EXCEPTION.getMessage());

            e.printStackTrace();

            ErrorReporter.getInstance().report(tag + " UnsupportedEncodingException e = " + e.getMessage());
        }

        return null;
    }

    /**
     * 返回数据解密
     *
     * @param tag 输出log标签
     * @param msg 数据
     */
    String decryptResponse(String tag, String msg) throws UnsupportedEncodingException {
        // The swap runs before the emptiness check, so msg must not be null. It maps '-' to '+',
        // '_' to '/' and '~' to '='; Base64.decode throws IllegalArgumentException on malformed
        // input, and that exception is not caught here.
        String base64Data = msg.replace("-", "+").replace("_", "/")
                .replace("~", "=");

        if (TextUtils.isEmpty(base64Data)) {
            Logger.trace(tag + " onResponse msg = null");

            notifyPayException(PayExceptionType.INVALID_TOKEN.getMessage());

            return null;
        }

        Logger.trace(tag + " onResponse msg = " + base64Data);

        byte[] result = Base64.decode(base64Data, Base64.DEFAULT);

        // A null result from CryptoUtil is reported as DECRYPT_EXCEPTION, and the caller gets
        // null.
        byte[] value = CryptoUtil.decrypt(result, payConfig.getKey(), payConfig.getVector());
        if (null == value) {
            Logger.trace(tag + " decryptResult exception");

            notifyPayException(PayExceptionType.DECRYPT_EXCEPTION.getMessage());

            return null;
        }

        return new String(value, "UTF-8");
    }

    /**
     * 清除保存的支付数据
     */
    void clearSavedPayData() {
        // Clears both the static in-memory copy and the persisted keys; apply() commits to memory
        // at once and writes to disk in the background.
        PayStatus.payData = null;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PayConstant.KEY_PAY_TYPE, 0);
        editor.putInt(PayConstant.KEY_PAY_COUNT, 0);
        editor.putString(PayConstant.KEY_PAY_DATA, null);
        editor.putString(PayConstant.KEY_PAY_EXTRA, null);
        editor.apply();
    }

    /**
     * 是否为json对象
     */
    boolean isJsonObject(String value) {
        // Non-JSON input is not only answered with false; each parse failure is also logged and
        // sent to ErrorReporter.
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        try {
            new JSONObject(value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("isJson JSONException = " + e.getMessage());
            ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
        }

        return false;
    }

    /**
     * 是否为json数组
     */
    boolean isJsonArray(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        try {
            new JSONArray(value);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("isJsonArray JSONException = " + e.getMessage());
            ErrorReporter.getInstance().report("isJson JSONException = " + e.getMessage());
        }

        return false;
    }

    /**
     * 发送消息
     */
    void sendMessage(int what, int arg1) {
        // Requires a non-null handler; the message is handled on that handler's looper, with arg1
        // carrying the extra value.
        Message msg = new Message();
        msg.arg1 = arg1;
        msg.what = what;
        this.handler.sendMessage(msg);
    }

    /**
     * 延迟发送消息
     */
    void sendDelayedMessage(int what, long delayMillis) {
        this.handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    /**
     * 发送空消息
     */
    void sendEmptyMessage(int what) {
        this.handler.sendEmptyMessage(what);
    }

    /**
     * 判断参数是否均不为空
     */
    boolean allNotEmpty(String... values) {
        // With no arguments the loop never runs and the result is true.
        for (String value : values) {
            if (TextUtils.isEmpty(value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 通知支付异常
     */
    protected void notifyPayException(final String message) {
        if (null == this.callBack) {
            return;
        }

        // Posted to the UI thread because the callback and the toast may be triggered from OkHttp
        // or handler threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callBack.onPayException(message);

                ToastUtil.show(activity, message);
            }
        });
    }

    /**
     * 通知支付数据结果
     */
    void notifyPayDataResult() {
        if (null == this.payTypeListener) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payTypeListener.onPayDataResult();
            }
        });
    }

    /**
     * Does nothing when no status listener is set; otherwise the status reaches the listener on
     * the UI thread.
     */
    void notifyPayStatus(final int status) {
        if (null == this.payStatusListener) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                payStatusListener.onPayStatus(status);
            }
        });
    }

    /**
     * After this, payConfig is null, so setDebugMode and isDebugMode must not be called on a
     * destroyed instance.
     */
    @Override
    public void destroy() {
        quitHandlerThread();
        releaseResources();
        stopStats();
    }

    /**
     * 终止打点
     */
    private void stopStats() {
        if (null != this.statsManager) {
            this.statsManager.stop();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void quitHandlerThread() {
        if (null != handlerThread) {
            // quitSafely (API 18+) still delivers messages that are already due, while quit drops
            // every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
    }

    /**
     * 释放引用
     */
    private void releaseResources() {
        this.payConfig = null;
        this.tokenParam = null;
        // A null token removes every pending callback and message, so nothing queued runs against
        // the released fields.
        this.handler.removeCallbacksAndMessages(null);

        if (null != this.webView) {
            this.webView.stopLoading();
            this.webView.clearHistory();
            this.webView.removeAllViews();
            this.webView.destroy();
        }

        this.webView = null;
    }

    abstract void startPay();

    abstract void setCancelable(boolean cancelable);

    abstract void onPayStart();

    abstract void onPayFinish();

    abstract void onPayStateChanged(int status);

    abstract void onPayResult(int which, String status);

    abstract void setLoading(boolean loading);

    abstract void openScheme(String url);

    abstract void onPayUrl(String result);

    abstract void startWebPay(String url, boolean isAliPay);

    abstract void showMessage(String msg);

    abstract void onPayProgress(int progress);

    abstract void onPayCancel();

    abstract void loadUrl(String url);

    abstract void setDebug(boolean debug);

    /**
     * Shared by every instance, with 30-second connect and read timeouts.
     */
    private static OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build();

    void sendHttpRequest(final String tag, final String url, final RequestCallback callback) {
        Request request = new Request.Builder().url(url).build();
        Call call = httpClient.newCall(request);

        // Both callbacks run on an OkHttp worker thread, so RequestCallback implementations must
        // not touch views directly.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(tag + " onFailure IOException = " + e.getMessage());

                if (null != callback) {
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.warn(tag + " onResponse code = " + response.code());

                if (null != callback) {
                    callback.onResponse(call, response);
                }

                // The body is checked only after callback.onResponse has run, so the callback has
                // already had the response to itself.
                ResponseBody body = response.body();
                if (null == body) {
                    Logger.warn(tag + " onResponse failure");
                } else if (!response.isSuccessful()) {
                    Logger.warn(tag + " response body = null");
                }
            }
        });
    }

    /**
     * Positions are fixed: app id, key, vector, system, code. Fewer than five arguments throws,
     * and any extra ones are ignored. Example: if only the key and the code fail, the reported
     * message is "key is error code is error".
     */
    boolean checkPayParams(String... checkParams) {
        if (checkParams.length < 5) {
            throw new RuntimeException("payParam length under 5");
        }

        boolean checkAppId = AppIdChecker.isValid(checkParams[0]);
        boolean checkKey = KeyChecker.isValid(checkParams[1]);
        boolean checkIv = VectorChecker.isValid(checkParams[2]);
        boolean checkSystem = SystemChecker.isValid(checkParams[3]);
        boolean checkCode = CodeChecker.isValid(checkParams[4]);

        StringBuffer payBuffer = new StringBuffer();
        if (!checkAppId) {
            payBuffer.append("appid is error ");
        }

        if (!checkKey) {
            payBuffer.append("key is error ");
        }

        if (!checkIv) {
            payBuffer.append("vector is error ");
        }

        if (!checkSystem) {
            payBuffer.append("system is error ");
        }

        if (!checkCode) {
            payBuffer.append("code is error");
        }

        if (!checkAppId || !checkKey || !checkIv || !checkSystem || !checkCode) {
            notifyPayException(payBuffer.toString());

            Logger.debug(payBuffer.toString());

            return false;
        }

        return true;
    }

    boolean getReady() {
        return this.ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Static, so it is shared by every instance in the process.
     */
    static HashMap<String, PayInfo> payInfoMap = new HashMap<>();

    /**
     * Writes to payConfig, which is null after destroy.
     */
    public void setDebugMode(boolean isDebugMode) {
        this.payConfig.setDebugMode(isDebugMode);
    }

    public boolean isDebugMode() {
        return this.payConfig.isDebugMode();
    }
}
