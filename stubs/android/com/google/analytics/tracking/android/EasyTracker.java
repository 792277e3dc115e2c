// Stand-in for Google Analytics v3's EasyTracker: records the hits in memory and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {

    /** Every hit "sent", in order (fields set with set() included); tests may read and clear it. */
    public static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<>();

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /** Records a screen view ("&t" = "appview", "&cd" = the activity's class name). */
    public void activityStart(Activity activity) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "appview");
        hit.put("&cd", activity.getClass().getName());
        send(hit);
    }

    public void activityStop(Activity activity) {
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        sentHits.add(hit);
    }
}
