// Stand-in for Crashlytics: a Fabric kit that keeps log lines in memory and reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The started kit, or an idle one when Fabric was not started (e.g. without consent). */
    public static Crashlytics getInstance() {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        return crashlytics != null ? crashlytics : new Crashlytics();
    }

    public static void log(String message) {
        getInstance().core.log(message);
    }
}
