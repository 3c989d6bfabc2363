/*
 * Base for light controllers, holding the protocol, light list, device address and a send Handler
 * that subclasses fill in. It turns light operations into queued packets and runs a timed device
 * scan. A scan moves mState from STATE_NORMAL to STATE_SCAN and schedules this object on
 * mOperationHandler. When the protocol's scan timeout passes, run ends the scan and broadcasts
 * STOP_WAIT. Light and config changes reach the UI as broadcasts carrying a light's id and MAC.
 */
package cn.daltetor.light.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;

import com.renrolor.util.XlwDevice;

public abstract class SocketManager implements Runnable {
	public final static String TAG = "SocketManager";
	public final static String LIGHT_DATA_CHANGED = "cn.daltetor.light.DATA_CHANGED";
	public final static String DEVICE_CONFIG_CHANGED = "cn.daltetor.light.CONFIG_CHANGED";
	public final static String STOP_WAIT = "cn.daltetor.light.STOP_WAIT";

	public final static int STATE_NORMAL = 0;
	public final static int STATE_SCAN = 1;
	
	protected String mDevAddr;
	protected int mDevPort = 5000;
	protected String mDevCap;
	protected int mLightCount = 0;
	
	LightManager mLightManager;

	Thread mSendThread;
	protected volatile Handler mSendHandler = null;
	public final static int COMMAND_SEND_PACKET = 100;
	boolean mSingleChannel;
	int mState;
	Context mContext;

	/**
	 * Bound to the Looper of the thread that builds this object, which is where run executes when
	 * a scan times out.
	 */
	Handler mOperationHandler = new Handler();
	protected LightProtocol mLightProtocol = null;
	
	public LightProtocol getProtocol() {
		return mLightProtocol;
	}
	
	public String getDevCap(){
		return mDevCap;
	}
	public void setDevCap(String devCap){
		mDevCap = devCap;
	}
	public boolean startXlwScan(){
		if(startScan()){
			XlwDevice.getInstance().SetXlwDeviceListener(new XlwDevice.XlwDeviceListener() {
				
				@Override
				public void onSendError(String mac, int sn, int error) {
					
				}
				
				@Override
				public void onReceive(String mac, byte[] data, int length) {
					
				}
				
				@Override
				public void onDeviceFound(String mac, String ip, String version,
						String capability) {
					Log.d(TAG, String.format("onDeviceFound(count=%d): mac=%s, ip=%s, ver=%s, cap=%s", 
                            XlwDevice.getInstance().DeviceCount(), mac, ip, version, capability));
					// Each device found is added with port 5000 and becomes mDevAddr, so a later
					// start with a null address connects to the last device found; its name is
					// loaded from settings keyed by its MAC.
					Light light = mLightManager.addLight((byte) 255, mac, ip);
                    light.setPort(5000);
                    mDevAddr = ip;
                    light.setName(Utils.getStringConfig(mContext, light.getMacAddr(), ""));
                    sendConfigChanged(light);
				}
				
				@Override
				public void onDeviceChange(String mac, String ip) {
					Log.d(TAG, String.format("onDeviceChange(): mac=%s, ip=%s", mac,ip));
				}
			});
			XlwDevice.getInstance().DeviceSearch(mLightProtocol.mScanTimeout);
			XlwDevice.getInstance().SetUerId("10000000000");
			XlwDevice.getInstance().SetTimeZone(8);
			return true;
		}
		return false;
	}
	public void setProtocol(LightProtocol protocol) {
		mLightProtocol = protocol;
	}
	public void setLightManager(LightManager lightManager) {
		mLightManager = lightManager;
	}
	public LightManager getLightManager() {
		return mLightManager;
	}
	
	public boolean startScan() {
		// One scan at a time: a call during a scan returns false without rescheduling the timer.
		if (mState == STATE_NORMAL) {
			mLightCount = 0;
			mState = STATE_SCAN;
			mOperationHandler.postDelayed(this,mLightProtocol.mScanTimeout);
			return true;
		}
		return false;
	}

	public void stopScan(boolean timeout) {
		if (mState == STATE_SCAN) {
			mState = STATE_NORMAL;
			// A scan stopped early must not be ended by its own timer during the next one.
			mOperationHandler.removeCallbacks(this);
			Intent intent = new Intent();
			intent.setAction(STOP_WAIT);
			intent.putExtra("timeout", timeout);
			intent.putExtra("state", STATE_SCAN);
			// run passes true here, so receivers can tell a timed-out scan from one stopped by a
			// caller passing false.
			mContext.sendBroadcast(intent);
		}

	}

	/**
	 * 发送灯光状态查询命令
	 * 
	 * @param light
	 *            发送查询命令的目标灯
	 */
	public abstract void queryLightState(Light light);

	public abstract void updateLightState(Light light);
	
	public abstract void turnOnLight(Light light, boolean turnOn);
	
	
	
	public SocketManager(Context context,boolean singleChannel) {
		mContext = context;
	}
	public boolean start(String IpAddr,int port){
		return true;
	}

	public abstract boolean isConnected();
	
	/**
	 * Queues turnOnLight for each light in mLightManager whose isModify is set, one packet per
	 * light; the others are left alone.
	 */
	public void turnOnAllLight(Light light, boolean turnOn) {
		for (Light lgt : mLightManager.getLights()) {
			if (lgt.isModify()) {
				turnOnLight(lgt, turnOn);
			}
		}
	}
	public void turnOnAllLight(LightManager lightManager, boolean turnOn) {
		for (Light lgt : lightManager.getLights()) {
			if (lgt.isModify()) {
				turnOnLight(lgt, turnOn);
			}
		}
	}
	
	@Override
	public void run() {
		switch (mState) {
		case STATE_SCAN:
			stopScan(true);
			break;
		}
	}

	public int onRecvData(byte[] data, int len) {
		return 0;
	}
	
	public void stop() {

	}
	protected void postMessage(byte[] data, int len) {
		// arg1 carries the whole array length, which the send thread uses as the byte count; if
		// the send thread has not yet created its handler, the packet is dropped.
		if (mSendHandler != null)
			mSendHandler.obtainMessage(SocketManager.COMMAND_SEND_PACKET,
					data.length, 0, data).sendToTarget();
	}
	public void sendLightChanged(Light light) {
		Intent intent = new Intent();
		intent.setAction(LIGHT_DATA_CHANGED);
		intent.putExtra("id", light.getId());
		intent.putExtra("mac", light.getMacAddr());
		mContext.sendBroadcast(intent);
	}

	public void sendConfigChanged(Light light) {
		Intent intent = new Intent();
		intent.setAction(DEVICE_CONFIG_CHANGED);
		intent.putExtra("id", light.getId());
		intent.putExtra("mac", light.getMacAddr());
		mContext.sendBroadcast(intent);
	}
}
