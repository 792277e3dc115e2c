// Stand-in for Fabric: Fabric.with records the kits it is given (one of each class); nothing is sent.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    /** The kits started so far, in order; tests may read and clear it. */
    public static final List<Kit> startedKits = Collections.synchronizedList(new ArrayList<Kit>());

    private static final Fabric instance = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        synchronized (startedKits) {
            for (Kit kit : kits) {
                if (getKit(kit.getClass()) == null) {
                    startedKits.add(kit);
                }
            }
        }
        return instance;
    }

    /** The started kit of this class, or null. */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        synchronized (startedKits) {
            for (Kit kit : startedKits) {
                if (kit.getClass() == kitClass) {
                    return kitClass.cast(kit);
                }
            }
        }
        return null;
    }
}
