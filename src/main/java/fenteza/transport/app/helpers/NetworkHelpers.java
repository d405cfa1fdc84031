/*
 * Reads whether the wifi radio is on through the system WifiManager, answering false when the
 * service is missing; being on says nothing about being connected.
 */
package fenteza.transport.app.helpers;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkHelpers {
    /**
     * Whether the device's wifi is switched on.
     */
    public static boolean wifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }
}
