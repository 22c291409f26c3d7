/*
 * Shows a short toast on an Activity, and drops the message silently when the Activity is null or
 * already finishing.
 */
package sdk.pay.utils;

import android.app.Activity;
import android.widget.Toast;

/**
 * 提示
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Activity activity, String msg) {
        if (null == activity || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
