/*
 * Keeps one blocking TCP connection to a configurable peer and reports its state through Android
 * broadcasts. start launches a receive thread that connects, reads into a 2048-byte buffer and
 * hands each chunk to onRecvData and then the listener. It retries after a 1 s pause whenever
 * connecting or reading fails. SocketSend writes from the caller's thread and connects on demand;
 * a failed write closes the socket so the receive loop reconnects. m_socket and m_bConnected are
 * shared by both threads, and SocketConnect is synchronized so only one thread opens a socket at a
 * time.
 */
package cn.daltetor.light.socket;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import cn.daltetor.light.comm.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {

	public static final String SOCKET_STATE_CHANGED = "cn.daltetor.socket.STATE_CHANGE";
	public static final String SOCKET_STATE_ERROR = "cn.daltetor.socket.ERROR_STATE";
	
	public static final int SOCKET_STATE_CONNECTED = 1;	
	public static final int SOCKET_STATE_DISCONNECT = 2;
	public static final int SOCKET_STATE_CONNECTING = 3;

	public final static int COMMAND_SEND_PACKET=100;

	public int GetPeerPort(){
		return m_peerPort;
	}
	
	public String GetPeerHost(){
		return m_peerHost;
	}
	
	public void SetPeer(String host,int port){
		m_peerHost = host;
		if(m_peerHost == null || m_peerHost.isEmpty()){
			m_peerHost = "192.168.2.3";
		}
		
		m_peerPort = port;
		SocketClose(); //更改服务器后，断开原来的连接
	}

	public void SetRunning(Boolean value){
		m_bRunning = value;
	}
	
	private SocketClientListener m_listener = null;
	public void SetSocketClientListener(SocketClientListener value){
		m_listener = value;
	}

	public boolean isConnected()
	{
		return m_bConnected;
	}
	
	public SocketClient(Context context){
		mContext = context;
	}
	
	private static final String TAG = SocketClient.class.getSimpleName();
	
	Thread mRecvThread = null;
	
	protected Socket m_socket = null;
	protected boolean m_bConnected = false;
	protected Context mContext;	
	protected String m_peerHost = "192.168.2.3";
	protected int m_peerPort = 5000;
	protected Boolean  m_bRunning = true;

	protected byte[] m_buffer = new byte[4096];
	protected int m_bufferCount = 0;
		
	//连接服务器，连接超时时间为1000毫秒
	protected synchronized boolean SocketConnect(int id){
		//如果已经连接，则直接返回成功
		if(m_bConnected)
			return true;
		if(m_peerHost ==null || m_peerHost.isEmpty())
			return false;
			
		boolean bRet = false;
		m_socket = new Socket();
		try {
			//连接服务器
			m_socket.connect(new InetSocketAddress(m_peerHost, m_peerPort),1000);
			m_bConnected = true;
			bRet = true;
			// id only tags this log line: 1 when a send connects, 2 when the receive loop does.
			Log.v(TAG, String.format("%d connect %s.%d success",id, m_peerHost,m_peerPort));
			
			//发送Socket连接状态改变的广播
			Intent intent = new Intent();
			intent.setAction(SOCKET_STATE_CHANGED);			
			intent.putExtra("state", SOCKET_STATE_CONNECTED);
			mContext.sendBroadcast(intent);
		} catch (IOException e) {
			//发送错误消息的广播
			Intent intent = new Intent();
			intent.setAction(SOCKET_STATE_ERROR);
			intent.putExtra("message", e.getMessage());
			// error is -1 for an I/O failure such as a refused or timed-out connect, and -2 for
			// any other exception.
			intent.putExtra("error", -1);
			mContext.sendBroadcast(intent);

			// m_bConnected is still false here, so this close only releases the new socket and
			// broadcasts no disconnect.
			SocketClose();
		} catch (Exception ae) {
			//发送错误消息的广播
			Intent intent = new Intent();
			intent.setAction(SOCKET_STATE_ERROR);
			intent.putExtra("message", ae.getMessage());
			intent.putExtra("error", -2);
			mContext.sendBroadcast(intent);

			ae.printStackTrace();
			SocketClose();
			return false;
		}
		return bRet;
	}
	
	protected void SocketClose(){
		try {
			if(m_socket != null)
				m_socket.close();

			// The disconnect broadcast goes out only on a change from connected to closed, so
			// repeated closes send it once; closing the socket also makes a read blocked in the
			// receive thread fail.
			if(m_bConnected == true){
				m_bConnected = false;
				//发送Socket连接状态改变的广播
				Intent intent = new Intent();
				intent.setAction(SOCKET_STATE_CHANGED);			
				intent.putExtra("state", SOCKET_STATE_DISCONNECT);
				mContext.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean SocketSend(byte[] cmd,int buflen){
		boolean bRet = false;
		try {
			//如果没有连接，则尝试连接
			if(m_bConnected == false)
				SocketConnect(1);
			//如果连接正常，发送命令
			if(m_bConnected == true){
				Utils.showPacket("send", cmd, buflen);
				OutputStream os = m_socket.getOutputStream();
				os.write(cmd, 0, buflen);
				bRet = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			SocketClose();
		}
		return bRet;
	}
	public boolean SocketSend(String cmd){
		// Encoded with the platform default charset.
		byte[] content = cmd.getBytes();
		int iLength = content.length;
		return SocketSend(content,iLength);
	}
	
	protected int SocketRecv(byte[] cmd){
		int iRet = 0;
		try {		
			// Without a connection nothing is read and 0 is returned, which the receive loop
			// treats as no data.
			if(m_bConnected){
				InputStream in = m_socket.getInputStream();
				// Returns -1 at end of stream or on an I/O error, so the loop closes and reconnects.
				iRet = in.read(cmd);
				if(iRet > 0)
					Utils.showPacket("recv", cmd, iRet);
			}
		} catch (IOException e) {
			iRet = -1;
		}
		return iRet;
	}
	
	public interface SocketClientListener{
		public void onRecv(byte[] data,int len);
	}
	
	public int onRecvData(byte[] data,int len){
		return 0;
	}
	
	public void start()
	{
		if(m_bConnected)
			return;
		// A stopped receive thread ends within its 1 s sleep or connect timeout; until then it
		// would go on beside the new one or close the new socket on its way out.
		if(!m_bRunning && mRecvThread != null){
			try {
				mRecvThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		m_bRunning = true;
		mRecvThread = new Thread() {
			@Override
			public void run() {
				int iRet = 0;
				byte bufferRecv[] = new byte[2048];
				while(m_bRunning){
					
					//如果尚未连接
					if(!m_bConnected){
						//尝试连接
						if(!SocketConnect(2)){
							//休眠一秒
							SystemClock.sleep(1000);
							continue;
						}
					}				
					iRet = SocketRecv(bufferRecv);
					Log.d("SocketClient","SocketRecv len=" + iRet);
					//如果socket发生错误
					if(iRet < 0){
						//关闭Socket
						SocketClose();
						//休眠一秒
						SystemClock.sleep(1000);
					}else if(iRet > 0){
						// onRecvData returns 0 in this class, so the listener gets every chunk;
						// bufferRecv is reused by the next read, so the listener must use or copy
						// the bytes before returning.
						if(onRecvData(bufferRecv, iRet) == 0){
							if(m_listener != null)
								m_listener.onRecv(bufferRecv,iRet);
						}
					}
				}
				// Leaving the loop closes whatever connection is still open.
				SocketClose();
			}
		};
		mRecvThread.start();

	}
	
	public void stop(){
		// Clearing m_bConnected before SocketClose means stop sends no disconnect broadcast; the
		// close still unblocks the receive thread's read so the loop can see m_bRunning is false.
		m_bConnected = false;
		SetRunning(false);
		SocketClose();
	}

}
