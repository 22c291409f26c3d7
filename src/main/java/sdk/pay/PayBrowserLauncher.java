/*
 * Opens a URL in an app that can browse it, started from the given Activity, and turns a missing
 * app into a log line and a toast instead of an exception.
 */
package sdk.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.utils.Logger;
import sdk.pay.utils.ToastUtil;

/**
 * 在外部浏览器打开支付页面
 */
class PayBrowserLauncher {
    private final Activity activity;

    PayBrowserLauncher(Activity activity) {
        this.activity = activity;
    }

    void launch(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the intent. The caller gets nothing back, and only the user sees the
            // PAY_ERROR toast.
            Logger.error("no browser for " + url);
            ToastUtil.show(activity, PayExceptionType.PAY_ERROR.getMessage());
        }
    }
}
