// Stand-in for Google Analytics v3's MapBuilder (not served by any registry): called members only.
// It builds the hit's parameter map.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder put(String key, Object value) {
        if (value != null) map.put(key, String.valueOf(value));
        return this;
    }

    public static MapBuilder createTiming(String category, Long interval, String name, String label) {
        return new MapBuilder().put("&t", "timing").put("&utc", category).put("&utt", interval)
                .put("&utv", name).put("&utl", label);
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
                .put("&el", label).put("&ev", value);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().put("&t", "appview");
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
