/*
 * Common base for the channel screens: it takes the shared socket manager and protocol from the
 * application singleton, registers itself with the application's activity stack, and handles the
 * header and toolbar clicks. Switching channels, going back and leaving all go through
 * finishActivity, which removes the screen through the application before another screen is
 * started. Wi-Fi setup runs as a request for a result, and the reply triggers a Wi-Fi refresh.
 */
package cn.daltetor.nanguang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.daltetor.led.cn.nanguang.R;
import cn.daltetor.light.comm.BaseLightActivity;
import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.comm.WifiUtils;
import cn.daltetor.light.socket.LightProtocol;
import cn.daltetor.light.socket.SocketManager;

public class BaseActivity extends BaseLightActivity {
	/**
	 * Request code passed to the Wi-Fi settings screen in onSetup; onActivityResult matches it to
	 * know that the settings flow has returned.
	 */
	static final int wifi_dialog_id = 1102;
	protected SocketManager	mSocketManager;
	protected LightProtocol mLightProtocol;
	ImageView	mLeftButton;
	ImageView	mRightButton;
	
	/**
	 * Looks up leftButton, rightButton and logo by id, so it needs a layout containing them to be
	 * set first. The logo is replaced only when the application holds a positive resource id; 0,
	 * the startup value, keeps the layout's own image.
	 */
	protected void init(){
		mLeftButton=(ImageView)findViewById(R.id.leftButton);
		mRightButton=(ImageView)findViewById(R.id.rightButton);
		if(LightApplication.getInstance().mLogoResId>0)
			((ImageView)findViewById(R.id.logo)).setImageResource(LightApplication.getInstance().mLogoResId);
		initWifiIcon(R.id.leftButton);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// These fields are taken from the application singleton before super.onCreate, so they are
		// already set while the superclass's onCreate runs.
		mSocketManager = LightApplication.getInstance().mSingleChannelManager;
		mLightProtocol = LightApplication.getInstance().mLightProtocol;
		LightApplication.add(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	/**
	 * Shows zero signal whenever the socket is down, whatever level is passed; for example, level
	 * 3 while disconnected still shows 0.
	 */
	public void setWifiIcon(int level){
		if(mSocketManager.isConnected() == false) 
			super.setWifiIcon(0);
		else
	        super.setWifiIcon(level);
	}

	public void onLogoClick(View view){		
	}
	
	public void onLeftClick(View v) {
		finish();
	}
	
	public void onRightClick(View v) {
	}
	
	public void onSetup(View view){
        WifiUtils.openWifiSetting(this, wifi_dialog_id);
	}

    /**
     * Each channel handler does nothing when this screen is already that channel; otherwise the
     * current screen is finished through the activity stack before the target is started.
     */
    public void onMonoCh(View view){	
		if(!(this instanceof  MonoChannelActivity)){
			finishActivity();
			Utils.startActivity(this, MonoChannelActivity.class, null);
		}
	}

	public void onTripleCh(View view){		
		if(!(this instanceof  TripleChannelActivity)){
			finishActivity();
			Utils.startActivity(this, TripleChannelActivity.class, null);
		}		
	}

	public void onBiBCh(View view){		
		if(!(this instanceof  BiBChannelActivity)){
			finishActivity();
			Utils.startActivity(this, BiBChannelActivity.class, null);
		}
	}

	public void onBiACh(View view){		
		if(!(this instanceof  BiAChannelActivity)){
			finishActivity();
			Utils.startActivity(this, BiAChannelActivity.class, null);
		}
	}

	public void onPowerOff(View view){		
	}

	public void onSave(View view){		
	}  
	
	@Override
	public void onBackPressed(){
		finishActivity();
		Utils.startActivity(this, MenuActivity.class, "back");				
	}
	
	public void finishActivity(){
		LightApplication.finish(this);
	}

	//WIFI 向导完成后触发该事件
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only the Wi-Fi settings result triggers a refresh; other request codes go to the
		// superclass.
		if(requestCode==wifi_dialog_id)
	    {
			refreshWifi(this);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
