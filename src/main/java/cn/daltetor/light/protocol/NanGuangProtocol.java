/*
 * Builds the fixed 15-byte command packets for these lights and converts a light's values to and
 * from comma-separated text. A packet is the 0xfd header, the big-endian light id, a mode byte
 * mapped from the channel type, brightness, and six value bytes whose layout depends on the mode.
 * It ends with a 16-bit sum of bytes 4 to 10 followed by that sum's bitwise complement. Query and
 * receive parsing return null or 0 here, so only state and power packets carry data.
 */
package cn.daltetor.light.protocol;

import android.util.Log;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;
import cn.daltetor.light.socket.LightProtocol;
import cn.daltetor.light.socket.SocketManager;

/***
 * <p>
 * 作为lightprotocol同类函数重载
 * 
 * 
 */
public class NanGuangProtocol extends LightProtocol {
	public static final int MONO_CHANNEL = 1;
	public static final int BI_CHANNEL = 2;
	public static final int TRIPLE_CHANNEL = 3;
    public static final int BI_A_CHANNEL = 4;
    /**
     * BI_B_CHANNEL equals BI_CHANNEL and FULL_SPECTRUM_CHANNEL equals TRIPLE_CHANNEL, so a switch
     * on the mode value treats each pair as one case.
     */
    public static final int BI_B_CHANNEL = BI_CHANNEL;
	public static final int FULL_SPECTRUM_CHANNEL=TRIPLE_CHANNEL;
	
	public static final int MONO_CHANNEL_MAX_ID = 512;
	public static final int MONO_CHANNEL_MAX_PAGE = 64;
	public static final int BI_CHANNEL_MAX_ID = 256;
	public static final int BI_CHANNEL_MAX_PAGE = 64;
	public static final int TRIPLE_CHANNEL_MAX_ID = 170;
	public static final int TRIPLE_CHANNEL_MAX_PAGE = 57;
	
    public static final String MONO_CHANNEL_SUFFIX="Mono-CCT";
    public static final String BI_B_CHANNEL_SUFFIX="Bi-CCT-B";  
    public static final String BI_A_CHANNEL_SUFFIX="Bi-CCT-A";
    public static final String TRIPLE_CHANNEL_SUFFIX="Full-Sp";
    
    /**
     * The byte is signed: cct 50 gives 3200+1200 = "4400K", and cct -1 gives "3176K".
     */
    public static CharSequence getKcct(byte cct){
    	//3200K起,每级24K
    	return new StringBuilder(Integer.toString(3200+cct*24)).append("K").toString();
    }
    /**
     * Pads to three digits, so 7 becomes "007". Ids of 1000 or more print in full, unsigned: the
     * short id 32768 (the last mono page's last light) prints as 32768.
     */
    public static CharSequence getIdText(int id){
    	return String.format("%03d", id & 0xffff);
    }
	/**
	 * The packet is 15 bytes (indexes 0 to 14) with a one-byte header. mLightItemCount is the
	 * number of text fields parseLightData skips per light.
	 */
	public NanGuangProtocol(){
		mHeaderLen=1;
		mHeader = new byte[mHeaderLen];
		mHeader[0]=(byte) 0xfd;
		mPakageLen=0x0f;
		mLightItemCount=0x06;
	}
	
	/**
	 * Unknown channel values fall back to 0xf1, the mono mode byte. getChannels maps back the
	 * other way and also falls back to mono.
	 */
	byte getMode(int chann){
		byte mode;
		switch(chann){
		case MONO_CHANNEL:
			mode = (byte) 0xf1;
			break;
		case BI_B_CHANNEL:
			mode = (byte) 0xf2;
			break;
		case TRIPLE_CHANNEL:
			mode = (byte) 0xf3;
			break;
		case BI_A_CHANNEL:
			mode = (byte) 0xf4;
			break;
		default:
            mode = (byte) 0xf1;
            break;			
		}
		return mode;
	}
	int getChannels(byte mode){
		int chann;
		switch(mode){
		case (byte) 0xf1:
			chann = MONO_CHANNEL;
			break;
		case (byte) 0xf2:
			chann = BI_B_CHANNEL;
			break;
		case (byte) 0xf3:
			chann = TRIPLE_CHANNEL;
			break;
		case (byte) 0xf4:
		    chann = BI_A_CHANNEL;
		    break;
		default:
			chann = MONO_CHANNEL;
			break;			
			
		}
		return chann;		
	}	
	@Override
	public byte[] queryState(Light light) {
		return null;
	}

