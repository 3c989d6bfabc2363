/*
 * A plain holder whose setters store values as given, with no range checks. The byte fields
 * therefore keep whatever range the protocol uses. mModify stays set until a caller clears it with
 * setModify(false). LightManager writes mIp and mMacAddr directly, since neither has a setter.
 */
package cn.daltetor.light.model;

import java.util.HashMap;

/**
 * One light: its id, channel mode and values, and where its controller is reached. It is a map
 * only so that the screens can hand lists of lights to SimpleAdapter; the values are fields.
 * Changing brightness, CCT, hue or the 5600K value marks the light modified. Hue (Full-Sp) and
 * the 5600K value (Bi-CCT-A) are one value: resetLight sets a Full-Sp light's hue to 50 through
 * setCct5600K, and the scene text keeps a Bi-CCT-A light's 5600K value in its hue field.
 */
public class Light extends HashMap<String, Object> {
    /**
     * The id that LightManager.findIndexById matches. addLight hands out 1, 2, 3 ... in the order
     * lights are discovered.
     */
    short mId;
    int mMode;
    int mChannCount;
    byte mBrightness;
    byte mCCT;
    byte mHue;
    /**
     * A new light starts powered on. Unlike the value setters, setPower leaves mModify as it is.
     */
    boolean mPower = true;
    boolean mModify;
    /**
     * A free slot for a caller's object. The multi-channel socket tests find the light's channel
     * here.
     */
    Object mTag;
    String mIp = "";
    int mPort;
    /**
     * Empty strings rather than null, so LightManager.addLight can call equals on the MAC of a
     * fresh light without a null check.
     */
    String mMacAddr = "";
    String mName = "";

    public short getId() {
        return mId;
    }

    public void setId(short id) {
        mId = id;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getChannCount() {
        return mChannCount;
    }

    public void setChannCount(int channCount) {
        mChannCount = channCount;
    }

    public byte getBrightness() {
        return mBrightness;
    }

    public void setBrightness(byte brightness) {
        mBrightness = brightness;
        mModify = true;
    }

    public byte getCCT() {
        return mCCT;
    }

    public void setCCT(byte cct) {
        mCCT = cct;
        mModify = true;
    }

    public byte getHue() {
        return mHue;
    }

    public void setHue(byte hue) {
        mHue = hue;
        mModify = true;
    }

    public byte getCct5600K() {
        return mHue;
    }

    public void setCct5600K(byte cct5600K) {
        // Writes the same field as setHue, so setting one changes what the other getter returns.
        mHue = cct5600K;
        mModify = true;
    }

    public boolean isPower() {
        return mPower;
    }

    public void setPower(boolean power) {
        mPower = power;
    }

    public boolean isModify() {
        return mModify;
    }

    public void setModify(boolean modify) {
        mModify = modify;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public String getIp() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getMacAddr() {
        return mMacAddr;
    }

    public void setName(String name) {
        mName = name;
    }
}
