/*
 * Application object that holds the state shared by every screen: one socket manager, one light
 * manager per channel type, the protocol, the scene manager and the activity stack. onCreate
 * builds them and publishes the instance last. Static helpers let activities register, finish and
 * exit through that instance. reset puts power, lights and list positions back to their starting
 * values.
 */
package cn.daltetor.nanguang;

import android.app.Activity;
import android.app.Application;

import cn.daltetor.light.comm.ActivityStack;
import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.model.SceneManager;
import cn.daltetor.light.protocol.NanGuangProtocol;
import cn.daltetor.light.protocol.NanguanLightManager;
import cn.daltetor.light.socket.LightProtocol;
import cn.daltetor.light.socket.SingleChannelSocketManager;
import cn.daltetor.light.socket.SocketManager;

public class LightApplication extends Application {
    /**
     * Set only at the end of onCreate; getInstance returns it and the static helpers dereference
     * it, so they need onCreate to have finished.
     */
    private static LightApplication   mInstance = null;
    final static String mHostAddr="192.168.2.3";
    final static String DevCap="";
    public SocketManager	mSingleChannelManager;
    public NanguanLightManager mMonoLightManager;
    public NanguanLightManager mBiBLightManager;
    public NanguanLightManager mBiALightManager;
    public NanguanLightManager mTripleLightManager;
    public ActivityStack mActivityStack;
    public LightProtocol mLightProtocol;//NanGuangProtocol
    /**
     * Logo drawable for the screens; 0 leaves each layout's logo as it is, since BaseActivity
     * applies only positive ids.
     */
    public int mLogoResId;
    public boolean mIsPower;//按电源状态开关
    
    //scence manager
    public SceneManager mSceneManager;
    
    //用于记录各列表初始显示的第1条记录Index
	public int mMonoVisibleRow;
	public int mBiAVisibleRow;
	public int mBiBVisibleRow;
	public int mTripleVisibleRow;
    
	/**
	 * Starts only when not connected, using the "host" config value or the built-in default and
	 * the argument 5000. It returns true only if a start was attempted and succeeded, so an
	 * existing connection gives false.
	 */
	public boolean startSocket(){
      boolean isStartConnect=false;
      if(mSingleChannelManager.isConnected()==false)
	    isStartConnect=mSingleChannelManager.start(Utils.getStringConfig(this, "host", mHostAddr),5000);
      else
	  	isStartConnect=false;
      return isStartConnect;
	}
  
    public void stopSocket(){
      mSingleChannelManager.stop();
    }
    
	@Override
	public void onCreate() {
        super.onCreate();
        
        mLogoResId=0;
        // Four independent managers, one per channel type, so each channel screen keeps its own
        // list of lights.
        mSingleChannelManager = new SingleChannelSocketManager(this);
        mMonoLightManager=new NanguanLightManager(this);
        mBiBLightManager=new NanguanLightManager(this);
        mBiALightManager=new NanguanLightManager(this);
        mTripleLightManager=new NanguanLightManager(this);
        
        // Each manager gets its own channel type.
        mMonoLightManager.initNanguangManager(NanGuangProtocol.MONO_CHANNEL);
        mBiALightManager.initNanguangManager(NanGuangProtocol.BI_A_CHANNEL);
        mBiBLightManager.initNanguangManager(NanGuangProtocol.BI_B_CHANNEL);
        mTripleLightManager.initNanguangManager(NanGuangProtocol.TRIPLE_CHANNEL);
        
        mSceneManager=new SceneManager();
        mLightProtocol=new NanGuangProtocol();
        // The one protocol object is given to the socket manager and also exposed to activities as
        // mLightProtocol.
        mSingleChannelManager.setProtocol(mLightProtocol);
        mSingleChannelManager.setDevCap(DevCap);
        mActivityStack=new ActivityStack();
        
        mIsPower=true;//默认为灯打开
        
        // Assigned last, so getInstance returns the instance only once everything above exists.
        mInstance = this;
	}
	
	/**
	 * Turns the power flag back on, resets all four managers and moves every list's first visible
	 * row back to 0.
	 */
	public void reset(){//数据复位
		mIsPower=true;
		mMonoLightManager.resetAll();
		mBiALightManager.resetAll();
		mBiBLightManager.resetAll();
		mTripleLightManager.resetAll();
		
		mMonoVisibleRow = 0;
		mBiAVisibleRow = 0;
		mBiBVisibleRow = 0;
		mTripleVisibleRow = 0;
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
	}
	
	public static LightApplication getInstance(){
		return mInstance;
	}
	
	public static void add(Activity a){
		mInstance.mActivityStack.add(a);
	}
	
	public static void finish(Activity a){
		mInstance.mActivityStack.finish(a);
	}

	/**
	 * Stops the socket before the activity stack exits all screens.
	 */
	public static void AppExit(){
	  mInstance.mSingleChannelManager.stop();
	  mInstance.mActivityStack.AppExit();
	}

}
