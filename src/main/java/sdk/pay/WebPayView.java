/*
 * Shows payment pages in a WebView and hands URLs with payment-app schemes to PayNavigator instead
 * of loading them. loadPayPage either navigates straight away when the URL matches isPayScheme,
 * with SslClient installed, or loads it as a page under UrlClient. UrlClient intercepts links to
 * payment schemes, URLs whose "scheme=" parameter decodes to one, and pages matching the
 * configured Alipay URL, where it injects script. ReturnTracker records a status at each step and
 * a result of -2 when back is pressed.
 */
package sdk.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;

import sdk.pay.launcher.listener.LeaveListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayConfig;
import sdk.pay.model.PayNavigator;
import sdk.pay.model.WebPayRequest;
import sdk.pay.utils.Logger;
import sdk.pay.utils.ReturnTracker;

final class WebPayView extends WebView {

    /**
     * Created on the first loadPayPage and reused after that. UrlClient is installed only after
     * this exists, so its request.setUrl calls have a target.
     */
    private WebPayRequest request;
    private PayConfig payConfig;

    private UrlClient urlClient;
    private SslClient sslClient;

    /**
     * Disables JavaScript and clears the cache just before navigation leaves for a payment app;
     * loadPayPage turns JavaScript back on.
     */
    private LeaveListener leaveListener;
    private ReturnTracker tracker;

    /**
     * The two constructors differ only in whether the ReturnTracker gets a callback.
     */
    public WebPayView(Activity activity, PayConfig payConfig) {
        super(activity);

        this.payConfig = payConfig;

        configureSettings();
        initLeaveListener();

        this.tracker = new ReturnTracker(activity);
    }

    public WebPayView(Activity activity, PayUtilCallBack callBack, PayConfig payConfig) {
        super(activity);

        this.payConfig = payConfig;

        configureSettings();
        initLeaveListener();

        this.tracker = new ReturnTracker(activity, callBack);
    }

    private void initLeaveListener() {
        this.leaveListener = new LeaveListener() {
            @Override
            public void prepareLeave() {
                getSettings().setJavaScriptEnabled(false);
                clearCache(true);
            }
        };
    }

    @SuppressLint("JavascriptInterface")
    private void configureSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false); //禁止访问文件
        settings.setSupportZoom(false); //禁止支持缩放
        // Network images stay blocked until UrlClient intercepts the first navigation, at which
        // point it unblocks them.
        settings.setBlockNetworkImage(true); //禁止加载网络图片
        settings.setAppCacheEnabled(true); //启用应用缓存
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //允许JS自动打开窗口
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置使用缓存

        // On KitKat and later, images load automatically and text autosizing is used; below
        // KitKat, images are deferred and a single-column layout is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            settings.setLoadsImagesAutomatically(true); //加载图片
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        } else {
            settings.setLoadsImagesAutomatically(false); //禁止自动加载图片
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }

        //启用DOM存储
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkLoads(false);//放开网络使用权限

        urlClient = new UrlClient();
        sslClient = new SslClient();
    }

    /**
     * 加载支付网页
     */
    public void loadPayPage(String url, boolean isWechatPay) {
        getSettings().setJavaScriptEnabled(true);
        this.tracker.trackStatus(null);

        boolean isPaySchemeUrl = isPayScheme(url);
        if (null == this.request) {
            this.request = new WebPayRequest(url, isWechatPay, getContext());
        } else {
            this.request.setUrl(url);
            this.request.setWechatPay(isWechatPay);
        }

        if (isPaySchemeUrl) {
            //如果是支付协议地址则直接跳转到支付应用
            this.tracker.trackStatus("ret_normal");
            // SslClient intercepts no URLs, because this path leaves the page for the payment app
            // and loads nothing itself.
            setWebViewClient(sslClient);
            PayNavigator.navigate(leaveListener, this.request);
        } else {
            setWebViewClient(urlClient);
            //否则加载html页面
            loadUrl(url);
        }
    }

    /**
     * 是否为支付协议地址
     */
    private boolean isPayScheme(String url) {
        return url.startsWith("alipays://") || url.contains("alipayqr")
                || url.startsWith("intent://") || url.startsWith("weixin://")
                || url.startsWith("mqqapi://");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Records -2 on a back key, then lets the default handling run.
            tracker.trackResult(-2L);
        }
        return super.onKeyDown(keyCode, event);
    }

    private class UrlClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //设置网络图片可用
            view.getSettings().setBlockNetworkImage(false);

            // Turns automatic image loading on for devices where configureSettings left it off.
            if (!view.getSettings().getLoadsImagesAutomatically()) {
                Logger.trace("setLoadsImagesAutomatically");

                view.getSettings().setLoadsImagesAutomatically(true);
            }

            //跳转到支付应用
            if (isPayScheme(url)) {
                tracker.trackStatus("shouldOverrideUrlLoading ret_normal");

                request.setUrl(url);
                PayNavigator.navigate(leaveListener, request);

                return true;
            }

            Logger.verbose("shouldOverrideUrlLoading url = " + url);

            //判断是否可以转换shortUrl
            if (url.contains("scheme=")) {
                String temp = url.substring(url.indexOf("scheme=") + "scheme=".length());
                String shortUrl = URLDecoder.decode(temp);
                if (isPayScheme(shortUrl)) {
                    tracker.trackStatus("shouldOverrideUrlLoading scheme_normal");
                    Logger.trace("shortUrl = " + shortUrl);
                    request.setUrl(shortUrl);
                    PayNavigator.navigate(leaveListener, request);

                    return true;
                }
            }

            // Returning false here and below lets the WebView load the URL itself.
            if (null == payConfig) {
                return false;
            }

            String aliUrl = payConfig.getAliUrl();
            String aliImgId = payConfig.getAliImgId();
            // Script injection happens only when both config values are set and the URL contains
            // the configured Alipay URL.
            if (TextUtils.isEmpty(aliImgId) || TextUtils.isEmpty(aliUrl) || !url.contains(aliUrl)) {
                return false;
            }

            Logger.verbose(String.format("aliUrl %s, aliImgId %s", aliUrl, aliImgId));
            // On the Alipay page, sends the page to the value of the element whose id is aliImgId.
            // The method still returns false, so the original URL loads as well.
            String js = "javascript:window.location.href=document.getElementById('" + aliImgId + "').value";

            loadUrl(js);

            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.verbose("onReceivedSslError SslError = " + error.getUrl());

            //证书无效时终止加载
            handler.cancel();
        }
    }

    /**
     * Installed for direct payment-scheme navigation; it only cancels loads with certificate
     * errors.
     */
    private class SslClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Logger.verbose("onReceivedSslError SslError = " + error.getUrl());

            //证书无效时终止加载
            handler.cancel();
        }
    }
}
