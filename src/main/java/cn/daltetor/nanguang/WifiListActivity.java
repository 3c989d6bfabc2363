/*
 * Lists nearby Wi-Fi networks from scan results and lets the user pick one to join. A receiver
 * registered in onCreate rebuilds listData on each scan, and WifiListAdapter labels the row
 * matching the connected BSSID with the Wi-Fi state and other rows with a security summary.
 * Clicking an open network connects through WifiConnector, whose result comes back in
 * OnWifiConnectCompleted; a secured network is handed to WifiUtils.openWifiSetting and checked
 * again in onActivityResult. The activity finishes with RESULT_OK once the current SSID equals the
 * chosen name and Wi-Fi is enabled, and mCurrentName and mCurrentClickLine carry the chosen
 * network and its "connecting" row across these callbacks.
 */
package cn.daltetor.nanguang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.StringUtils;
import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.comm.WifiConnector;
import cn.daltetor.light.comm.WifiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiListActivity extends BaseActivity implements AdapterView.OnItemClickListener, WifiConnector.WifiConnectListener{

	/**
	 * Action the activity broadcasts to itself when a connect attempt fails, so WifiReceiver shows
	 * the failure message.
	 */
	static final public  String CONNECT_MESSAGE  =  "WifiListActivity.CONNECT_MESSAGE";
	/**
	 * Request codes checked in onActivityResult: wifi_setup for the settings screen opened for
	 * secured networks, password_id for a result carrying a password in the extra "value".
	 */
	static final  int wifi_setup = 1008;
	static final  int password_id = 1009;
	

	/**
	 * BSSID of the current connection, refreshed on each scan; the adapter compares every row's
	 * BSSID against it.
	 */
	String mCurrentBssid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A value of -1 means no clicked row is connecting.
		mCurrentClickLine = -1;
		setContentView(R.layout.wifi_select);
		init();
		createList();
		// Runs after createList so that listData and listAdapter exist before the receiver handles
		// any broadcast.
		initReceiver();
	}
	
	void initReceiver(){
		mWifiReceiver = new WifiReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(CONNECT_MESSAGE);
		registerReceiver(mWifiReceiver, filter);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mWifiManager.startScan();
		// The activity is passed as both context and listener, so connect results arrive in
		// OnWifiConnectCompleted.
		mWifiConnector = new WifiConnector(this,this);
	}
	
	protected void onDestroy() {
		unregisterReceiver(mWifiReceiver);
		super.onDestroy();
	}
	
	String mCurrentName;
	/**
	 * Wi-Fi state read at each scan; chooses the label shown on the connected row.
	 */
	int mWifiState ;
	class WifiReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("WifiList","action="+action);
			if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				// The list is rebuilt from scratch on every scan, so row positions can change
				// between scans.
				listData.clear();
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				mCurrentBssid = wifiInfo.getBSSID();
				mWifiState = mWifiManager.getWifiState();
				List<ScanResult> scanList = mWifiManager.getScanResults();
				// The clicked row follows its network to its place in the new list.
				boolean clicked = mCurrentClickLine >= 0;
				mCurrentClickLine = -1;
				for (ScanResult result : scanList) {
					WiFiListItem item = new WiFiListItem(result);
					// Example: the user clicked row 2 "Lab" and the new scan lists "Lab" first, so
					// mCurrentClickLine becomes 0; if the name is absent it stays -1, and if
					// several rows share the name the last one wins.
					if (clicked && item.getName().equals(mCurrentName))
						mCurrentClickLine = listData.size();
					listData.add(item);
				}
				listAdapter.notifyDataSetChanged();
			}else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				WifiInfo info = mWifiManager.getConnectionInfo();
				// Turns Wi-Fi back on only when the supplicant has completed on mNetworkID while
				// Wi-Fi reports disabled.
				if(info.getNetworkId() == mNetworkID && info.getSupplicantState() ==  SupplicantState.COMPLETED){
					boolean enabled = mWifiManager.isWifiEnabled();
					if(!enabled){
						mWifiManager.setWifiEnabled(true);
					}
				}
			}else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
				// Falls back to WIFI_STATE_DISABLED when the intent carries no state extra.
				mWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				WifiInfo info = mWifiManager.getConnectionInfo();
				mCurrentBssid= info.getBSSID();
				if(info.getNetworkId() == mNetworkID && mWifiState == WifiManager.WIFI_STATE_ENABLED){
					mCurrentClickLine = -1;
					WifiListActivity.this.setResult(RESULT_OK);
					finish();
				}
			}else if (action.equals(CONNECT_MESSAGE)){
				// Formats connectFail with mCurrentName, the network set in onItemClick before the
				// attempt.
				Utils.showMessage(WifiListActivity.this, getString(R.string.connectFail,mCurrentName) );
			}
			
		}
		
	}
	
	WifiConnector mWifiConnector;
	private WifiManager mWifiManager;
	private WifiReceiver mWifiReceiver;
	//采用包装器模式：寻找数据源像ListAdapter数据源SimpleAdapter传递
	protected ArrayList<WiFiListItem> listData = null;
	protected SimpleAdapter listAdapter = null;
	protected ListView listView = null;
	class WifiListAdapter extends SimpleAdapter{

		public WifiListAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass binds "name" to R.id.name; the desc text is then set here on every
			// call, because recycled rows keep their old text.
			View row = super.getView(position, convertView, parent);
			WiFiListItem item = listData.get(position);
			ImageView image = (ImageView) row.findViewById(R.id.wifi);
			TextView desc = (TextView) row.findViewById(R.id.desc);
			Log.d("wifi","current bssid "+mCurrentBssid+",item["+position+"]="+item.getName()+","+item.result.BSSID);
			// When there is no connection mCurrentBssid can be null; equals then returns false and
			// the row gets the security summary.
			if(item.isEqual(mCurrentBssid)){
				Log.d("wifi","current state="+mWifiState);
				switch(mWifiState){
					case WifiManager.WIFI_STATE_ENABLED:
						desc.setText(R.string.wifiEnabled);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						desc.setText(R.string.wifiEnabling);
						break;
					case WifiManager.WIFI_STATE_DISABLED:
						desc.setText(R.string.wifiDisabled);
						break;
					case WifiManager.WIFI_STATE_DISABLING:
						desc.setText(R.string.wifiDisabling);
	                break;
					case WifiManager.WIFI_STATE_UNKNOWN:
					// An unknown state clears the text rather than leaving a recycled row's label.
					desc.setText("");
					break;
	                default:
					break;
				}
				Log.d("Wifi","desc="+desc.getText());
			}else{
				desc.setText(getSummary(WifiListActivity.this,item.result));
			}
			// The clicked row overrides both labels above and shows the connecting text until
			// mCurrentClickLine is reset to -1.
			if (mCurrentClickLine == position){			
				desc.setText(R.string.wifiEnabling);
			}
			// calculateSignalLevel with 4 levels gives 0 to 3, which selects the image level.
			image.setImageLevel(item.getLevel());
			return row;
		}
		
		public String getSecurityString(Context context, ScanResult result) {
			return getSecurityString(context, true, WifiUtils.getSecurity(result),
					WifiUtils.getPskType(result));
		}

		/**
		 * Returns a string describing the security state of this network.
		 * 
		 * @param concise
		 *            If true then only a short string is returned
		 * @return String describing the security state of the network.
		 */
		public String getSecurityString(Context context, boolean concise,
				int security, int pskType) {
			// Security codes: 3 EAP, 2 PSK (refined by pskType), 1 WEP; any other value means
			// none, which is an empty string in concise form.
			String ret;
			switch (security) {
			case 3: // EAP
				ret = concise ? context.getString(R.string.wifi_security_short_eap)
						: context.getString(R.string.wifi_security_eap);
				break;
			case 2: // PSK
				// pskType 1 is WPA, 2 WPA2, 3 WPA/WPA2; any other value falls back to the generic
				// PSK text.
				switch (pskType) {
				case 1:
					ret = concise ? context.getString(R.string.wifi_security_short_wpa)
							: context.getString(R.string.wifi_security_wpa);
					break;
				case 2:
					ret = concise ? context.getString(R.string.wifi_security_short_wpa2)
							: context.getString(R.string.wifi_security_wpa2);
					break;
				case 3:
					ret = concise ? context
							.getString(R.string.wifi_security_short_wpa_wpa2) : context
							.getString(R.string.wifi_security_wpa_wpa2);
					break;
				default:
					ret = concise ? context.getString(R.string.wifi_security_short_psk_generic)
							: context.getString(R.string.wifi_security_psk_generic);
					break;
				}
				break;
			case 1: // WEP
				ret = concise ? context.getString(R.string.wifi_security_short_wep)
						: context.getString(R.string.wifi_security_wep);
				break;
			default:
				ret = concise ? "" : context.getString(R.string.wifi_security_none);
				break;
			}
			return ret;
		}
		/**
		 * Returns a string describing the broad state of this network for display to an end user.
		 */
		public String getSummary(Context context, ScanResult result) {
			// A level of Integer.MAX_VALUE marks a network that is not in range, and no security
			// text is added.
			if (result.level == Integer.MAX_VALUE) {
				return context.getString(R.string.wifi_not_in_range);
			} 
			StringBuilder summary = new StringBuilder();
			int security = WifiUtils.getSecurity(result);
			if (security != 0) {
				String securityStrFormat;
				// summary is still empty at this point, so the first-item format is the one used.
				if (summary.length() == 0) {
					securityStrFormat = context.getString(R.string.wifi_secured_first_item);
				} else {
					securityStrFormat = context.getString(R.string.wifi_secured_second_item);
				}
				// Example: security 2 with pskType 2 puts the short WPA2 text into
				// wifi_secured_first_item; an open network (security 0) returns an empty summary.
				summary.append(String.format(securityStrFormat, getSecurityString(context, result)));
			}
			return summary.toString();
		}
	}
	
	void createList(){
		//list中ArrayList用做数据源，与ListView没有直接联系
		listData = new ArrayList<WiFiListItem>();
		//ListAdapter只是作为使用到一个包装器。
		listAdapter = new WifiListAdapter(this,listData, R.layout.wifi_item, new String[]{"name"}, new int[]{ R.id.name});
		//listView才是用到listAdapter的地方
		listView = (ListView)findViewById(R.id.wifiList);
		listView.setOnItemClickListener(this);
		listView.setAdapter(listAdapter);
	}
	

	/**
	 * Position of the clicked row shown as connecting, or -1; reset after a failure, after a
	 * return from settings, or when a scan no longer lists the name.
	 */
	int mCurrentClickLine ;
	/**
	 * Finishes the activity if the given network is already the connected one with wifi enabled.
	 */
	public boolean checkAndFinish(String item,TextView desc){
		boolean isEqual = false;
		// Item names have their quotes removed in WiFiListItem, so the SSID from WifiUtils must
		// match in the same form.
		String apName = WifiUtils.getCurrentWifiSsid(this);
		int wifiState = mWifiManager.getWifiState();
		Log.d("WifiList", " apName "+apName+",item ="+item+",enabled="+mWifiManager.isWifiEnabled()+",state="+wifiState);
		// Both the name and WIFI_STATE_ENABLED must match; a true return tells callers the
		// activity is finishing.
		if(apName.equals(item) && wifiState == WifiManager.WIFI_STATE_ENABLED){
			setResult(RESULT_OK,null);
			finish();
			isEqual = true;
		}else{
			// Callbacks pass null because they have no row view to update.
			if (desc != null ){
				desc.setText(R.string.wifiEnabling);
			}
		}
		return isEqual;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WiFiListItem item = listData.get(position);
		TextView descText =  (TextView)view.findViewById(R.id.desc);
		// Set before the check so the row shows the connecting label on the next redraw.
		mCurrentClickLine = position;
		if(!checkAndFinish(item.getName(),descText)){
			Log.d("wifiList","item name="+item.getName()+",mode="+item.getSecurityMode()
					+",SecurityMode.OPEN="+WifiUtils.SecurityMode.OPEN);
			// Compares against the literal "Open" from getScanResultSecurity; every other mode
			// goes to the settings screen.
			if(item.getSecurityMode().equals("Open")){
				mCurrentName = item.getName();
				// Open networks take a null password; the outcome arrives in
				// OnWifiConnectCompleted.
				mWifiConnector.connect(item.getName(), null, WifiUtils.SecurityMode.OPEN );
				listAdapter.notifyDataSetChanged();
			}else{
				mCurrentName = item.getName();
				WifiUtils.openWifiSetting(this,wifi_setup);
			}
		}
	}

	/**
	 * One scan result as a row: the map entries "name" and "desc" feed SimpleAdapter, and the
	 * fields hold the parsed values.
	 */
	class WiFiListItem extends HashMap<String, Object>{
		String mName;
		String mSecurityMode;
		int level;
		/**
		 * Not set by the constructor, so getState returns 0.
		 */
		int mState;
		public ScanResult result;
		
		@Override
		public String toString() {
			return getName();
		}

		public String getSecurityMode(){
			return mSecurityMode;
		}
		
		public String getName(){
			return mName;
		}
		
		public int getLevel(){
			return level;
		}
		
		public int getState(){
			return mState;
		}
		
		public boolean isEqual(String bssid){
			return result.BSSID.equals(bssid);
		}
		public WiFiListItem(ScanResult result){
			this.result = result;
			mName = StringUtils.removeQuotes(result.SSID);
			// Falls back to a fixed label when removeQuotes gives null for the SSID.
			if (mName == null){
				mName = "<unknow network>";
			}
			mSecurityMode = WifiUtils.getScanResultSecurity(result);
			put("desc", result.capabilities);
			put("name",mName );
			Log.d("WifiList","name="+mName+",desc="+result.capabilities+",security="+mSecurityMode);
			level = WifiManager.calculateSignalLevel(result.level,4);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A password result reconnects to mCurrentName as WPA; a cancelled result does nothing.
		if(requestCode == password_id){
			if(resultCode == RESULT_OK){
				mPassword = data.getStringExtra("value");
				mWifiConnector.connect(mCurrentName, mPassword, WifiUtils.SecurityMode.WPA);
			}
		}else if (requestCode == wifi_setup ){
			// After settings, finish if the device is now on mCurrentName; otherwise clear the
			// connecting row.
			if(checkAndFinish(mCurrentName,null))
				return;
			// Not connected: the row no longer says it is connecting.
			mCurrentClickLine = -1;
			listAdapter.notifyDataSetChanged();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	String mPassword;
	int mNetworkID;
	@Override
	public void OnWifiConnectCompleted(boolean isConnected) {
		Log.d("WifiList", " OnWifiConnectCompleted "+isConnected);
		if(isConnected){
			// If connected but on another SSID, nothing more happens and the row keeps its
			// connecting label.
			if(checkAndFinish(mCurrentName,null))
				return;
		}else{
			// A failure is sent as a CONNECT_MESSAGE broadcast, so the receiver shows the message
			// naming mCurrentName; the row no longer says it is connecting.
			mCurrentClickLine = -1;
			listAdapter.notifyDataSetChanged();
			Intent intent=new Intent();
			intent.setAction(CONNECT_MESSAGE);
			sendBroadcast(intent);
		}
	}



	
}
