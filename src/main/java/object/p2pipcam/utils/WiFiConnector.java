package object.p2pipcam.utils;

import android.net.wifi.WifiManager;

/**
 * Holds the Wi-Fi manager of the provisioning screen that creates it.
 */
public class WiFiConnector {
    private final WifiManager mWifiManager;

    public WiFiConnector(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }
}
