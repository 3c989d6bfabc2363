/*
 * Searches the network for devices by broadcasting numbered search requests over UDP and passing
 * each reply to a listener. run schedules checkDiscover on a static single-thread executor. The
 * loop sends a request whenever more than m_interval ms have passed, polls the socket with a 1 ms
 * timeout, and stops when m_runFlag is cleared or m_timeOut passes. ConfigWireless writes
 * m_interval while it sends, so the period can change mid-loop.
 */
package com.renrolor.util;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceDiscover {
	public boolean m_runFlag = true;
	public int m_interval = 100;  //查询周期 ms
	/**
	 * Absolute time in ms; -1 disables it. Any other value already in the past, including the
	 * default 0, ends the loop on its first pass.
	 */
	public long m_timeOut = 0;  	//超时时间 
	private DeviceDiscoverListener m_listener = null;
	private DatagramSocket m_socket = null;
	private int m_sn = 0;
	
	public void SetDeviceDiscoverListener(DeviceDiscoverListener value)
	{
		m_listener = value;
	}
	
	private static DeviceDiscover instance;
	private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> future;

	private DeviceDiscover() {
	}

	public static DeviceDiscover getInstance() {
		if (instance == null) {
			instance = new DeviceDiscover();
		}
		return instance;

	}

	public void run() {
		if (ConfigWireless.sendFlag) {
			m_interval = 500;
		} else {
			m_interval = 100;
		}

		m_runFlag = true;
		future = service.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					checkDiscover();
				} catch (Exception e) {
				}
			}
		}, 2, TimeUnit.MILLISECONDS);
	}

	public void cancel()
	{
		m_runFlag = false;

		if(future != null)
		{
			// The loop sleeps with SystemClock.sleep, which ignores interrupts, so clearing
			// m_runFlag is what stops it.
			future.cancel(true);
		}
	}

	public void shutdown()
	{
		if(future != null)
		{
			future.cancel(true);
		}
		
		// The executor is static, so after shutdown any later run throws
		// RejectedExecutionException.
		if(!service.isShutdown())
		{
			service.shutdown();
		}
	}		
		

	private DatagramSocket SocketUdpInit()
	{
		try {
			DatagramSocket socket;
			socket = new DatagramSocket();
			// Receives wait at most 1 ms and then throw a timeout, which SocketUdpRecv turns into
			// 0.
			socket.setSoTimeout(1);
			return socket;
		} catch (IOException e) {
			return null;
		}
	}
	
	private void SocketUpdClose(DatagramSocket socket)
	{
		if(null != socket)
		{
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
	}
	
	private boolean SocketUdpSend(DatagramSocket socket, byte[] data, int length , String host, int port)
	{
		if(null != socket)
		{
			try
			{
				InetAddress peerAddr = InetAddress.getByName(host);
				DatagramPacket aPacket = new DatagramPacket(data, length, peerAddr, port);
				socket.send(aPacket);	
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		
		return false;
	}

	private boolean SocketUdpSend(DatagramSocket socket, String cmd , String host, int port)
	{
		return SocketUdpSend(socket, cmd.getBytes(),cmd.length(),host,port);
	}
	
	public int SocketUdpRecv(DatagramSocket socket, byte[] data, StringBuffer host)
	{
		if(null != socket)
		{
			try
			{
				DatagramPacket packet = new DatagramPacket(data, data.length);
				socket.receive(packet);
				// This appends rather than replaces, so callers pass an empty buffer each time.
				host.append(packet.getAddress().getHostAddress());
				return packet.getLength();
			} catch (IOException e) {
				
			}
		}
		
		// A return of 0 covers a null socket, a timeout and any other I/O error.
		return 0;
	}
	
	public interface DeviceDiscoverListener {
		public abstract void onRecv(String host, byte[]data,int len);
	}
	
	private void checkDiscover() throws Exception 
	{
		 byte[] buff_recv = new byte[1024];
		 long iTickNow;
		 // Starting at 0 makes the first pass send at once.
		 long iTickSend = 0;
		 m_sn = 0;
		 m_socket = SocketUdpInit();
		 
		 for(;m_runFlag;)
		 {
			 iTickNow = System.currentTimeMillis();
			 if(-1!=m_timeOut && iTickNow > m_timeOut)
			 {
				 break;
			 }
			 
			 if((iTickNow - iTickSend) > m_interval)
			 {
				 iTickSend = iTickNow;
				 SocketUdpSend(m_socket, String.format("req_search:sn=%d,",m_sn), System.getProperty("xlw.search.host", "255.255.255.255"), 25000);
				 m_sn += 1;
				 // Numbers run from 0 to 255 and then wrap to 1, so 0 is sent only on the first
				 // request.
				 if(m_sn==256)
				 {
					 m_sn = 1;
				 }
			 }

			//阻塞在这是否会影响到查询周期
			StringBuffer host_recv = new StringBuffer();
			int iLen = SocketUdpRecv(m_socket,buff_recv, host_recv);
			if(iLen > 0)
			{
				if(null != m_listener)
				{
					// buff_recv is overwritten by the next receive, so a listener that keeps the
					// data must copy its first len bytes.
					m_listener.onRecv(host_recv.toString(), buff_recv, iLen);
				}
			}else{
				// Sleeps 2 ms only when nothing arrived, so queued replies are drained back to
				// back.
				SystemClock.sleep(2);
			}
		}
		
		 SocketUpdClose(m_socket);
		 // Clearing the flag makes m_runFlag read false after a timeout ends the loop too.
		 m_runFlag = false;
	}
	
	
}
