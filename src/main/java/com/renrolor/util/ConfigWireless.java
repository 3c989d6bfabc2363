/*
 * Broadcasts a Wi-Fi configuration packet built from the static ssid and key on a background
 * thread, encoding each packet byte as the length of repeated UDP datagrams. run schedules the
 * send loop, which repeats the whole packet until sendFlag is cleared or timeOut passes; cancel or
 * shutdown stop it. While sending, it sets DeviceDiscover's search interval to 500 ms and restores
 * 100 ms when done. DeviceDiscover.run reads sendFlag to pick the same value.
 */
package com.renrolor.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConfigWireless {

	public static long timeOut = 0;
	public static String ssid;
	public static String key;
	public static byte[] configPacket;
	public static int progress = 0;
	public static int busy  = 0;
	
	public static boolean sendFlag = false;
	
	private static ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();  
	private ScheduledFuture<?> future;
	private static ConfigWireless instance;

    private ConfigWireless() {  
    } 
    
    public static ConfigWireless getInstance(){  
        if (instance == null) {   
             try {  
                if (instance == null) {  
                    instance = new ConfigWireless();  
                }  
             } finally {  
           }  
      }  
      return instance;  
    }  	

	public void run()
	{
		DeviceDiscover.getInstance().m_interval = 500;
		sendFlag = true;
		future = service.schedule(new Runnable(){    	  
			@Override  
			public void run() {  
				try {
					checkRetry();
				} catch (InterruptedException e) {
				} catch (Exception e) {
					// Any other failure ends the sending as the loop's end does.
					DeviceDiscover.getInstance().m_interval = 100;
					sendFlag = false;
				}  
			}  
		}, 10, TimeUnit.MILLISECONDS);  
	}

	public void cancel()
	{
		DeviceDiscover.getInstance().m_interval = 100;
		sendFlag = false;

		if(null!=future){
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
	

	private void checkRetry() throws Exception 
	{
		while(true==sendFlag)
		{
			long iTickNow = System.currentTimeMillis();
			// timeOut is an absolute time in ms, and 0 disables it. It is checked once per full
			// pass, which takes about 90 ms per packet byte, so a 25-byte packet can overrun it by
			// some 2.25 s.
			if(0!=timeOut && iTickNow > timeOut)
			{
				break;
			}
			
			byte data;
			int l,k;
			k = 1;

			 // The packet is rebuilt on each pass, so changes to ssid or key apply from the next
			 // pass.
			 configPacket = ConfigwlHelper.buildConfigPacket(ssid, key);	
			
			byte[] bs;
			byte[] srcbs = new byte[1024];
			System.arraycopy(configPacket, 0, srcbs, 0, configPacket.length);			
			for(int i = 0; i < configPacket.length; ++i)
			{
				data = configPacket[i];
				// Maps the signed byte to 0..255, with 0 becoming 129. Bytes alternate between
				// adding and subtracting from 156, and one over 156 is always added, since its
				// length would be negative. For 0x04 the length is 160 on one byte and 152 on the
				// next.
				l = (data + 256) % 256 ;
				if(l==0)
				{
					l = 129;
				}
				
				if(k==1 || l > 156)
				{
					l += 156;
				}
				else
				{
					l = 156 - l;
				}
				k = 1 - k;	
				bs = new byte[l];
				// The payload is the packet's first l bytes, zero-padded past its end.
				System.arraycopy(srcbs, 0, bs, 0, l);
				
				for(int j = 0; j < 20; ++j)
				{
					UdpClient.getInstance().sendBroadCastSignaling(System.getProperty("xlw.config.host", "255.255.255.255"), bs);
					// Rises by 20 per packet byte.
					progress += 1;
					Thread.sleep(3);
				}							
				Thread.sleep(30);
			}
		}
		DeviceDiscover.getInstance().m_interval = 100;
		sendFlag = false;
	}
      
}
