/*
 * One shared instance whose report writes straight to Log.e under its own tag. Nothing is buffered
 * or sent elsewhere.
 */
package sdk.pay.utils;

import android.util.Log;

/**
 * Reports errors to the system log under its own tag, whether or not debug logging is on.
 */
public final class ErrorReporter {
    private static final String TAG = "PayErrorReport";
    private static final ErrorReporter INSTANCE = new ErrorReporter();

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return INSTANCE;
    }

    public void report(String error) {
        Log.e(TAG, error);
    }
}
