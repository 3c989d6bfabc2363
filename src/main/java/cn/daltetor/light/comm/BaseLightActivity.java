/*
 * Base activity that shows Wi-Fi signal strength as the image level of an ImageView, with empty
 * hooks for light, socket and Wi-Fi events that subclasses override. Calling initWifiIcon after
 * setContentView registers a receiver for RSSI, network-state and Wi-Fi-state broadcasts. Each
 * broadcast goes through handleWifiMessage, which refreshes or zeroes the icon level. onDestroy
 * unregisters the receiver only when initWifiIcon ran with a positive view id.
 */
package cn.daltetor.light.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.ImageView;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;
import cn.daltetor.light.socket.SocketManager;

public class BaseLightActivity extends Activity {
    protected LightManager      mLightManager;
    protected SocketManager     mSocketManager;
	ImageView                   mWifiIcon;
	int                         mWifiIconId;
	WifiReceiver                mWifiReceiver = null;
	private WifiManager         mWifiManager;
	
	public void onWifiStateChanged(int wifistate) {
	}
	
	public void onRefreshWifi() {
	    
	}
	
	/**
	 * res is a view id that must already be in the layout, or setWifiIcon hits a null icon. It
	 * must also be positive, or onDestroy will not unregister the receiver.
	 */
	public void initWifiIcon(int res) {
		mWifiIcon = (ImageView) findViewById(res);
	    mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
	    mWifiIconId = res;
        mWifiReceiver = new WifiReceiver(); 
        IntentFilter filter = new IntentFilter(); 
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION); 
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mWifiReceiver, filter);

	    refreshWifi(this);
	}
	
	public void onLightConfigChanged(Light data) { 
	}
	
	public void onLightDataChanged(Light data) { 
	}

	public void onSocketStateChanged(int state) {
	}
	
	public void onSocketError(int errorCode,String error) {
	}
	
	public void setWifiIcon(int level) {
	    mWifiIcon.setImageLevel(level);	
	}
	
	public void refreshWifi(Context context) {
        final int level = WifiUtils.getStrength(context);
        System.out.println("RSSI changed " + level);
        setWifiIcon(level);
	}
	
	public void handleWifiMessage(Context context, Intent intent) {
	    if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
            refreshWifi(context);
        } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A disconnected network shows level 0; other network states leave the icon unchanged
            // until the next RSSI broadcast.
            if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED))
                setWifiIcon(0);
        } else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing state extra counts as disabled, which also zeroes the icon after
            // subclasses are notified.
            final int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            onWifiStateChanged(wifistate);
            if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                setWifiIcon(0);
            }
        }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate so that onDestroy skips unregistering unless initWifiIcon
        // runs later.
        mWifiIconId = 0;
        mWifiReceiver = null;
        super.onCreate(savedInstanceState);
    }
    
    class WifiReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            handleWifiMessage(context,intent);
        }
        
    } 
        
    @Override
    protected void onDestroy() {
        if (mWifiIconId > 0 && mWifiReceiver != null)
            unregisterReceiver(mWifiReceiver);
        super.onDestroy();
    }
    
}
