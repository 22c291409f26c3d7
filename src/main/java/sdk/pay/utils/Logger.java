/*
 * Static wrappers over android.util.Log under the tag PaySDK. Each one drops the message unless
 * setDebug(true) was called, as PayImpl.setDebug does.
 */
package sdk.pay.utils;

import android.util.Log;

/**
 * SDK日志, 仅在调试模式输出
 */
public final class Logger {
    private static final String TAG = "PaySDK";
    /**
     * volatile, so a switch made on one thread is seen by logging calls on the others.
     */
    private static volatile boolean debug;

    private Logger() {
    }

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    /**
     * Verbose, prefixed with the calling method.
     */
    public static void trace(String msg) {
        if (debug) {
            // Index 0 is trace itself, so index 1 is its caller. For example, a call in
            // PayImpl.request logs "sdk.pay.PayImpl.request: " followed by msg.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            Log.v(TAG, caller.getClassName() + "." + caller.getMethodName() + ": " + msg);
        }
    }

    public static void verbose(String msg) {
        if (debug) {
            Log.v(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (debug) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        if (debug) {
            Log.w(TAG, msg);
        }
    }

    public static void error(String msg) {
        // Errors are gated too. ErrorReporter is what logs them regardless.
        if (debug) {
            Log.e(TAG, msg);
        }
    }
}
