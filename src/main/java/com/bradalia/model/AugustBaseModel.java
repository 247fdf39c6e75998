/*
 * A HashMap of JSON-style values whose String lookups go through findValue, which subclasses
 * override to derive values such as image URLs. Only get is routed this way, so containsKey and
 * iteration still see just the raw entries. toString prints the map as JSON indented by two
 * spaces.
 */
package com.bradalia.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AugustBaseModel extends HashMap<String, Object> {
    public AugustBaseModel() {
    }

    /**
     * Renders the model as indented JSON.
     */
    public String toString() {
        JSONObject obj = new JSONObject(this);

        String jsonStr = null;
        // Returns null when the JSON conversion fails.
        try {
            jsonStr = obj.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    public AugustBaseModel(Map<String, Object> map) {
        super();

        if (map != null) {
            putAll(map);
        }
    }

    public Object get(String id) {
        return findValue(id);
    }

    @Override
    public Object get(Object key) {
        if (key instanceof String) {
            return get((String) key);
        }
        return super.get(key);
    }

    protected Object findValue(String name) {
        return super.get(name);
    }
}
