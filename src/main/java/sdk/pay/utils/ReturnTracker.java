/*
 * Logs how long the user was away from the host Activity and what came back. trackStatus records
 * where they left from and when; trackResult logs the result with the time since then. A negative
 * result goes to the callback, when one was given, as the pay-error message, and other results are
 * only logged.
 */
package sdk.pay.utils;

import android.app.Activity;
import android.os.SystemClock;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.PayUtilCallBack;

/**
 * Records how the user leaves for a pay page or pay app and how they come back. With a callback,
 * a negative result (the user backed out) is reported to the merchant as an unfinished payment.
 */
public class ReturnTracker {
    private final Activity activity;
    private final PayUtilCallBack callBack;
    private String status;
    private long leaveTime;

    public ReturnTracker(Activity activity) {
        this(activity, null);
    }

    public ReturnTracker(Activity activity, PayUtilCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    /**
     * @param status where the user leaves from, or null when a new pay page starts
     */
    public void trackStatus(String status) {
        this.status = status;
        this.leaveTime = SystemClock.elapsedRealtime();
        Logger.debug(activity.getClass().getSimpleName() + " track status = " + status);
    }

    public void trackResult(long result) {
        // Before any trackStatus call, status is null and leaveTime is 0, so the logged gap is the
        // whole time since boot.
        Logger.info(activity.getClass().getSimpleName() + " status = " + status + ", result = " + result
                + ", after " + (SystemClock.elapsedRealtime() - leaveTime) + " ms");
        if (result < 0 && null != callBack) {
            callBack.onPayException(PayExceptionType.PAY_ERROR.getMessage());
        }
    }
}
