// Stand-in for Crashlytics' core: log lines go to logcat and to loggedLines (for tests), nowhere else.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrashlyticsCore {

    /** Every line logged, as "tag: message" (or the message alone); tests may read and clear it. */
    public static final List<String> loggedLines = Collections.synchronizedList(new ArrayList<String>());

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, String.valueOf(message));
        loggedLines.add(tag + ": " + message);
    }

    public void log(String message) {
        loggedLines.add(message);
    }
}
