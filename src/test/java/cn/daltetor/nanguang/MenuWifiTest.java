/*
 * Checks the Menu's reaction to Wi-Fi and to the light controller connection, using broadcasts
 * that Robolectric only delivers when the main looper is idled. Before each test, onStudioWifi
 * stores the host and an SSID of "studio", which the toasts below name. The helpers cover the
 * rest. wifiState() sends Android's Wi-Fi state, and socket() sends the socket client's
 * broadcasts. controllerConnected() makes the shared single-channel manager really connect to a
 * local listener. messages() drains and counts the cannot-connect dialogs the Menu opened. The
 * application is a singleton, so stopSocket() ends its connection after every test.
 */
package cn.daltetor.nanguang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.InputDialog;

/** Menu: the Wi-Fi name and icon, the controller connection and its messages. */
@RunWith(RobolectricTestRunner.class)
public class MenuWifiTest {
    /**
     * JUnit creates a new instance for each test, so these fields are read again before each one.
     */
    LightApplication app = (LightApplication) RuntimeEnvironment.getApplication();
    WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    ServerSocket controller;
    /**
     * The last cannot-connect dialog found by messages(); tests answer it through receiveResult.
     */
    Intent message;

    @Before
    public void onStudioWifi() {
        // commit() stores the host synchronously, before any Menu is built.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").commit();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("studio");
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void stopSocket() throws Exception {
        app.stopSocket();
        if (controller != null) controller.close();
    }

    /** Android's sticky Wi-Fi state broadcast. */
    void wifiState(int state) {
        // The manager's enabled flag is made to agree with the state broadcast, so the Menu sees
        // the same thing through both.
        wifi.setWifiEnabled(state == WifiManager.WIFI_STATE_ENABLED);
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /** What the socket client broadcasts: ERROR_STATE on a failed connect, STATE_CHANGE. */
    void socket(String action, int times) {
        // All the broadcasts are sent before one idle, so the Menu receives them as a burst, as it
        // would from quick reconnect attempts.
        for (int i = 0; i < times; i++)
            app.sendBroadcast(new Intent("cn.daltetor.socket." + action).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
    }

    /** The socket connected to a controller on an ephemeral port (startSocket's 5000 is not ours). */
    void controllerConnected() throws Exception {
        // The thread of a socket stopped just before needs this moment to end, before the manager
        // is started again.
        Thread.sleep(100); // a stopped socket's thread ends
        controller = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        app.mSingleChannelManager.start("127.0.0.1", controller.getLocalPort());
        // Up to 150 polls of 20 ms, about three seconds; the assertion then fails if no connection
        // was made.
        for (int i = 0; i < 150 && !app.mSingleChannelManager.isConnected(); i++) Thread.sleep(20);
        assertTrue(app.mSingleChannelManager.isConnected());
        Thread.sleep(50); // its STATE_CHANGE is posted
        ShadowLooper.idleMainLooper();
    }

    /** How many cannot-connect messages the Menu opened since the last call. */
    int messages(Activity menu) {
        int n = 0;
        // getNextStartedActivityForResult removes each intent it returns, so a later call counts
        // only newer dialogs. Each one must be the InputDialog titled with the cannot-connect
        // text.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(menu).getNextStartedActivityForResult()) != null; n++) {
            message = i.intent;
            assertEquals(InputDialog.class.getName(), message.getComponent().getClassName());
            assertEquals(menu.getString(R.string.canotConnect), message.getStringExtra("title"));
        }
        return n;
    }

    static String name(Activity menu) {
        return ((TextView) menu.findViewById(R.id.wifiName)).getText().toString();
    }

    @Test
    public void wifiOnStartsTheSocketEachMenuButtonOpensItsScreenBackExits() throws Exception {
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("studio", name(menu));
        // With Wi-Fi on, creating the Menu starts the socket and shows the connecting toast for
        // the SSID.
        assertEquals("Connecting to the light controller on studio", ShadowToast.getTextOfLatestToast());
        int[] buttons = {R.id.menu01, R.id.menu02, R.id.menu03, R.id.menu04, R.id.menu05};
        Class<?>[] screens = {MonoChannelActivity.class, BiAChannelActivity.class, BiBChannelActivity.class, TripleChannelActivity.class, SceneActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        // A channel screen is left open to show that Back on the Menu also finishes it.
        Activity mono = Robolectric.buildActivity(MonoChannelActivity.class).setup().get();
        controllerConnected();
        menu.onBackPressed();
        // Back on the Menu disconnects the controller.
        assertFalse(app.mSingleChannelManager.isConnected());
        assertTrue(menu.isFinishing() && mono.isFinishing());
    }

    @Test
    public void oneMessageAtATimeNoneAfterADeliberateStopOrCancelAndEachToastOnce() throws Exception {
        ActivityController<MenuActivity> screen = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = screen.get();
        // Two failures in a row open only one dialog.
        socket("ERROR_STATE", 2);
        assertEquals(1, messages(menu));
        // A further failure while that dialog is open adds none.
        socket("ERROR_STATE", 1);
        assertEquals(0, messages(menu));
        // OK on the dialog opens the Wi-Fi settings and stops the socket; a failure after that
        // deliberate stop shows no dialog.
        shadowOf(menu).receiveResult(message, Activity.RESULT_OK, null); // the Wi-Fi settings, socket stopped
        Intent settings = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        socket("ERROR_STATE", 1);
        assertEquals(0, messages(menu));

        controllerConnected();
        // Back from settings with no Wi-Fi network connected changes nothing, so the next failure
        // is still silent.
        shadowOf(menu).receiveResult(settings, Activity.RESULT_CANCELED, null); // Wi-Fi not connected: nothing
        socket("ERROR_STATE", 1);
        assertEquals(0, messages(menu));
        NetworkInfo wifiOn = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOn);
        // Once the connectivity service reports Wi-Fi connected, returning from settings re-arms
        // the dialog and restarts the socket. One failure then opens one dialog.
        shadowOf(menu).receiveResult(settings, Activity.RESULT_CANCELED, null); // Wi-Fi connected: re-armed, socket restarted
        socket("ERROR_STATE", 1);
        assertEquals(1, messages(menu));
        // Cancelling the dialog also stops further dialogs.
        shadowOf(menu).receiveResult(message, Activity.RESULT_CANCELED, null);
        socket("ERROR_STATE", 1);
        assertEquals(0, messages(menu));

        int toasts = ShadowToast.shownToastCount();
        // Two STATE_CHANGE broadcasts give one connected toast.
        socket("STATE_CHANGE", 2);
        assertEquals("Connected to the light controller on studio", ShadowToast.getTextOfLatestToast());
        // While the Menu is stopped, failures still give a toast but open no dialog.
        screen.pause().stop();
        socket("ERROR_STATE", 2);
        assertEquals("Could not connect to the light controller on studio", ShadowToast.getTextOfLatestToast());
        // Exactly two toasts over both bursts: one for connected and one for the failure.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
    }

    @Test
    public void iconShowsTheSignalOnlyWhileConnectedAndWifiOffStopsTheSocket() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ImageView icon = menu.findViewById(R.id.wifi_flag);
        // The icon stays at level 0 until the controller is connected.
        assertEquals(0, icon.getDrawable().getLevel());
        controllerConnected();
        // An RSSI change is what makes the Menu read the signal again.
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(4, icon.getDrawable().getLevel()); // Robolectric reports full signal: the top of 0..4

        // Turning Wi-Fi off drops the icon to 0, clears the network name and stops the socket.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(0, icon.getDrawable().getLevel());
        assertEquals("", name(menu));
        assertFalse(app.mSingleChannelManager.isConnected());
    }
}
