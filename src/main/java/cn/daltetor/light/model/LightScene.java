/*
 * A one-entry map, so the list adapter can read the scene's name by key. getName casts that entry
 * back to String.
 */
package cn.daltetor.light.model;

import java.util.HashMap;

/**
 * A stored scene as SceneActivity's SimpleAdapter shows it: its name under the key "name".
 */
public class LightScene extends HashMap<String, Object> {
    public LightScene(String name) {
        put("name", name);
    }

    public String getName() {
        return (String) get("name");
    }
}
