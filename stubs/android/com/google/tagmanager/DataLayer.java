// Stand-in for Google Tag Manager v3's DataLayer: keeps the pushed maps in memory (no tags fire).
package com.google.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    private final List<Map<String, Object>> pushed = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /** Keys and values alternate: mapOf("event", "screenVisible", "screenName", "Loading Screen"). */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public void push(Map<String, Object> update) {
        pushed.add(new HashMap<>(update));
    }

    /** The maps pushed so far, in order (for tests). */
    public List<Map<String, Object>> getPushed() {
        return pushed;
    }
}
