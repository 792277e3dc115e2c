package nl.sysavan.gdprcompliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Stores the GDPR consent choices in a preferences file of its own and opens the consent
 * screens. A consent key is true until the user refuses it; "gdpr.has_seen" is false until the
 * consent screen has been answered.
 */
public class GDPRHelper {

    private static final String PREFERENCES_NAME = "gdpr_compliance";
    private static final String KEY_HAS_SEEN = "gdpr.has_seen";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getConsentBoolean(Context context, String key) {
        // Consent defaults to given, the has_seen flag to not seen
        return getPreferences(context).getBoolean(key, !KEY_HAS_SEEN.equals(key));
    }

    public static void storeConsentBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean canUseFabric(Context context) {
        return getConsentBoolean(context, "gdpr.use_fabric");
    }

    public static boolean canUseAnalytics(Context context) {
        return getConsentBoolean(context, "gdpr.use_analytics");
    }

    /**
     * Opens the settings screen; the bundle's "gdpr.settings.*" flags become the intent extras
     * that decide which cards it shows.
     */
    public static void startGDPRSettingActivityWithBundle(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, GDPRSettingsActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the consent screen when the user has not answered it yet. Returns whether it was
     * opened.
     */
    public static boolean shouldShowGDPRActivity(Activity activity) {
        if (!getConsentBoolean(activity, KEY_HAS_SEEN)) {
            activity.startActivity(new Intent(activity, ComplianceActivity.class));
            return true;
        }
        return false;
    }
}
