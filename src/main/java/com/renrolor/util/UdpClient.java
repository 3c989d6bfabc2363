/*
 * One shared instance opens a broadcast-enabled socket on its first send and reuses it afterwards.
 * Both methods are synchronized, so concurrent senders queue rather than race to create the
 * socket.
 */
package com.renrolor.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the smart-config datagrams. Only each datagram's length carries data, so one datagram
 * goes out per call with exactly data.length bytes, to PORT of the host (broadcast allowed).
 */
public class UdpClient {
	public static final int PORT = 25001;
	private static UdpClient instance;
	private DatagramSocket m_socket;

	public static synchronized UdpClient getInstance() {
		if (instance == null) {
			instance = new UdpClient();
		}
		return instance;
	}

	public synchronized boolean sendBroadCastSignaling(String host, byte[] data) {
		try {
			if (m_socket == null) {
				m_socket = new DatagramSocket();
				m_socket.setBroadcast(true);
			}
			m_socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), PORT));
			return true;
		} catch (IOException e) {
			// Any failure to resolve or send becomes false. The socket is kept for the next call.
			return false;
		}
	}
}
