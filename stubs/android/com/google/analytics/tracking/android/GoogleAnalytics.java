// Stand-in for Google Analytics v3's GoogleAnalytics: only its logger, which keeps its level.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }
}
