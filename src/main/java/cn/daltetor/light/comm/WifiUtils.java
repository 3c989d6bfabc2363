/*
 * Static readers of the Wi-Fi state that ask the system services afresh on every call, with
 * nothing cached. The scan-result helpers classify a ScanResult by searching its capabilities text
 * for substrings. getScanResultSecurity turns that class into a name by indexing SECURITY_NAMES,
 * so the array and getSecurity's numbers must keep the same order.
 */
package cn.daltetor.light.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads the system's Wi-Fi state for the screens.
 */
public class WifiUtils {
    /**
     * The two modes WifiConnector can join with.
     */
    public enum SecurityMode {
        OPEN, WPA
    }

    /**
     * Indexed by the result of getSecurity, from 0 for Open through 3 for EAP.
     */
    static final String[] SECURITY_NAMES = {"Open", "WEP", "PSK", "EAP"};

    /**
     * The system Wi-Fi settings, for a result under requestCode.
     */
    public static void openWifiSetting(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
    }

    static WifiManager wifiManager(Context context) {
        // Taken from the application context, as WifiConnector does too.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The connected network's SSID without quotes, "" when there is none.
     */
    public static String getCurrentWifiSsid(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        String ssid = info == null ? null : StringUtils.removeQuotes(info.getSSID());
        // A null info and the system's UNKNOWN_SSID placeholder both come back as "".
        return ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID) ? "" : ssid;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Signal level 0 to 4 (the wifi0..wifi4 icons); 0 while Wi-Fi is off.
     */
    public static int getStrength(Context context) {
        WifiManager wifi = wifiManager(context);
        WifiInfo info = wifi.getConnectionInfo();
        if (!wifi.isWifiEnabled() || info == null)
            return 0;
        // Maps the RSSI onto five levels, so a strong -50 dBm gives the top level 4 and -100 dBm
        // gives 0.
        return WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }

    /**
     * 0 none, 1 WEP, 2 PSK, 3 EAP.
     */
    public static int getSecurity(ScanResult result) {
        // A null capabilities text counts as no security.
        String caps = result.capabilities == null ? "" : result.capabilities;
        // The checks run in this order, so a text with both WEP and PSK counts as WEP, and one
        // with PSK and EAP counts as PSK.
        if (caps.contains("WEP"))
            return 1;
        if (caps.contains("PSK"))
            return 2;
        if (caps.contains("EAP"))
            return 3;
        return 0;
    }

    /**
     * 0 unknown, 1 WPA, 2 WPA2, 3 both.
     */
    public static int getPskType(ScanResult result) {
        String caps = result.capabilities == null ? "" : result.capabilities;
        // "WPA2-PSK" does not contain "WPA-PSK", so the two tests are independent. For example,
        // [WPA-PSK-CCMP][WPA2-PSK-CCMP] gives 1 + 2 = 3.
        boolean wpa = caps.contains("WPA-PSK");
        boolean wpa2 = caps.contains("WPA2-PSK");
        return (wpa ? 1 : 0) + (wpa2 ? 2 : 0);
    }

    /**
     * "Open", "WEP", "PSK" or "EAP".
     */
    public static String getScanResultSecurity(ScanResult result) {
        return SECURITY_NAMES[getSecurity(result)];
    }
}
