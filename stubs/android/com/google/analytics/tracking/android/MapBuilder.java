// Stand-in for Google Analytics v3's MapBuilder: builds a hit's field map (measurement protocol keys).
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<>();

    /** "&t" = "event", "&ec" category, "&ea" action, "&el" label, "&ev" value (null ones left out). */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action)
                .put("&el", label).put("&ev", value == null ? null : value.toString());
    }

    /** "&t" = "timing", "&utc" category, "&utt" interval (ms), "&utv" name, "&utl" label. */
    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder().put("&t", "timing").put("&utc", category)
                .put("&utt", intervalInMilliseconds == null ? null : intervalInMilliseconds.toString())
                .put("&utv", name).put("&utl", label);
    }

    private MapBuilder put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(map);
    }
}
