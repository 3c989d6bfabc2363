/*
 * TCP client for one light. openChannel ties the light, a client, the peer address and a receive
 * buffer into a LightChannel and stores it in the light's tag. start runs a receive thread that
 * loops while running: it connects with a 1 s timeout, reads, closes on a read error and passes
 * received data to the listener. Connect success and failure are broadcast as intents carrying the
 * light's MAC and id.
 */
package cn.daltetor.light.socket;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import cn.daltetor.light.model.Light;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class LightSocketClient extends SocketClient {

	/**
	 * The channel is passed along so the listener can use that channel's own packet buffer.
	 */
	public static interface LightSocketClientListener {
		public void onRecv(LightChannel tag, byte[] buffer, int length);
	}

	LightChannel mLightChannel;

	private LightSocketClientListener m_lightListener = null;

	public LightSocketClient(Context context) {
		super(context);
	}

	public void setLightChannel(LightChannel channel) {
		this.mLightChannel = channel;
	}

	public void SetLightSocketClientListener(LightSocketClientListener listener) {
		this.m_lightListener = listener;
	}

	/**
	 * mCmdBuf (128 bytes) collects one incoming packet, and mCmdBufPos is the next write index.
	 * mDelete is set when the channel is closed.
	 */
	public static class LightChannel {
		public Light light=null;
		public LightSocketClient mClient;
		public SocketChannel channel=null;
		public byte[] mCmdBuf=new byte[128];
		public int mCmdBufPos=0;
		public String mIp="";
		public int mPort=0;
		public int mState=SOCKET_STATE_DISCONNECT;
		public boolean mDelete=false;

		LightChannel() {
		}
	}

	public static LightChannel openChannel(Context context,Light light){
		LightChannel channel=new LightChannel();
		channel.light=light;
		channel.mCmdBufPos=0;
        LightSocketClient client=new LightSocketClient(context);
		client.setLightChannel(channel);
		client.SetPeer(light.getIp(), light.getPort());
		light.setTag(channel);
		channel.mClient=client;
		return channel;
	}
	@Override
	public void start() {
		// If already connected, this only re-broadcasts the connect event, and while its receive
		// thread still runs (connecting) no second one is started.
		if (m_bConnected) {
		    Log.d("LightSocketClient","sned connectd event ");
			sendConnectEvent();
		} else if (mRecvThread == null || !mRecvThread.isAlive()) {
			mRecvThread = new Thread() {
				@Override
				public void run() {
					byte[] bufferRecv = new byte[2048];
					while (m_bRunning) {
						// Retries the connect every 10 ms until it succeeds. The argument 2 only
						// appears in the log message.
						if (!m_bConnected && !SocketConnect(2)) {
							SystemClock.sleep(10);
							continue;
						}
						int iRet = SocketRecv(bufferRecv);
						Log.d("LightSocketClient","SocketRecv len="+iRet);
						// A negative result is treated as a broken link: the socket closes and the
						// next pass reconnects. A result of 0 only waits 20 ms.
						if (iRet < 0) {
							SocketClose();
							SystemClock.sleep(10);
							continue;
						}
						if (iRet == 0) {
							SystemClock.sleep(20);
						}
						if (iRet > 0) {
							// The listener gets the raw bytes only when onRecvData returns 0.
							int iPos = onRecvData(bufferRecv, iRet);
							if (iPos == 0) {
								if (m_lightListener != null) {
									m_lightListener.onRecv(mLightChannel,
											bufferRecv, iRet);
								}
							}
						}
					}
					// Reached once m_bRunning goes false, so a stopped client always closes its
					// socket.
					SocketClose();
				}
			};
			mRecvThread.start();
		}
	}

	/**
	 * Broadcasts SOCKET_STATE_CONNECTED with the MAC and id. mLightChannel and its light must be
	 * set.
	 */
	void sendConnectEvent() {
		Intent in = new Intent();
		in.setAction(SOCKET_STATE_CHANGED);
		in.putExtra("state", SOCKET_STATE_CONNECTED);
		in.putExtra("mac", mLightChannel.light.getMacAddr());
		in.putExtra("id", mLightChannel.light.getId());
		mContext.sendBroadcast(in);
	}
	@Override
	protected synchronized boolean SocketConnect(int chann) {
		boolean b = true;
		if (!m_bConnected) {
			if (m_peerHost == null || m_peerHost.isEmpty()) {
				b = false;
			} else {
				m_socket = new Socket();
				try {
					m_socket.connect(new InetSocketAddress(m_peerHost,
							m_peerPort), 1000);
					m_bConnected = true;
					Log.v("LightSocketClient", String.format(
							"light %d connect %s.%d success ",chann,m_peerHost,
							m_peerPort));
					sendConnectEvent();
				} catch (IOException e) {
					// Failure broadcasts SOCKET_STATE_ERROR with the exception message. The socket
					// is then closed so the next attempt creates a new Socket.
					Intent in = new Intent();
					in.setAction(SOCKET_STATE_ERROR);
					in.putExtra("mac", mLightChannel.light.getMacAddr());
					in.putExtra("id", mLightChannel.light.getId());
					in.putExtra("message", e.getMessage());
					in.putExtra("error", -1);// connecting failed.
					mContext.sendBroadcast(in);

					e.printStackTrace();
					SocketClose();
					b = false;
				}
			}
		}
		return b;
	}
}
