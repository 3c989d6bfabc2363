/*
 * Saving, listing and replaying work on the same preferences. createScene stores the text and
 * reloads the list, and load(Context) rebuilds the names in sorted order. load with a name parses
 * the text back into lights through the socket manager's protocol and sends each one.
 */
package cn.daltetor.light.model;

import android.content.Context;
import android.content.SharedPreferences;

import cn.daltetor.light.protocol.NanguanLightManager;
import cn.daltetor.light.socket.LightProtocol;
import cn.daltetor.light.socket.SocketManager;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Scenes are kept in SharedPreferences, name to the text of LightManager.getLightsData, so they
 * last across restarts. getList is always the same list; load(Context) refills it in place.
 */
public class SceneManager {
    static final String PREFS = "scenes";
    ArrayList<LightScene> mList = new ArrayList<LightScene>();

    public ArrayList<LightScene> getList() {
        return mList;
    }

    SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void load(Context context) {
        mList.clear();
        // The TreeSet sorts the names alphabetically, since getAll gives them in no fixed order.
        for (String name : new TreeSet<String>(prefs(context).getAll().keySet())) {
            mList.add(new LightScene(name));
        }
    }

    public boolean createScene(Context context, String name, String info) {
        // A name that is already stored is refused, and the old scene stays as it was.
        if (prefs(context).contains(name))
            return false;
        prefs(context).edit().putString(name, info).commit();
        load(context);
        return true;
    }

    /**
     * Each light of the scene is found (or made, in the channel's mode) in lightManager, given the
     * saved values and sent.
     */
    public boolean load(Context context, String name, SocketManager socketManager, LightManager lightManager) {
        String info = prefs(context).getString(name, null);
        if (info == null)
            return false;
        LightProtocol protocol = socketManager.getProtocol();
        String[] parts = info.split(",");
        // The loop needs at least five fields from pos onward, and parseLightData must return
        // where the next light starts or the loop never ends. With six fields per light and two
        // lights, the split gives fields 0 to 12 (indexes 1, 7 and 13 hold the ids). pos goes 1,
        // then 7, then 13, where 13 + 4 = 17 is not below 13, so the loop stops.
        for (int pos = 1; pos + 4 < parts.length;) {
            Light light = protocol.createLightFromData(lightManager, parts, pos);
            // The manager's current mode is set before parseLightData reads the saved values.
            if (lightManager instanceof NanguanLightManager)
                light.setMode(((NanguanLightManager) lightManager).getMode());
            pos = protocol.parseLightData(light, parts, pos);
            // Each light is sent as soon as it is parsed, so a text that is cut short still sends
            // the lights before the cut.
            socketManager.updateLightState(light);
        }
        return true;
    }

    public boolean play(Context context, String name, SocketManager socketManager) {
        return load(context, name, socketManager, socketManager.getLightManager());
    }

    public void deleteScene(Context context, LightScene scene) {
        prefs(context).edit().remove(scene.getName()).commit();
        // remove matches by map equality, so any LightScene with the same name removes the first
        // entry with that name.
        mList.remove(scene);
    }
}
