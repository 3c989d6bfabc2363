/*
 * Runs TCP client connections over one NIO selector, with every read and listener call on a single
 * receive thread. start opens the selector and that thread, and must run before open, which
 * registers with mSelector. open connects a channel and registers it for reads. The selector, the
 * 1024-byte read buffer and the listener are shared by every channel, and each chunk read is
 * handed to the listener with its channel's key.
 */
package cn.daltetor.light.socket;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class NioSocketManager
{

	public static class NioMessage
	{
		public Object channel;
		public int dataLen;
		public byte[] data;
		public Object sender;
	}

	public interface ChannelClientListener
	{
		/**
		 * Called on the receive thread; key.attachment() is the userObject given to open, and data
		 * is a fresh copy the listener may keep.
		 */
		public void onRecv(SelectionKey key, byte[] data, int len);
	}

	
	Thread mRecvThread;
	boolean mRunning;
	protected Selector mSelector;
	final ReentrantLock mSelectorLock = new ReentrantLock();
	ArrayList<SocketChannel> mSocketList;
	
	private ChannelClientListener m_listener = null;
	public void SetChannelClientListener(ChannelClientListener value){
		m_listener = value;
	}
	public boolean start(){
		mRunning = true;
		try {
			mSelector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		mRecvThread = new Thread() {
			@Override
			public void run() {
				int ret;
				ByteBuffer rbBuffer = ByteBuffer.allocate(1024);
				while(mRunning) {
					try {
						Log.d("NioSocket", "recvThread tag1");
						// Waits at most 10 s; a timeout or a wakeup from open returns 0 and simply
						// loops back.
						ret = mSelector.select(10000);
						if(ret <= 0) {
							Log.d("NioSocket", "recvThread tag11");
							continue;
						}
						
						Log.d("NioSocket", "recvThread tag2 " + ret);
						Set<SelectionKey> readKeys = mSelector.selectedKeys();
						Iterator<SelectionKey> iter = readKeys.iterator();
						while(iter.hasNext()) {
							SelectionKey key = iter.next();
							// The selector never clears its selected set itself, so a key left in
							// it would be handled again after the next select.
							iter.remove();
							// A key cancelled by close() may still be in the selected set: skip it.
							if(!key.isValid())
								continue;
							if(key.isReadable()) {
								SocketChannel channel = (SocketChannel) key.channel();
								// One 1024-byte buffer is shared by all channels, so a single read
								// delivers at most 1024 bytes. At end of stream read returns -1,
								// the listener gets an empty array and the channel is closed; a
								// read error (a reset) ends that channel the same way.
								try {
									ret = channel.read(rbBuffer);
								} catch (IOException e) {
									ret = -1;
								}
								// Flip exposes just the bytes read, and the clear below resets the
								// buffer so the next channel's read starts at position 0.
								rbBuffer.flip();
								byte[] data = new byte[rbBuffer.remaining()];
								rbBuffer.get(data, 0, data.length);
								if(m_listener != null){
									m_listener.onRecv(key, data, data.length);
								}
								rbBuffer.clear();
								if(ret < 0)
									close(channel);
								else
									key.interestOps(SelectionKey.OP_READ);
							}else if(key.isWritable()) {
								
							}
						}
						
					} catch (IOException e1) {
						// Only a failing select ends the loop; the thread then exits and no
						// channel is read any more.
						e1.printStackTrace();
						break;
					}
				}
				
			}
		};
		mRecvThread.start();
		return true;
	}
	
	
	public SocketChannel open(Object userObject, String hostIp, int tcpPort, int timeout)
			throws IOException {
		SocketChannel socketChannel = SocketChannel.open();
		// The channel is still blocking here, so this waits up to timeout ms and throws on
		// failure; it turns non-blocking only afterwards.
		socketChannel.socket().connect(new InetSocketAddress(hostIp, tcpPort), timeout);
		
		Log.d("NioSocket", "open channel ip=" + hostIp + ",port=" +  tcpPort + ",timeout=" + timeout);
		
		if (socketChannel != null) {
			socketChannel.socket().setTcpNoDelay(false);
			socketChannel.socket().setKeepAlive(true);
			socketChannel.configureBlocking(false);
		}

		Log.d("NioSocket", "open tag22");
		mSelectorLock.lock();
		Log.d("NioSocket", "open lock");
		try {
			// register can block while another thread is inside select on the same selector, so
			// the receive thread is woken first.
			mSelector.wakeup();
			socketChannel.register(mSelector, SelectionKey.OP_READ, userObject);
			// Where register does not block, a select already back in progress does not watch the
			// new key until it returns: wake it again.
			mSelector.wakeup();
			Log.d("NioSocket", "open tag33");
		} catch (ClosedChannelException e) {
			e.printStackTrace();
			return null;
		} finally {
			mSelectorLock.unlock();
		}
	
		Log.d("NioSocket", "open tag3");

		return socketChannel;
	}
	
	public void close(SocketChannel channel)
	{
		// keyFor is null for a channel never registered with this selector; a cancelled key is
		// dropped at the next select.
		SelectionKey key = channel.keyFor(mSelector);
		if (key != null)
			key.cancel();
		try {
			channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One non-blocking write may take only part of data; true only means that no exception was
	 * thrown.
	 */
	public boolean send(SocketChannel channel,byte[] data){
		boolean bRet = false;
		ByteBuffer wbuff = ByteBuffer.wrap(data);
		try {
			channel.write(wbuff);
			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bRet;
	}
	public boolean checkConnect(SocketChannel channel)
	{
		boolean ret = false;
		try {
			// Sends one byte of TCP urgent data as a probe; any exception yields false.
			channel.socket().sendUrgentData(0xFF);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return ret;
	}
}
