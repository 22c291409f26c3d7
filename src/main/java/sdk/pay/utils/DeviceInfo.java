/*
 * Gives the package name of the host app as its app id.
 */
package sdk.pay.utils;

import android.content.Context;

/**
 * 设备和应用信息
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * 接入SDK的应用标识(包名)
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
