/*
 * Tests WifiListActivity against Robolectric's WifiManager shadow. Scan results are set before the
 * screen opens, and rows are read back through the list's own views. A join is simulated by
 * setting the connection info and broadcasting a connected network state. An open network is
 * joined directly and finishes the screen with RESULT_OK once Android reports the join, while a
 * secured network sends the user to the system Wi-Fi settings.
 */
package cn.daltetor.nanguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cn.daltetor.led.cn.nanguang.R;

/** The Wi-Fi list screen on Robolectric's WifiManager. */
@RunWith(RobolectricTestRunner.class)
public class WifiListActivityTest {
    /**
     * This is the same application context the screen uses, so the WifiManager shadow configured
     * here is the one the screen reads.
     */
    Context app = RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    ListView list;

    /**
     * n becomes the last digit of the BSSID, so it must be 0 to 9, and tests pass the same BSSID
     * to joined. The frequency is fixed at 2412 MHz.
     */
    static ScanResult ap(String ssid, int n, String caps, int level) {
        return ShadowScanResult.newInstance(ssid, "00:00:00:00:00:0" + n, caps, level, 2412);
    }

    WifiListActivity open(ScanResult... results) {
        // The results are set before the screen is built, so they are already there when it reads
        // them.
        shadowOf(wifi).setScanResults(Arrays.asList(results));
        WifiListActivity screen = Robolectric.buildActivity(WifiListActivity.class).setup().get();
        ShadowLooper.idleMainLooper(); // the scan results broadcast
        list = screen.findViewById(R.id.wifiList);
        return screen;
    }

    WifiListActivity openThree() {
        return open(ap("cafe", 1, "[ESS]", -40), ap("studio", 2, "[WPA2-PSK-CCMP][ESS]", -60), ap("old", 3, "[WEP][ESS]", -80));
    }

    String row(int i, int id) {
        // populateItems lays out the adapter's rows as children, so getChildAt(i) is row i. For
        // the signal icon the drawable's level is returned as text, and for other ids the
        // TextView's text.
        shadowOf(list).populateItems();
        View row = list.getChildAt(i);
        return id == R.id.wifi ? "" + ((ImageView) row.findViewById(id)).getDrawable().getLevel()
                : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Android joins ssid and says so. */
    void joined(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheScanAndJoinsAnOpenNetwork() {
        WifiListActivity screen = openThree();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("cafe|studio|old", row(0, R.id.name) + "|" + row(1, R.id.name) + "|" + row(2, R.id.name));
        assertEquals("|Secured with WPA2|Secured with WEP", row(0, R.id.desc) + "|" + row(1, R.id.desc) + "|" + row(2, R.id.desc));
        assertEquals("3", row(1, R.id.wifi)); // four steps, Robolectric reports full signal

        // Tapping the open network adds a configuration whose SSID is quoted, as WifiConfiguration
        // expects, and enables it. getLastEnabledNetwork().first is that network's id.
        shadowOf(list).performItemClick(0);
        assertEquals("\"cafe\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
        // The tapped row reads "Connecting…" until the join is reported.
        assertEquals("Connecting…", row(0, R.id.desc));
        joined("cafe", "00:00:00:00:00:01");
        // The screen finishes with RESULT_OK only after the connected broadcast for that network
        // arrives.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aSecuredNetworkGoesToTheSettingsAFailedJoinSaysSo() {
        WifiListActivity screen = openThree();
        shadowOf(list).performItemClick(0);
        // Twenty seconds of main-looper time pass with no connected broadcast. The attempt is then
        // given up with a toast naming the network, and the screen stays open.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS); // no connection comes
        assertEquals("Could not connect to cafe", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        shadowOf(list).performItemClick(1);
        // The tapped row says so at once, before any redraw.
        assertEquals("Connecting…", ((TextView) list.getChildAt(1).findViewById(R.id.desc)).getText().toString());
        // A secured network is not joined from this screen; the screen starts the system Wi-Fi
        // settings instead.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // The join arrives while the settings screen is in front. Returning with RESULT_CANCELED
        // still finishes with RESULT_OK, so the outcome follows the network state and not the
        // settings result.
        joined("studio", "00:00:00:00:00:02");
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void summariesNameEachSecurityAndMarkTheConnectedNetwork() {
        // Joining "home" before the screen opens lets its row be marked Connected.
        joined("home", "00:00:00:00:00:05");
        // Rows keep scan order. WPA alone reads "WPA", and WPA with WPA2 reads "WPA/WPA2". An EAP
        // key reads "802.1x", a level of Integer.MAX_VALUE reads as not in range, and the
        // connected SSID reads "Connected" instead of its security.
        open(ap("a", 1, "[WPA-PSK-TKIP][ESS]", -50), ap("b", 2, "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]", -50),
                ap("c", 3, "[WPA2-EAP-CCMP][ESS]", -50), ap("d", 4, "[WPA2-PSK-CCMP]", Integer.MAX_VALUE),
                ap("home", 5, "[WPA2-PSK-CCMP]", -50));
        String[] expected = {"Secured with WPA", "Secured with WPA/WPA2", "Secured with 802.1x", "Not in range", "Connected"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], row(i, R.id.desc));
    }
}