	@Override
	public byte[] updateState(Light light) {
		byte[] data = newPacket();
		
		// High byte first: id 300 (0x012C) gives data[1]=0x01 and data[2]=0x2C.
		data[1] = parseShortHi(light.getId());
		data[2] = parseShortLo(light.getId());
		data[3]=getMode(light.getMode());
		// With power off, brightness goes out as 0 and every value byte stays 0.
		if(light.isPower())		
			data[4] = light.getBrightness();
		else
			data[4] = 0;
		// Value layout by mode: Bi-B puts CCT at 5, Bi-A puts CCT at 8 and the 5600K value at 9,
		// triple puts CCT at 6 and hue at 7, and mono sends none. Any other mode leaves bytes 5 to
		// 10 at the zeros newPacket allocated.
		switch(light.getMode()){
		case BI_B_CHANNEL:
		    data[5]=0;
		    data[6]=0;
		    data[7]=0;
		    data[8]=0;
		    data[9]=0;
		    data[10]=0;
		    if(light.isPower())
		    {
		        data[5]=light.getCCT();
		    }
		    break;
		case BI_A_CHANNEL:
            data[5]=0;
            data[6]=0;
            data[7]=0;
            data[8]=0;
            data[9]=0;
            data[10]=0;
            if(light.isPower())
            {
                data[8]=light.getCCT();
                data[9]=light.getCct5600K();
            }
            break;
		case TRIPLE_CHANNEL:
		    data[5]=0;
            data[6]=0;
            data[7]=0;
            data[8]=0;
            data[9]=0;
            data[10]=0;
		    if(light.isPower()){
    			data[6] = light.getCCT();
    			data[7] = light.getHue();				
		    }
		    break;
		case MONO_CHANNEL:
		    data[5]=0;
            data[6]=0;
            data[7]=0;
            data[8]=0;
            data[9]=0;
            data[10]=0;
		    break;
		}
		
		
		// The sum adds signed bytes, so values above 127 subtract. For example, brightness 100
		// plus CCT 50 gives 150 (0x0096), so data[11]=0x00 and data[12]=0x96; the complement
		// 0xFF69 gives data[13]=0xFF and data[14]=0x69.
		short sum = 0;
		for (int i = 4; i < 11; i++)
			sum += data[i];
		
		data[11] = parseShortHi(sum);
		data[12] = parseShortLo(sum);

		//校验和取反
		sum = (short) ~sum;
		
		data[13] = parseShortHi(sum);
		data[14] = parseShortLo(sum);

		return data;
	}

	@Override
	public byte[] turnOn(Light light, boolean isOn) {
		Log.d("PowerBug", "Light "+light.getId()+"TurnOn="+isOn);
		// The power flag is stored on the light before the full state packet is rebuilt, so an off
		// packet is an ordinary state packet with zeros.
		light.setPower(isOn);
		return updateState(light);
	}
	@Override
	public int parse(SocketManager channel, Light light, byte[] DataBuffer,
			int iSize) {
		return 0;
	}
	
	@Override
	public int parse(SocketManager channel, int pos, byte[] DataBuffer,
			int iSize) {
		return 0;
	}
	@Override
    public String getLightData(Light light){
        // Writes five fields after a leading comma: id, channel count, brightness, CCT and hue,
        // for example ",7,2,100,50,0".
        return ","+Short.toString(light.getId())+","+Integer.toString(light.getChannCount())+","+Byte.toString(light.getBrightness())+","+Byte.toString(light.getCCT())+","+Byte.toString(light.getHue());
    }
    @Override
    public int parseLightData(Light light,String[] parts,int pos){
        try {
            byte data=Byte.parseByte(parts[pos+2]);
            light.setBrightness(data);
            data=Byte.parseByte(parts[pos+3]);
            light.setCCT(data);
        
        data=Byte.parseByte(parts[pos+4]);
        light.setHue(data);
        Log.d("protocol", "get light="+light);
        }
	      catch (Exception e) {
	             e.printStackTrace();
	        }
        return pos+mLightItemCount;
    }
    @Override
    public Light createLightFromData(LightManager list,String[] parts,int pos){
        // A number format error here is not caught. An existing light with this id is reused;
        // otherwise a new one is created and added to the manager.
        short id=Short.parseShort(parts[pos]);
        Light light =list.findLight(id);
        if(light==null)
        {
            light=new Light();
            light.setId(id);
            list.add(light);
        }
        return light;
    }
    
}
