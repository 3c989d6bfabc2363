/*
 * Starts the app under Robolectric the way a phone would, then reports what the Menu shows. The
 * single test first prepares the stored host and a Wi-Fi connection. It then opens the manifest's
 * launch intent through start(Intent) and advances the main looper until the splash asks for the
 * Menu. It opens the Menu the same way and polls the shared LightApplication's single-channel
 * manager until it connects. Finally it prints the Menu's visible texts with print(View), renders
 * the window to a PNG, and stops the socket.
 */
package cn.daltetor.nanguang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric, which plays Android's part and no more: the host setting
 * points at 127.0.0.1, Wi-Fi is enabled on an SSID (with the sticky broadcast Android sends), the
 * manifest's launcher activity starts and the splash opens the Menu, whose texts are printed and
 * drawn to target/menu.png. Start the light controller stand-in first. Not a test: run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dssid=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the host is stored before any activity created below
        // reads "config".
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("host", "127.0.0.1").commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // The shadow WifiInfo gets an SSID and a signal strength, and becomes the manager's
        // current connection, so any screen asking WifiManager sees this network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(System.getProperty("ssid", "studio"));
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        // Sent as sticky, so a receiver the Menu registers later still gets this enabled state at
        // the moment it registers.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));

        // Asking the package manager for the launch intent starts whatever activity the manifest
        // marks as launcher, not a named class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        // Runs everything the splash posted within two seconds of looper time; after that its
        // request for the next screen has been recorded.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Robolectric only records the intent the splash started, so start(Intent) must build that
        // activity itself.
        Activity menu = start(shadowOf(splash).getNextStartedActivity());
        // Up to 30 rounds of 100 ms, about three seconds of wall time. The sleep gives the socket
        // thread time to connect, and the idle delivers whatever it posted to the main thread. If
        // it never connects, the loop just ends and the line below prints false.
        for (int i = 0; i < 30 && !LightApplication.getInstance().mSingleChannelManager.isConnected(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Screen: " + menu.getClass().getSimpleName());
        print(menu.getWindow().getDecorView());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Controller connected: " + LightApplication.getInstance().mSingleChannelManager.isConnected());

        // The decor view has a size because setup() laid it out; with NATIVE graphics, draw()
        // renders real pixels into the bitmap.
        View root = menu.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, which under Maven is the module
        // folder holding target.
        try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Stops the connection so its thread does not outlive the run.
        LightApplication.getInstance().stopSocket();
    }

    /**
     * Builds and runs an activity through create, start, resume and visible, whatever class the
     * intent's component names; asSubclass throws ClassCastException if that class is not an
     * Activity.
     */
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Depth-first walk of the view tree; isShown() is true only when the view and every ancestor
     * are visible, so hidden labels are not printed.
     */
    static void print(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
