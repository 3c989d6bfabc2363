/*
 * Runs one connection attempt at a time. connect adds and enables a configuration, then registers
 * a receiver for network-state broadcasts and posts mTimeout on the main looper. Whichever fires
 * first calls complete, which tears both down through finish before telling the listener, so the
 * listener hears once per attempt. A new connect also calls finish first, which drops any attempt
 * still waiting.
 */
package cn.daltetor.light.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Joins a network through WifiManager: the network is added and enabled, then the result is
 * reported once the system says it is connected to that SSID, or as a failure when adding or
 * enabling fails or no connection comes within CONNECT_TIMEOUT ms.
 */
public class WifiConnector {
    public interface WifiConnectListener {
        void OnWifiConnectCompleted(boolean isConnected);
    }

    static final long CONNECT_TIMEOUT = 20000;
    Context mContext;
    WifiConnectListener mListener;
    WifiManager mWifiManager;
    Handler mHandler = new Handler(Looper.getMainLooper());
    String mSsid;
    BroadcastReceiver mReceiver;

    public WifiConnector(Context context, WifiConnectListener listener) {
        mContext = context;
        mListener = listener;
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void connect(String ssid, String password, WifiUtils.SecurityMode mode) {
        WifiConfiguration config = new WifiConfiguration();
        // The system expects the SSID and the key wrapped in double quotes, so studio becomes
        // "studio".
        config.SSID = "\"" + ssid + "\"";
        if (mode == WifiUtils.SecurityMode.WPA) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            // Any mode other than WPA, including OPEN, joins without a key.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        // Drops the receiver and timeout of an earlier attempt before this one can fail early or
        // register its own.
        finish();
        int networkId = mWifiManager.addNetwork(config);
        // addNetwork gives -1 on failure. The listener then hears false at once and nothing is
        // registered, so no later finish has anything to undo.
        if (networkId == -1 || !mWifiManager.enableNetwork(networkId, true)) {
            mListener.OnWifiConnectCompleted(false);
            return;
        }
        // Kept for the receiver, which compares it with the unquoted SSID of the current network.
        mSsid = ssid;
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A connected broadcast for some other network is ignored, and waiting goes on
                // until the timeout.
                if (info != null && info.isConnected() && mSsid.equals(WifiUtils.getCurrentWifiSsid(context)))
                    complete(true);
            }
        };
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // If complete has not run and removed mTimeout within 20000 ms of registering, mTimeout
        // reports false.
        mHandler.postDelayed(mTimeout, CONNECT_TIMEOUT);
    }

    final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            complete(false);
        }
    };

    void complete(boolean connected) {
        // finish runs before the callback, so a listener that calls connect again starts from a
        // clean state.
        finish();
        mListener.OnWifiConnectCompleted(connected);
    }

    /**
     * Stops waiting for an earlier connect.
     */
    void finish() {
        mHandler.removeCallbacks(mTimeout);
        // mReceiver is cleared once it is unregistered, so finish can run twice without
        // unregistering twice.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
