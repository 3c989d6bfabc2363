/*
 * Sends light commands over one SocketClient connection and assembles its replies into protocol
 * packets. Commands built by the protocol are queued to a Looper thread that start creates, and
 * that thread does every socket write. Received bytes arrive on the client's receive thread and
 * are gathered in mCmdBuf until a whole packet can be parsed.
 */
package cn.daltetor.light.socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.daltetor.light.comm.Utils;
import cn.daltetor.light.model.Light;

public class SingleChannelSocketManager extends SocketManager implements SocketClient.SocketClientListener {
	SocketClient mSocketClient;
	public SingleChannelSocketManager(Context context) {
		super(context,false);	
		mSocketClient = new SocketClient(context);
	}

	@Override
	public void turnOnAllLight(Light light,boolean isOn){
		super.turnOnAllLight(light, isOn);
	}

	@Override
	public void queryLightState(Light light) {
		byte[] msg = mLightProtocol.queryState(light);
		postMessage(msg, msg.length);
	}
	
	@Override
	public void updateLightState(Light light) {
		byte[] msg = mLightProtocol.updateState(light);
		postMessage(msg, msg.length);
	}
	
	@Override
	public void turnOnLight(Light light,boolean isOn) {
		byte[]msg = mLightProtocol.turnOn(light,isOn);
		postMessage(msg, msg.length);
	}
	
	@Override
	public boolean isConnected()
	{
		return mSocketClient.isConnected();
	}

	@Override
	public boolean start(String IpAddr,int port) {
		if(isConnected())
			return false;

		// A null address falls back to mDevAddr and mDevPort, which a device scan fills in.
		if(IpAddr == null)
			mSocketClient.SetPeer(mDevAddr, mDevPort);
		else
			mSocketClient.SetPeer(IpAddr, port);

		mSocketClient.start();
		mSocketClient.SetSocketClientListener(this);

		mSendThread = new Thread(){
			@Override
			public void run() {
				Log.d(TAG, "Begin CommandThread");
				setName("CommandThread");
				Looper.prepare();  
				mSendHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case COMMAND_SEND_PACKET:
							byte[] data = (byte[])msg.obj;
							// Runs on this thread; SocketSend connects first if needed, so a
							// queued write can wait up to the 1 s connect timeout.
							mSocketClient.SocketSend(data, msg.arg1);
							msg.obj = null;
							break;
						default:
							break;
						}
						super.handleMessage(msg);
					}
				};
				Looper.loop();
				Log.d("send", "End CommandThread");
			}
		};
		mSendThread.start();
		return true;
	}
	@Override
	public void stop(){
		mSocketClient.stop();
		// An interrupt does not end Looper.loop(): the send thread ends only when its Looper quits.
		if (mSendHandler != null)
			mSendHandler.getLooper().quit();
		Utils.stopThread(mSendThread);
	}
	@Override
	public int onRecvData(byte[] data, int len) {
		
		for(int i = 0; i < len; i++){
			byte ch = data[i];
			// Only bytes that checkHeader accepts at the current position are stored; the rest are
			// dropped, so input is skipped until a valid header begins.
			if(this.mLightProtocol.checkHeader(ch, mCmdBufPos)){
				mCmdBuf[mCmdBufPos] = ch;
				mCmdBufPos++;
				// The expected length is read from the bytes gathered so far; once the count
				// reaches it the packet is parsed and assembly restarts, and a packet that grows
				// to 128 bytes without matching is discarded.
				if(mCmdBufPos == this.mLightProtocol.getPacketLen(mCmdBuf)){
					this.mLightProtocol.parse(this, 0, mCmdBuf, mCmdBufPos);
					mCmdBufPos = 0;
				} else if(mCmdBufPos >= mCmdBuf.length){
					mCmdBufPos = 0;
				}
			}
		}
		return 0;
	}

	@Override
	public void onRecv(byte[] data, int len) {
		onRecvData(data, len);
	}

	/**
	 * Holds the packet being assembled; it is touched only from the receive thread through onRecv.
	 */
	byte[] mCmdBuf = new byte[128];	
	int mCmdBufPos = 0;
}
