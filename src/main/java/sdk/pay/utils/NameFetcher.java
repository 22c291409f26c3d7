/*
 * Reads the carrier name off the caller's thread and hands it to the callback on a new thread for
 * each fetch.
 */
package sdk.pay.utils;

/**
 * Fetches the name of the mobile carrier on a thread of its own. It has no Context, so it reads
 * the system property that the telephony service keeps the name in.
 */
public class NameFetcher {
    private static final String CARRIER_PROPERTY = "gsm.operator.alpha";

    public interface NameCallback {
        /**
         * Called on the NameFetcher thread, not the UI thread. It receives an empty string when
         * the name is unavailable.
         */
        void onNameReceived(String carrierName);
    }

    public void fetch(final NameCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onNameReceived(readCarrierName());
            }
        }, "NameFetcher").start();
    }

    private static String readCarrierName() {
        try {
            // SystemProperties is not public API, so it is reached by reflection. Its get returns
            // the given default, "", when the property is unset.
            Object name = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, CARRIER_PROPERTY, "");
            return (String) name;
        } catch (ReflectiveOperationException e) {
            Logger.warn("carrier name unavailable: " + e.getMessage());
            // The failure is logged only in debug mode, and the callback still runs.
            return "";
        }
    }
}
