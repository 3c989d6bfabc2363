/*
 * Base for light protocols built on fixed-length packets that start with a header. It provides
 * big-endian 16-bit split and join helpers and a per-byte header check that receive framing uses.
 * Subclasses build and parse the packets and convert light values to text.
 */
package cn.daltetor.light.socket;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;

/***
 * 
 * 所有灯的协议都需要实现
 *
 */
public abstract class LightProtocol {
    public byte[] mHeader;
    public int mHeaderLen;
	public int mPakageLen;
	public int mScanTimeout = 2000;
	public int mRecvTimeout = 2000;
	public int mLightItemCount;
    public int getPacketLen(byte[] buffer) {
		return mPakageLen;
	}

	/**
	 * The header is copied to the front and the remaining bytes are zero.
	 */
	public byte[] newPacket() {
		byte[] tmp = new byte[mPakageLen];
		System.arraycopy(mHeader, 0, tmp, 0, mHeaderLen);
		return tmp;
	}

	public abstract int parse(SocketManager channel,Light light,byte[] buffer, int size);

	/***
	 * 接收调用
	 * 
	 * @param channel
	 * @param data
	 * @param size
	 * @return
	 */
	public abstract int parse(SocketManager channel, int pos, byte[] data, int size);

	// return the package to send
	public abstract byte[] queryState(Light light);

	public abstract byte[] updateState(Light light);

	public abstract byte[] turnOn(Light light, boolean isOn);

	public byte parseShortHi(short s) {
		return (byte) ((s & 0xff00) >> 8);
	}

	public byte parseShortLo(short s) {
		return (byte) (s & 0x00ff);
	}

	public short buildShort(byte hi, byte lo) {
		// Masking lo stops sign extension. hi 0x01 with lo 0x2C gives 0x012C (300); without the
		// mask, lo 0xFF would set all the high bits.
		short s = (short) (hi << 8);
		s = (short) (s | (lo & 0xff));
		return s;
	}
	public abstract String getLightData(Light light);  
	/***
	 * 获取下一个灯的位置
	 * @param parts
	 * @param pos
	 * @return
	 */
	public abstract int parseLightData(Light light, String[] parts,int pos);
	public abstract Light createLightFromData(LightManager manager,String[] parts,int pos);
	
	/**
	 * Any position past the header accepts any byte; a header position must match exactly.
	 */
	public boolean checkHeader(byte b,int pos){
	    return pos>=mHeaderLen||mHeader[pos]==b;
	}
}
