/*
 * Builds the configuration packet that ConfigWireless broadcasts. It has a fixed 12-byte lead-in,
 * then the SSID and key each with a length prefix, then an 8-bit CRC over those fields split into
 * two nibbles, and finally a fixed 4-byte trailer. getCrc8 walks a 256-entry lookup table, indexed
 * by the running CRC XOR each input byte.
 */
package com.renrolor.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ConfigwlHelper {
	private static final byte[] __crc8_tbl = {
		0, -111, -29, 114, 7, -106, -28, 117, 14, -97, -19, 124, 9, -104, -22, 123,
		28, -115, -1, 110, 27, -118, -8, 105, 18, -125, -15, 96, 21, -124, -10, 103,
		56, -87, -37, 74, 63, -82, -36, 77, 54, -89, -43, 68, 49, -96, -46, 67,
		36, -75, -57, 86, 35, -78, -64, 81, 42, -69, -55, 88, 45, -68, -50, 95,
		112, -31, -109, 2, 119, -26, -108, 5, 126, -17, -99, 12, 121, -24, -102, 11,
		108, -3, -113, 30, 107, -6, -120, 25, 98, -13, -127, 16, 101, -12, -122, 23,
		72, -39, -85, 58, 79, -34, -84, 61, 70, -41, -91, 52, 65, -48, -94, 51,
		84, -59, -73, 38, 83, -62, -80, 33, 90, -53, -71, 40, 93, -52, -66, 47,
		-32, 113, 3, -110, -25, 118, 4, -107, -18, 127, 13, -100, -23, 120, 10, -101,
		-4, 109, 31, -114, -5, 106, 24, -119, -14, 99, 17, -128, -11, 100, 22, -121,
		-40, 73, 59, -86, -33, 78, 60, -83, -42, 71, 53, -92, -47, 64, 50, -93,
		-60, 85, 39, -74, -61, 82, 32, -79, -54, 91, 41, -72, -51, 92, 46, -65,
		-112, 1, 115, -30, -105, 6, 116, -27, -98, 15, 125, -20, -103, 8, 122, -21,
		-116, 29, 111, -2, -117, 26, 104, -7, -126, 19, 97, -16, -123, 20, 102, -9,
		-88, 57, 75, -38, -81, 62, 76, -35, -90, 55, 69, -44, -95, 48, 66, -45,
		-76, 37, 87, -58, -77, 34, 80, -63, -70, 43, 89, -56, -67, 44, 94, -49
	};

	public static byte getCrc8(byte[] ptr, int len){
		
		byte crc8;
		int i=0;
		
		for (crc8 = 0; 0 !=(len--);i++)
		{
			// Both bytes are sign-extended, so the XOR lies in -128..127; adding 256 and taking %
			// 256 maps it to a table index in 0..255. A len of 0 returns 0.
			crc8 = __crc8_tbl[((crc8 ^ ptr[i]) + 256) % 256];
		}
		return crc8;
		
	}

	public static byte[] buildConfigPacket(String ssid, String key){
		ByteBuffer packet = ByteBuffer.allocate(1024);
		int i;
		
		for(i=0;i<8;i++){
			packet.put((byte)0x4);
		}
		
		packet.put((byte)0x5);
		packet.put((byte)0x6);
		packet.put((byte)0x7);
		packet.put((byte)0x8);
		
		int n=0;
		if(null!=ssid)
		{
			// The length counts bytes in the platform's default charset. The (byte) cast keeps
			// only the low 8 bits, so a 300-byte SSID records 44.
			n = ssid.getBytes().length;
		}
		packet.put((byte)n);
		if(n!=0)
		{
			byte [] bytes = ssid.getBytes();	
			packet.put(bytes);
		}
		
		n=0;
		if(null!=key)
		{
			n = key.getBytes().length;
		}
		packet.put((byte)n);
		if(n!=0)
		{
			byte [] bytes = key.getBytes();
			packet.put(bytes);
		}			
		
		// n counts the length bytes and contents after the 12-byte lead-in. get reads them and
		// leaves the position at the end for appending. For ssid "ab" and key "xyz", n is 7 and
		// the finished packet is 25 bytes.
		n = packet.position() - 12;
		((Buffer) packet).position(12);
		byte[] bytes = new byte[n];
		packet.get(bytes);
		byte crc8 = ConfigwlHelper.getCrc8(bytes,n);
		// The high nibble comes first, and each nibble is in 0..15.
		packet.put((byte)((crc8&0xf0)>>4));
		packet.put((byte)(crc8&0xf));
		packet.put((byte)0x9);
		
		packet.put((byte)0xA);
		packet.put((byte)0xB);
		packet.put((byte)0xC);		
		((Buffer) packet).flip();
		byte re[] = new byte[packet.remaining()];
		packet.get(re);
		return re;
		
	}

}
