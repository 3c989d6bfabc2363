/*
 * Keeps a list of devices found by local discovery and sends payloads to a device either directly
 * over a TCP socket on the local network or through a UDP server, reporting results through one
 * listener. A 100 ms timer posts to a Handler so that MyOnTimer raises found and changed events,
 * drops the IP of devices silent for more than 5 s, and times out pending sends. Two threads run
 * beside it: SeanySrvCmd resends queued server commands every 500 ms and reads server replies,
 * while TcpClient keeps a socket to the chosen device, writes the one pending local request and
 * forwards what it reads. The device list, the command queue and TcpClient's request fields are
 * shared by these threads, and only the command queue is guarded by the instance lock. LibraryInit
 * runs from the constructor, and LibraryRelease stops the timer and both threads.
 */
package com.renrolor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class XlwDevice {

	/**
	 * Error codes are negative, so callers can tell them apart from the 0, the 1 and the positive
	 * sequence numbers that successful calls return.
	 */
	public static final int ERR_BUSY = -1;
	public static final int ERR_USERID_INVALID = -2;
	public static final int ERR_MAC_INVALID = -3;
	public static final int ERR_DEVICE_NOT_EXIST = -4;
	public static final int ERR_TIMER_OUT = -10;
	public static final int ERR_DEVICE_OFFLINE = -11;
	
	/**
	 * Callbacks come from several threads. Device events and timeout errors arrive on the
	 * Handler's thread, while onReceive and the offline error arrive on SeanySrvCmd's or
	 * TcpClient's thread.
	 */
	public interface XlwDeviceListener
	{
		void onDeviceFound(String mac, String ip, String ver, String cap);
		void onDeviceChange(String mac, String ip);
		void onReceive(String mac, byte[] data, int length);
		void onSendError(String mac, int sn, int error);
	}
	public void SetXlwDeviceListener(XlwDeviceListener value)
	{
		m_listener = value;
	}
	/**
	 * Built lazily by getInstance. The constructor is public, so every extra instance starts its
	 * own timer and threads.
	 */
	private static XlwDevice m_inst = null;
	private Timer m_timer = null;
	private XlwDeviceListener m_listener = null;
	private SeanySrvCmd m_cmdClient = null;
	private TcpClient m_tcpClient = null;	
	private Context m_context = null;
	private String m_userid = "";
	/**
	 * Resolved again on every UDP send, so a value set through SetServer applies from the next
	 * resend onward.
	 */
	private String m_server = "appsrv.device-cloud.example";
	private int m_timezone = 8;
	/**
	 * Sequence number of the last server command. It wraps from 255 back to 1, so it fits in
	 * req[1] and is never 0.
	 */
	private int m_sn = 0;
	private long m_iTickSmartConfig = 0;
	/**
	 * Milliseconds after which both a queued server command and a pending local request are
	 * reported as ERR_TIMER_OUT.
	 */
	private int m_sendTimerout = 10000;
	private long m_iDeviceSearchTimeout = 0;
	private long m_iDeviceSearchKeeprun = 0;
	
	/**
	 * Result of one parsing step: the key, its value, and the rest of the input after the
	 * separator, so steps can be chained on left.
	 */
	private class StrRet
	{
		String key = "";		
		String value = "";
		String left = ""; 	
	}
	
	/**
	 * dirty=1 means a listener event is owed. hasReport picks onDeviceFound for the first report
	 * and onDeviceChange afterwards. snRecv starts at -1, which can never equal a received
	 * sequence number (0..255).
	 */
	public class SeanyDeviceData
	{
		public String mac = "";		
		public String ip = "";
		public String ver = "";
		public String cap = "";
		public long tickAck = 0;
		public int hasReport;
		public int dirty;
		public int snRecv = -1;
	}
	public ArrayList<SeanyDeviceData> m_devices;	
	/**
	 * req holds a 24-byte header plus up to 1024 payload bytes. tickReq starts the timeout.
	 * tickSnd is 0 at first, so SeanySrvCmd sends the command on its very next pass.
	 */
	private class SeanyCmdData
	{
		byte[] req = new byte[24 + 1024];
		String mac = "";
		int sn = 0;
		int req_len = 0;
		long tickReq;
		long tickSnd;
	}
	private ArrayList<SeanyCmdData> m_cmds;
	
	public XlwDevice(){
		LibraryInit();
	}
	
	public static XlwDevice getInstance(){
		if( m_inst == null)
		{
			m_inst = new  XlwDevice();
			Log.v("xlw", "Library Load");
		}
		return m_inst;
	}
	
	/**
	 * The timer thread does no work itself. It only posts message 123, so MyOnTimer always runs on
	 * the Handler's thread.
	 */
	public void LibraryInit()
	{
		Log.v("xlw", "LibraryInit");
		m_devices = new ArrayList<SeanyDeviceData>();
		m_cmds = new ArrayList<SeanyCmdData>();
		m_timer = new Timer();
		m_timer.schedule(new TimerTask(){
            @Override
            public void run()
            {
            	m_handler.sendEmptyMessage(123);
            }
        }, 0, 100);
		
		DeviceDiscover.getInstance().SetDeviceDiscoverListener(new DeviceDiscover.DeviceDiscoverListener(){
			@Override
			public void onRecv(String address, byte[] data, int length) {				
				// Discovery replies are turned into text with the platform default charset before
				// parsing.
				onDiscoverResponse(address, new String(data, 0, length));
			}			
		});
		m_cmdClient = new SeanySrvCmd();
		m_cmdClient.SetSeanyUdpListener(new SeanyUdpListener(){
			@Override
			public void onRecv(String address, byte[] data, int len) {				
				onCmdResponse(address, data, len);
			}				
		});
		m_cmdClient.start();
		m_tcpClient = new TcpClient();
		m_tcpClient.SetSeanyUdpListener(new SeanyUdpListener(){
			@Override
			public void onRecv(String address, byte[] data, int len) {				
				onTcpResponse(address, data, len);
			}				
		});
		m_tcpClient.start();
	}
	/**
	 * Synchronized so that clearing m_cmds cannot interleave with DoSendServer or the timeout
	 * loop. SetPeer with port 0 closes the socket, and SocketConnect refuses port 0, so TcpClient
	 * stays disconnected.
	 */
	public synchronized void LibraryRelease()
	{
		Log.v("xlw", "LibraryRelease");
		m_iDeviceSearchTimeout = 0;
		m_iTickSmartConfig = 0;
		m_devices.clear();
		m_cmds.clear();
		m_tcpClient.SetPeer("", "", 0);
		ConfigWireless.getInstance().cancel();
		DeviceDiscover.getInstance().cancel();
		// The timer and both threads end, closing their sockets; LibraryInit starts them again.
		m_timer.cancel();
		m_cmdClient.SetRunning(false);
		m_tcpClient.SetRunning(false);
	}
	public String GetLibraryVersion()
	{
		return "v1.2";
	}
	
	public void SetTimeZone(int value){
		m_timezone = value;
	}
	public void SetServer(String value){
		m_server = value;
	}
	public void SetSendTimerout(int value){
		m_sendTimerout = value;
	}
	public void SetUerId(String value){
		m_userid = value;
	}
	
	
	/**
	 * A timeOut of -1 is passed through as -1; any other value becomes an absolute deadline. While
	 * DeviceDiscover's m_timeOut is positive, MyOnTimer skips the 5 s ageing of devices.
	 */
	public void DeviceSearch(int timeOut)
	{
		Log.v("xlw", "device Search");
		m_devices.clear();
		
		if (timeOut == -1)
			DeviceDiscover.getInstance().m_timeOut = -1;
		else
			DeviceDiscover.getInstance().m_timeOut = System.currentTimeMillis() + timeOut;
			
		DeviceDiscover.getInstance().cancel();
		DeviceDiscover.getInstance().run();
	}
	public void DeviceClear()
	{
		m_devices.clear();
	}
	public int DeviceCount()
	{
		return m_devices.size();
	}
	/**
	 * Index must be in 0..DeviceCount()-1, otherwise ArrayList.get throws
	 * IndexOutOfBoundsException.
	 */
	public String DeviceMacGet(int index)	{
		return m_devices.get(index).mac;
	}
	public String DeviceIpGet(int index)	{
		return m_devices.get(index).ip;
	}
	/**
	 * Returns "" for an unknown MAC and for a device whose IP MyOnTimer has cleared. DoSendLocal
	 * treats "" as absent, which is the condition DoSend uses to fall back to the server.
	 */
	public String DeviceIpGet(String mac)	{	
		for(int i=0; i<m_devices.size(); i++)
		{
			if(m_devices.get(i).mac.equals(mac))
				return m_devices.get(i).ip;
		}
		return "" ;
	}

	/**
	 * Parameters reach ConfigWireless through its static fields, and timeOut is turned into an
	 * absolute deadline. The previous run is cancelled before the new one starts.
	 */
	public void SmartConfigStart(String ssid, String key, int timeOut){	
		Log.v("xlw", String.format("SmartConfigStart(), ssid=%s", ssid)); 
		ConfigWireless.ssid    = ssid;
		ConfigWireless.key     = key;
		ConfigWireless.progress = 0;
		ConfigWireless.timeOut  = System.currentTimeMillis() + timeOut;
		ConfigWireless.getInstance().cancel();
		ConfigWireless.getInstance().run();
	}
	
	public void SmartConfigStop(){
		ConfigWireless.getInstance().cancel();
	}
	public int SmartConfigProgressGet(){
		return ConfigWireless.progress;
	}
	
	/**
	 * Clearing the list means every device that answers discovery again is created anew with
	 * hasReport 0 and dirty 1, so it is reported again through onDeviceFound.
	 */
	public void  DeviceRefresh(){
		if( m_listener == null )
		{
			Log.v("xlw", String.format("DeviceRefresh(), listener=null")); 
		}else{
			Log.v("xlw", String.format("DeviceRefresh(), listener=%d", m_listener.hashCode())); 
		}
		m_devices.clear();
		m_iDeviceSearchTimeout = System.currentTimeMillis() + 10000;
	}
		
	/**
	 * Uses DeviceIp, which only accepts devices heard within the last 3 s. It refuses while a
	 * local request is pending, because changing the peer would close the socket before the
	 * request is written.
	 */
	public int DeviceUse(String mac){
		Log.v("xlw", String.format("DeviceUse(), mac=%s", mac));

		String ip = DeviceIp(mac);
		if( ip.equals(""))
		{
			return ERR_DEVICE_NOT_EXIST;
		}
		if( m_tcpClient.m_requestLength != 0 ){
			return  ERR_BUSY;
		}
		Log.v("xlw", String.format("DeviceUse(), ip=%s", ip));
		m_tcpClient.SetPeer(mac, ip, 5000);
		return 1;
	}
	
	public String DeviceLocalConnectedGet(){
		String mac = "";
		// m_mac holds the last peer set, so it is reported only while that socket is open.
		if(m_tcpClient.SocketIsConnected())
			mac = m_tcpClient.m_mac;
		Log.v("xlw", String.format("DeviceLocalConnectedGet(), mac=%s", mac));
		return mac;
	}

	/**
	 * Returns 0 when the request was handed to TcpClient. The busy check comes first, so a pending
	 * request yields ERR_BUSY even for a bad MAC. length must fit the 1024-byte request buffer,
	 * otherwise arraycopy throws.
	 */
	public int DoSendLocal(String mac, byte[] data, int length){
		
		int iRet = 0;
		Log.v("xlw", String.format("DoSendLocal(), mac=%s", mac));
		if( m_tcpClient.m_requestLength != 0 ){			
			iRet = ERR_BUSY;
		}
		else if( mac == null || mac.length()!=12)
		{			
			iRet = ERR_MAC_INVALID;
		}else{
			String ip = DeviceIpGet(mac);
			if( ip.equals("") ){
				iRet = ERR_DEVICE_NOT_EXIST;
			}
			else{
				m_tcpClient.SetPeer(mac, ip, 5000);
				// m_requestLength is set last. TcpClient sends as soon as it is nonzero, so the
				// buffer must already be filled at that point. m_requestTick starts the timeout
				// that MyOnTimer checks.
				m_tcpClient.m_requestTick = System.currentTimeMillis();
	            System.arraycopy(data, 0, m_tcpClient.m_requestBuffer, 0, length);
	            m_tcpClient.m_requestLength = length;
			}
		}
		return iRet;
	}
	
	/**
	 * Only one queued command per MAC is allowed: a second one gets ERR_BUSY until a reply or the
	 * timeout removes the first. DeviceAdd registers the MAC so that replies and pushes from it
	 * find an entry. The return value is the sequence number, 1..255.
	 */
	public synchronized int DoSendServer(String mac, byte[] data, int length){
		Log.v("xlw", String.format("DoSendServer(), mac=%s", mac)); 
		for(int i=0; i<m_cmds.size(); i++){			
			if(m_cmds.get(i).mac.equals(mac))
				return ERR_BUSY;
		}	
		if( m_userid == null || m_userid.length() ==0 )
		{
			return ERR_USERID_INVALID;
		}
		if( mac == null || mac.length()!=12)
		{
			return ERR_MAC_INVALID;
		}
		DeviceAdd(mac);
		// For example, the numbers run 254, 255, then 256 resets to 1, then 2.
		m_sn ++;
		if(m_sn == 256)
			m_sn = 1;
		
		SeanyCmdData cmd = new SeanyCmdData();
		cmd.mac = mac;
		cmd.sn = m_sn;
		cmd.tickReq = System.currentTimeMillis();
		cmd.tickSnd = 0;
		
		// Header layout: byte 0 is 20, byte 1 is the sequence number, bytes 2–7 are the 12 hex
		// digits of the MAC as six bytes, bytes 8–23 hold the user id, and the payload starts at
		// 24.
		cmd.req[0] = 20;
		cmd.req[1] = (byte) m_sn;
		HexString2Bytes(mac, cmd.req, 2);
		String2Bytes(m_userid, cmd.req, 8); 
		System.arraycopy(data, 0, cmd.req, 24, length);
		cmd.req_len = 24+ length;
		m_cmds.add(cmd);
		
		return m_sn;
	}

	
	/**
	 * Only ERR_DEVICE_NOT_EXIST falls back to the server; ERR_BUSY and ERR_MAC_INVALID are
	 * returned unchanged. A result of 0 means sent locally; a positive result is a server sequence
	 * number.
	 */
	public int DoSend(String mac, byte[] data, int length){
		Log.v("xlw", String.format("DoSend(), mac=%s", mac)); 
		int iRet = DoSendLocal(mac, data, length);
		if( iRet == ERR_DEVICE_NOT_EXIST ){
			iRet = DoSendServer(mac, data, length);
		}
		return iRet;
	}

	/**
	 * Field initializers run before the constructor body, so this exists before LibraryInit
	 * schedules the timer. The no-argument Handler binds to the Looper of the thread that builds
	 * the instance, so that thread needs one.
	 */
	private Handler m_handler = new Handler() {
		 @Override
		 public void handleMessage(Message msg) {
		  super.handleMessage(msg);
		  // 0x7B is the 123 posted by the timer task.
		  if (msg.what == 0x7B)
		  {
			  MyOnTimer();
		  }
		 }
	};
	/**
	 * The whole body sits inside the listener check, so without a listener no events are raised
	 * and no timeouts fire.
	 */
	private void MyOnTimer(){
		long iTickNow = System.currentTimeMillis();
		int i;
		if(iTickNow >= m_iDeviceSearchTimeout)
			m_iDeviceSearchTimeout = 0;
	
		if( m_listener != null )
		{
			for(i=0; i<m_devices.size(); i++)
			{
				if( DeviceDiscover.getInstance().m_timeOut <= 0 ){
					// Example: tickAck 1000 and now 6500 gives 5500 > 5000. The IP is cleared,
					// onDeviceChange then reports an empty IP, and the TCP socket closes if this
					// device was its peer.
					if(iTickNow - m_devices.get(i).tickAck > 5000){
						if( !m_devices.get(i).ip.equals("") ){
							m_devices.get(i).ip = "";
							m_devices.get(i).dirty = 1;	
							if( m_tcpClient.m_mac.equals(m_devices.get(i).mac) )
								m_tcpClient.SocketClose();
						}
					}
				}
				if(m_devices.get(i).dirty == 1)
				{
					if( m_devices.get(i).hasReport == 0){
						m_listener.onDeviceFound(m_devices.get(i).mac,
								m_devices.get(i).ip,m_devices.get(i).ver,
								m_devices.get(i).cap);
						m_devices.get(i).hasReport = 1;
					}else{
						m_listener.onDeviceChange(m_devices.get(i).mac,
								m_devices.get(i).ip);
					}
					m_devices.get(i).dirty = 0;
				}
			}
			
			synchronized (this) {
				for(i=0; i<m_cmds.size(); i++){	
					
					// i-- after remove makes the element that shifted into slot i get checked too.
					if(iTickNow -m_cmds.get(i).tickReq > m_sendTimerout )
					{	
						if( m_listener != null )
							m_listener.onSendError(m_cmds.get(i).mac, m_cmds.get(i).sn, ERR_TIMER_OUT);
						m_cmds.remove(i);
						i--;
					}
				}
			}
			// m_requestTick is nonzero only while a local request is pending, and the error
			// reports sequence number 0. Clearing the length drops the request, so TcpClient will
			// not send it late.
			if(m_tcpClient.m_requestTick != 0  && (iTickNow - m_tcpClient.m_requestTick) > m_sendTimerout )
			{
				if( m_listener != null )
					m_listener.onSendError(m_tcpClient.m_mac, 0, ERR_TIMER_OUT);
				m_tcpClient.m_requestLength = 0;
				m_tcpClient.m_requestTick = 0;
			}
		}
	}
	
	/**
	 * Expects "rsp_search:" followed by comma-separated pairs in this order: an optional sn, then
	 * mac, ver and cap. Example: "rsp_search:mac=X,ver=1,cap=2" yields mac X, ver 1, cap 2. Any
	 * other order or a missing field drops the reply silently.
	 */
	private void onDiscoverResponse(String ip, String strRecv){
		
		StrRet ret = StrGetHeadAndCut(strRecv, ":");
		String ver = "";
		String cap = "";
		if( ret.key.equals("rsp_search"))
		{
			ret =  StrGetKeyValueAndCut(ret.left, "=", ",");
			if( ret.key.equals("sn"))
				ret =  StrGetKeyValueAndCut(ret.left, "=", ",");
			if( ret.key.equals("mac")){
				String mac = ret.value;
				ret =  StrGetKeyValueAndCut(ret.left, "=", ",");
				if(ret.key.equals("ver")){
					ver = ret.value;
					ret =  StrGetKeyValueAndCut(ret.left, "=", ",");
					if(ret.key.equals("cap")){
						cap = ret.value;
						DeviceUpdateDiscover(mac, ip, ver, cap);
					}
				}
			}
		}
	}
	/**
	 * A new IP marks the device dirty. The same IP returning after more than 5 s is also reported
	 * again. Otherwise only tickAck is refreshed. An unknown MAC is appended ready to be reported
	 * as found.
	 */
	private void DeviceUpdateDiscover(String mac, String ip, String ver, String cap)
	{
		long iTick = System.currentTimeMillis();
		for(int i=0; i<m_devices.size(); i++){			
			if( m_devices.get(i).mac.equals(mac) )
			{
				 if(  !m_devices.get(i).ip.equals(ip) )
				{
					m_devices.get(i).ip = ip;				
					m_devices.get(i).tickAck = iTick;
					m_devices.get(i).dirty = 1;		
				}else{
					if(( iTick - m_devices.get(i).tickAck) >5000){
						m_devices.get(i).dirty = 1;	
					}
					m_devices.get(i).tickAck = iTick;
				}
				return;
			}			
		}
		
		SeanyDeviceData device = new SeanyDeviceData();
		device.mac = mac;
		device.ip = ip;
		device.ver = ver;
		device.cap = cap;
		device.tickAck =iTick;
		device.hasReport = 0;
		device.dirty = 1;			
		m_devices.add(device);
	}
	
	private int DeviceGet(String mac)
	{
		int i;
		for(i=0; i<m_devices.size(); i++){			
			if( m_devices.get(i).mac.equals(mac))
			{
				return i;
			}
		}
		return -1;
	}
	/**
	 * The placeholder has an empty IP and dirty 0, so no event fires yet. Its first discovery
	 * reply then differs in IP and raises onDeviceFound with the real address.
	 */
	private int DeviceAdd(String mac)
	{
		int index = DeviceGet(mac);
		if( index < 0){			
			SeanyDeviceData device = new SeanyDeviceData();
			device.mac = mac;
			device.ip = "";
			device.ver = "";
			device.cap = "";
			device.tickAck = 0;
			device.hasReport = 0;
			device.dirty = 0;
			device.snRecv = -1;
			m_devices.add(device);
			index = m_devices.size() - 1;
		}
		return index;
	}
	/**
	 * Only the first matching entry is looked at. If it was last heard more than 3000 ms ago, the
	 * lookup stops and returns "".
	 */
	private String DeviceIp(String mac)
	{
		long iTick = System.currentTimeMillis();
		for(int i=0; i<m_devices.size(); i++){			
			if( m_devices.get(i).mac.equals(mac) )
			{				 	
				if( (iTick - m_devices.get(i).tickAck) <= 3000 )
					return m_devices.get(i).ip;
				else
					break;
			}			
		}
		return "";
	}
	
	/**
	 * Runs on SeanySrvCmd's thread. Byte 0 is the message type, byte 1 the sequence number, and
	 * bytes 2–7 become a 12-digit lowercase hex MAC.
	 */
	private void onCmdResponse(String ip, byte[] data, int len){
		
		int iMsg, iSn;
		if( data == null || len < 8 || len > data.length )
			return;
		iMsg = data[0]& 0xff;
		iSn  = data[1]& 0xff;
		String mac = Bin2HexStr(data, 2, 6);
		byte[] buffer = new byte[1024];
		Log.v("xlw", String.format("recv %d byte, msg=%d, sn=%d, mac=%s", 
				len, iMsg, iSn, mac));
		if( iMsg == 0x18)
		{
			if( len < 24 )
				return;
			// acknowledge the pushed message back to the server
			data[0] = 0x19;
			SocketUdpSend(m_cmdClient.m_socket,data, 24, m_server, 26000);
			// The acknowledgement is sent before the duplicate check, so a resent push is
			// acknowledged again but delivered only once.
			int index = DeviceGet(mac);
			if( index < 0 )
			{
				index = DeviceAdd(mac);
			}
			if( m_devices.get(index).snRecv == iSn){
				return;
			}
			m_devices.get(index).snRecv = iSn;
			if( m_listener != null )
			{
		        // len is at most 1024 because the receive buffer has that size, so the at most
		        // 1000 payload bytes fit into buffer.
		        System.arraycopy(data, 24, buffer, 0, len - 24);	
				m_listener.onReceive(mac, buffer, len - 24);
			}
		}
		// Any reply whose MAC and sequence number match a queued command completes it. Type 0x1A
		// additionally reports ERR_DEVICE_OFFLINE.
		synchronized (this) {
			for(int i=0; i<m_cmds.size(); i++){			
				if(m_cmds.get(i).mac.equals(mac) && m_cmds.get(i).sn == iSn)
				{
					if( (iMsg == 0x1A) && (m_listener != null) )
						m_listener.onSendError(mac, iSn, ERR_DEVICE_OFFLINE);
					m_cmds.remove(i);
					i--;
				}
			}
		}
	}
	
	/**
	 * address is TcpClient's peer MAC, and data is that thread's reusable buffer, so a listener
	 * must copy the bytes before returning.
	 */
	private void onTcpResponse(String address, byte[] data, int len)
	{
		Log.v("xlw", String.format("recv local data, len=%d", len));
		if( m_listener != null )
		{
			m_listener.onReceive(address, data, len);
		}
	}
	
	private interface SeanyUdpListener{
		void onRecv(String address, byte[] data, int length);
	}
	
	/**
	 * Each loop resends every queued command at most once per m_interval ms, then polls the socket
	 * with a 1 ms timeout and sleeps 2 ms when nothing arrived. Commands repeat until a reply or
	 * MyOnTimer removes them.
	 */
	private class SeanySrvCmd extends Thread
	{
		private SeanyUdpListener m_listener = null;
		private Boolean m_bRunning = true;
		/**
		 * Public because onCmdResponse sends its acknowledgement through it. It is null until run
		 * starts or when creation failed, and the UDP helpers then do nothing.
		 */
		public  DatagramSocket m_socket = null; 
		private int m_interval = 500;
		public void  SetSeanyUdpListener(SeanyUdpListener value){
			m_listener = value;
		}
		public void SetRunning(Boolean value){
			m_bRunning = value;
		}
		@Override
		public void run(){
			byte[] buff_recv = new byte[1024];
			StringBuffer host = new StringBuffer("");
			int iLen;
			m_socket = SocketUdpInit();
			while(m_bRunning){
				long iTickNow = System.currentTimeMillis(); 
				// Other threads add and remove commands: walk a copy, and send outside the lock.
				ArrayList<SeanyCmdData> cmds;
				synchronized (XlwDevice.this) {
					cmds = new ArrayList<SeanyCmdData>(XlwDevice.this.m_cmds);
				}
				for(int i=0; i<cmds.size(); i++){	
					if( iTickNow - cmds.get(i).tickSnd > m_interval )
					{
						// The copied list shares its elements, so this timestamp updates the
						// queued command itself.
						cmds.get(i).tickSnd = iTickNow;
						SocketUdpSend(m_socket, cmds.get(i).req, cmds.get(i).req_len, m_server, 26000);
					}
				}				
				host.setLength(0);
				iLen =  SocketUdpRecv(m_socket, buff_recv, host);
				if( iLen <= 0 )
					SystemClock.sleep(2);
				else{
					if(m_listener!= null)
					  m_listener.onRecv(host.toString(), buff_recv, iLen);
				}
			}
			SocketUpdClose(m_socket);
		}		
	}
	
	/**
	 * While disconnected, it retries every 1 s. Once connected, it writes the pending request,
	 * then reads with a 1 ms timeout. A failed write keeps the request for the next pass until
	 * MyOnTimer times it out.
	 */
	private class TcpClient extends Thread
	{
		private SeanyUdpListener m_listener = null;
		private Boolean m_bRunning = true;
		private Socket m_socket = null;
		public  String m_mac = "";
		/**
		 * The default peer host comes from a system property, with a built-in fallback.
		 */
		private String m_peerHost = System.getProperty("xlw.local.host", "192.168.2.3");
		private int m_peerPort = 5000;
		public byte[] m_requestBuffer = new byte[1024];
		/**
		 * A nonzero length means a request is pending. DoSendLocal sets it on the caller's thread;
		 * this thread or MyOnTimer clears it.
		 */
		public int  m_requestLength = 0;
		public long m_requestTick = 0;
		
		public void  SetSeanyUdpListener(SeanyUdpListener value){
			m_listener = value;
		}
		public void SetRunning(Boolean value){
			m_bRunning = value;
		}
		/**
		 * The MAC is always updated, but the socket closes only when host or port change, so
		 * repeating the same peer keeps the connection. run reconnects on its next pass.
		 */
		public void SetPeer(String mac, String host, int port)
		{
			m_mac = mac;
			if( !m_peerHost.equals(host) || m_peerPort != port){
				m_peerHost = host;
				m_peerPort = port;
				SocketClose();
			}
		}
		public boolean SocketIsConnected()
		{
			if( m_socket == null || m_socket.isClosed())
				return false;
			return m_socket.isConnected();
		}
		private boolean SocketConnect(){
			if( m_peerHost == null || m_peerHost == "" || m_peerPort==0 )
				return false;
			if( m_socket != null )
				SocketClose();	
			m_socket = new Socket();
			try {
				// 100 ms connect timeout. The 1 ms read timeout keeps SocketRecv from blocking the
				// loop.
				m_socket.connect(new InetSocketAddress(m_peerHost, m_peerPort), 100);
				m_socket.setSoTimeout(1);
				m_socket.setOOBInline(false);
				return true;
			} catch (Exception  e ) {
				SocketClose();
			}
			return false;
		}
		
		private void SocketClose(){
			try
			{
				if(m_socket!=null)
					m_socket.close();
				m_socket = null;
			}
			catch(Exception e){
				
			}
		}
		
		private boolean SocketSend(byte[] data, int length)
		{
			try
			{
				if(SocketIsConnected() || SocketConnect()){
					m_socket.getOutputStream().write(data, 0, length);
					m_socket.getOutputStream().flush();
					Log.v("xlw", "socket send true");
					return true;
				}
			}catch(Exception e){
				Log.v("xlw", "socket send failed");
				SocketClose();
			}
			return false;
		}
		private boolean SocketSend(String cmd){
			int iLength = cmd.length();
			byte[]  content= cmd.getBytes();
			return SocketSend(content, iLength);
		}
		/**
		 * Returns the byte count, 0 on read timeout or with no socket, and -1 on an IO error. read
		 * itself returns -1 at end of stream, and run also closes the socket on that.
		 */
		private int SocketRecv(byte[] data)
		{
			try {
				if (m_socket!= null) {
					return m_socket.getInputStream().read(data);	
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				return -1;
			}
			return 0;
		}
		@Override
		public void run(){
			byte[] bufferRecv = new byte[2048];
			while(m_bRunning){
				if( !SocketIsConnected() ){
					if(SocketConnect() ){
						Log.v("xlw", "connect success..."+m_peerHost) ;
					}else {
						SystemClock.sleep(1000);
						continue;
					}
				}
				if( m_requestLength != 0 ){
					Log.v("xlw", "send request") ;
					if( SocketSend(m_requestBuffer, m_requestLength) ){
						Log.v("xlw", "send success") ;
						m_requestLength = 0;
						m_requestTick = 0;
					}else{
						Log.v("xlw", "send failed.") ;
					}
				}
				int iRet = SocketRecv(bufferRecv);
				// Closing here makes the next pass reconnect.
				if(iRet < 0 )
				{
					SocketClose();
				}else if( iRet != 0 ){
					if(m_listener!= null)
						  m_listener.onRecv(m_mac, bufferRecv, iRet);
				}
			}
			SocketClose();
		}
	}
	
	
	//=========================================tool====================================
	private DatagramSocket SocketUdpInit(){
		DatagramSocket socket = null;
		try {
			// The 1 ms timeout turns SocketUdpRecv into a poll. On failure null is returned and
			// both UDP helpers then do nothing.
			socket = new DatagramSocket();
			socket.setSoTimeout(1);
		} catch (IOException e) {
			socket = null;
		}
		return socket;
	}
	private void SocketUpdClose(DatagramSocket socket){
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
	
	private boolean SocketUdpSend(DatagramSocket socket, byte[] data, int length,
			String host, int port){
		boolean bRet = false;
		if (socket != null) {
			try {
				// The host name is resolved on every call. Failures only make the method return
				// false.
				InetAddress peerAddr = InetAddress.getByName(host);
				DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr, port);					 
				socket.send(aPacket);
				bRet = true;
			} catch (IOException e) {
			}
		}		
		return bRet;
	}
	
	private boolean SocketUdpSend(DatagramSocket socket, String cmd, String host, int port){
		return SocketUdpSend(socket, cmd.getBytes(), cmd.length(), host, port);
	}
	
	/**
	 * Returns 0 on timeout or error, otherwise the packet length. The sender's address is appended
	 * to host, so callers clear it first.
	 */
	public int SocketUdpRecv(DatagramSocket socket, byte[] data, StringBuffer host){
		int iRet = 0;
		if(socket != null)
		{
			try {		
				DatagramPacket packet = new DatagramPacket(data, data.length);
				socket.receive(packet);
				host.append(packet.getAddress().getHostAddress());
				iRet = packet.getLength();
			} catch (IOException e) {
				iRet = 0;
			}
		}
		return iRet;
	}
	
	/**
	 * Sends cmd to every host 1..254 that shares the low three bytes of the local Wi-Fi address,
	 * pausing 1 ms after every tenth send. WifiInfo keeps the first octet in the low byte, so i
	 * placed in the top byte ends up as the last octet.
	 */
	private boolean SocketLoopSend(DatagramSocket socket, String cmd, int port){
		if( m_context==null)
			return false;
		WifiManager wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		int localIp = info.getIpAddress();
		for( int i=1; i<255; i++ )
		{
			int ip = (i<<24)| (0x00FFFFFF&localIp);
			SocketUdpSend(socket, cmd.getBytes(), cmd.length(), int2Ip(ip), port);
			if( (i%10) == 0 )
				SystemClock.sleep(1);
		}
		return true;
	}
	
	private String Bytes2HexString(byte[] b, int length){

		String ret = "";
 
		// Example: {0x0A, 0xFF} gives "0A FF ", with uppercase digits each followed by a space.
		for (int i = 0; i < length; i++) {

		String hex = Integer.toHexString(b[i] & 0xFF);

		if (hex.length() == 1) {

		hex = '0' + hex;

		} 

		ret +=hex.toUpperCase()+" ";

		}

		return ret;

	}
	
	 /******************************************************//**
	  * 	查找key和value，并删除分离出head
	  * 	content：源字符串，divid：分离符
	  * 	返回键值分离后的值
	  * **********************************************************/
	  private StrRet StrGetHeadAndCut(String content,String divid)
	  {		  
	    int pos;
	    StrRet ret = new StrRet();
	    // Only the first separator splits. With none, the whole input is the key and left is "".
	    // For example, "rsp_search:mac=1" gives key rsp_search and left "mac=1".
	    pos = content.indexOf(divid);
	    if(pos < 0){
	    	ret.left = "";
	    	ret.key = content;
	   }
	    else{
		    ret.key = content.substring(0, pos);
		    ret.left = content.substring(pos + 1); 	
	   }
	    
	    return ret;
	  }

	  /******************************************************//**
	  * 	查找key和value，并删除分离出key和value
	  * 	content：源字符串，equal：键值对的分离符，divid：每个键值对的分离符
	  * 	返回键值分离后的值
	  * **********************************************************/
	  private StrRet StrGetKeyValueAndCut(String content,String equal,String divid)
	  {		  
		
	    int pos;
	    StrRet ret = new StrRet();

	    // The pair is cut off at divid first, then split at equal. For example, "mac=X,ver=1"
	    // gives key mac, value X and left "ver=1". A pair without equal gets value "". pos+1
	    // assumes one-character separators.
	    pos = content.indexOf(divid);
	    if(pos < 0)
	    	ret.left = "";
	    else { 
	    	ret.left = content.substring(pos + 1);
	    	content = content.substring(0, pos); 
	   }
	    pos = content.indexOf(equal);
	    if(pos < 0){
	    	ret.key = content;
	    	ret.value = "";
	   }
	    else{ 
	    	ret.value = content.substring(pos + 1);
		    ret.key = content.substring(0, pos); 	
	   } 
	    return ret;
	  }
	  
	private String Bin2HexStr(byte[] data, int offset, int length){
		
		 String strData = "";
		 for (int i = 0; i < length; i++) {
			 // Lowercase with no separators: six MAC bytes give the 12 characters that the MAC
			 // length checks expect.
			 strData = strData + String.format("%02x", data[i + offset] & 0xff);
		 }
		 return strData;
	}

	/**
	 * Combine two hex digit characters into one byte
	 * 
	 * @param src0
	 *            high hex digit
	 * @param src1
	 *            low hex digit
	 * @return byte
	 */
	private byte uniteBytes(byte src0, byte src1) {
		// Each digit decodes to 0..15, so the shifted high digit and the low digit share no bits.
		// For example, '3' and 'f' give 0x30 ^ 0x0F = 0x3F. A non-hex character makes Byte.decode
		// throw NumberFormatException.
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }))
				.byteValue();
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }))
				.byteValue();
		return (byte) (_b0 ^ _b1);
	}
	/**
	 * convert Hex string to bytes, written into dst from offset
	 * 
	 * @param src
	 *            hex string
	 */
	private void HexString2Bytes(String src, byte[] dst, int offset) {
		int iLen = src.length();
		byte[]  content= src.getBytes();
		// Writes length/2 bytes and ignores an odd last character. A 12-digit MAC fills
		// dst[offset] through dst[offset+5].
		for (int i = 0; i < iLen/2; i++) {
			dst[offset+i] = uniteBytes(content[i * 2], content[i * 2 + 1]);
		}
	}
	public void String2Bytes(String src, byte[] dst, int offset) {
		int iLen = src.length();
		byte[]  content= src.getBytes();
		// Copies one byte per char of src. With multi-byte characters, the encoded array is longer
		// than that count.
		for (int i = 0; i < iLen; i++) {
			dst[offset+i] = content[i];
		}
	}
	public void Int2Bytes( int src, byte[] dst, int offset) {
		// Little-endian order: 0x12345678 is written as 78 56 34 12.
		dst[offset] = (byte) (src & 0xFF);
		dst[offset + 1] = (byte) ((src >> 8) & 0xFF);
		dst[offset + 2] = (byte) ((src >> 16) & 0xFF);
		dst[offset + 3] = (byte) ((src >> 24) & 0xFF);
	}
	
	public  String int2Ip(int intIp){
	      return (intIp & 0xFF) + "." + ((intIp >> 8) & 0xFF) + "." + ((intIp >> 16) & 0xFF) + "."
	                + ( intIp >> 24 & 0xFF);
	}
	
	
}
