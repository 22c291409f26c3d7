/*
 * Times one SDK session on the boot clock from construction and, on the first stop, logs its
 * length with the platform, app ID and carrier set on statsInfo by then; any that were never set
 * print as null.
 */
package sdk.pay.utils;

import android.content.Context;
import android.os.SystemClock;

/**
 * 打点统计: collects the platform, the app and the carrier of one SDK session, and logs them
 * with the session's length when it stops.
 */
public class StatsManager {
    private final StatsInfo statsInfo = new StatsInfo();
    private final long startTime;
    private boolean stopped;

    public StatsManager(Context context) {
        this.startTime = SystemClock.elapsedRealtime();
        Logger.debug("stats start for " + context.getPackageName());
    }

    public StatsInfo getStatsInfo() {
        return statsInfo;
    }

    /**
     * Synchronized together with the stopped flag, so repeated or concurrent stops log only once.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        Logger.info("stats " + statsInfo + ", duration = " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }

    public static class StatsInfo {
        /**
         * These are volatile so that values set on one thread are seen by the thread that calls
         * stop.
         */
        private volatile String platform;
        private volatile String appId;
        private volatile String carrierName;

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setCarrierName(String carrierName) {
            this.carrierName = carrierName;
        }

        @Override
        public String toString() {
            return "platform = " + platform + ", appId = " + appId + ", carrierName = " + carrierName;
        }
    }
}
