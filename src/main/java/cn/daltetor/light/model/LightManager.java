/*
 * Lights are found by linear search, by id for lookups and by MAC when a scan reports a
 * controller. getLights returns the live list, so callers who change it change the manager. Ids
 * come from the list size at the moment of adding.
 */
package cn.daltetor.light.model;

import android.content.Context;

import cn.daltetor.light.socket.LightProtocol;

import java.util.ArrayList;

/**
 * Holds one list of lights; the screens page over it, scenes and sockets change the same list.
 */
public class LightManager {
    protected ArrayList<Light> mLightList = new ArrayList<Light>();

    /**
     * Neither argument is kept, and every manager starts with an empty list.
     */
    public LightManager(Context context, boolean singleChannel) {
    }

    public ArrayList<Light> getLights() {
        return mLightList;
    }

    public int getLightCount() {
        return mLightList.size();
    }

    public Light getLight(int index) {
        return mLightList.get(index);
    }

    public void add(Light light) {
        mLightList.add(light);
    }

    public Light findLight(short id) {
        int index = findIndexById(id);
        // Returns null when no light has this id.
        return index < 0 ? null : mLightList.get(index);
    }

    public int findIndexById(short id) {
        for (int i = 0; i < mLightList.size(); i++) {
            // If two lights share an id, the first match wins.
            if (mLightList.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * The light with this MAC gets the new IP; otherwise a new light is appended with the next id.
     * The first argument (the scan passes 255) fits no member of Light and is not used.
     */
    public Light addLight(byte unused, String mac, String ip) {
        for (Light light : mLightList) {
            // A MAC that is already known keeps its light, id and values, and only its address
            // changes.
            if (light.getMacAddr().equals(mac)) {
                light.mIp = ip;
                return light;
            }
        }
        Light light = new Light();
        // The id is the size plus one, so with two lights listed the next one gets id 3.
        light.setId((short) (mLightList.size() + 1));
        light.mMacAddr = mac;
        light.mIp = ip;
        mLightList.add(light);
        return light;
    }

    /**
     * The scene text: each light's getLightData followed by a comma, so that once the text is
     * split on ',' every light takes protocol.mLightItemCount fields, its id at 1, 7, 13 ...
     */
    public String getLightsData(LightProtocol protocol) {
        StringBuilder data = new StringBuilder();
        for (Light light : mLightList) {
            // The trailing comma after the last light leaves an empty final field, which
            // String.split drops.
            data.append(protocol.getLightData(light)).append(',');
        }
        return data.toString();
    }
}
