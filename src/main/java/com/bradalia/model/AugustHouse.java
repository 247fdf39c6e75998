/*
 * Wraps a house's property map and keeps a process-wide cache keyed by ids the caller chooses.
 * findValue reads imageUrl from the url entry directly inside imageInfo, one level shallower than
 * AugustGuest. Other keys, thumbnailUrl included, come from the plain map.
 */
package com.bradalia.model;

import java.util.HashMap;
import java.util.Map;

public class AugustHouse extends AugustImage {

    // Property names
    public static final String ID = "HouseID";
    public static final String NAME = "HouseName";
    public static final String TYPE = "type";

    static Map<String, AugustHouse> g_houseCache = new HashMap<String,AugustHouse>();

    public AugustHouse(Map map) {
        super(map);
    }

    public String getID() {
        return (String)get(ID);
    }

    public String getName() {
        return (String) get(NAME);
    }


    public static AugustHouse find(String id) {
        return g_houseCache.get(id);
    }

    /**
     * Overwrites any house already cached under the key and returns the value given.
     */
    public static AugustHouse save(String key, AugustHouse value) {
        g_houseCache.put(key, value);
        return value;
    }

    public static void empty() {
        g_houseCache.clear();
    }

    @Override
    protected Object findValue(String name) {
        Object o = null;
        if (name.equals(AugustImage.IMAGE_URL)) {
            Map map = getImageInfo();
            if (map != null) {
                o = map.get("url");
            }
        }

        if (o == null) {
            return super.findValue(name);
        }
        return o;
    }
}
