package object.p2pipcam.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class MyUtil {

    /**
     * dp to pixels at the screen's density, rounded: 8 dp at density 2.0 gives 16.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The SSID of the joined Wi-Fi network without the quotes Android adds, or "" when no
     * network is joined or its name can't be read.
     */
    public static String getWiFiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (ssid.length() >= 2 && ssid.charAt(0) == '"' && ssid.charAt(ssid.length() - 1) == '"') {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // what Android reports when no network is joined or the app may not read it
        if (ssid.contentEquals("<unknown ssid>") || ssid.contentEquals("0x")) {
            return "";
        }
        return ssid;
    }
}
