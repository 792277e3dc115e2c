// Stand-in for Google Tag Manager v3's TagManager: a logger and an in-memory data layer, no network.
package com.google.tagmanager;

import android.content.Context;

public class TagManager {

    private static TagManager instance;

    private final Logger logger = new Logger();
    private final DataLayer dataLayer = new DataLayer();

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }
}
