/*
 * Hands a pay URL to another app, such as WeChat, through an intent built from the request.
 * Failures are logged and reported, never thrown.
 */
package sdk.pay.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

import sdk.pay.launcher.listener.LeaveListener;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.Logger;

/**
 * 跳转到支付应用
 */
public final class PayNavigator {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private PayNavigator() {
    }

    /**
     * An intent:// URL is read as an Intent URI; any other scheme URL is viewed as it is. A
     * WeChat request goes to the WeChat app.
     */
    public static void navigate(LeaveListener leaveListener, WebPayRequest request) {
        // Called first, so the listener runs even when no app takes the URL.
        leaveListener.prepareLeave();

        String url = request.getUrl();
        Context context = request.getContext();
        try {
            Intent intent = url.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (request.isWechatPay()) {
                // With the package set, only WeChat may handle the intent. If it is not installed,
                // ActivityNotFoundException is caught below.
                intent.setPackage(WECHAT_PACKAGE);
            }
            if (!(context instanceof Activity)) {
                // Needed when the request holds a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Logger.error("navigate " + url + " failed: " + e.getMessage());
            ErrorReporter.getInstance().report("navigate failed e = " + e.getMessage());
        }
    }
}
