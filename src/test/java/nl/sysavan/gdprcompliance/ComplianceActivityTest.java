package nl.sysavan.gdprcompliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.sysavan.afgeprijsdstore.AppSteps;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.LoadingActivity;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;

import io.fabric.sdk.android.Fabric;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ComplianceActivityTest extends ShopTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetHitsAndKits() throws Exception {
        AppSteps.startApp();
        EasyTracker.sentHits.clear();
        Fabric.startedKits.clear();
    }

    @Test
    public void consentScreenShowsOnFirstRunOnlyAndConsentKeepsAnalyticsAndCrashReports() throws Exception {
        Intent mainIntent = logIn("supermarkt", "super123");
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, mainIntent).setup().get();
        Intent consentIntent = startedConsentScreen(home);

        ComplianceActivity consent = Robolectric.buildActivity(ComplianceActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.consent_button).performClick();
        assertTrue(consent.isFinishing());
        assertTrue(GDPRHelper.getConsentBoolean(app, "gdpr.has_seen"));

        MainActivitySupermarkets again = Robolectric.buildActivity(MainActivitySupermarkets.class, mainIntent).setup().get();
        assertNull(startedConsentScreen(again));

        EasyTracker.sentHits.clear();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertEquals(LoadingActivity.class.getName(), EasyTracker.sentHits.get(0).get("&cd"));
        assertTrue(Fabric.getKit(Crashlytics.class) != null);
    }

    @Test
    public void refusingStopsAnalyticsAndCrashReports() throws Exception {
        ComplianceActivity consent = Robolectric.buildActivity(ComplianceActivity.class).setup().get();

        // Cancel in the warning changes nothing
        consent.findViewById(R.id.no_consent_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isFinishing());
        assertTrue(GDPRHelper.canUseAnalytics(app));

        consent.findViewById(R.id.no_consent_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(consent.isFinishing());
        assertTrue(GDPRHelper.getConsentBoolean(app, "gdpr.has_seen"));
        for (String key : new String[]{"gdpr.use_fabric", "gdpr.save_location", "gdpr.use_personal_data", "gdpr.use_analytics", "gdpr.use_push"}) {
            assertFalse(key, GDPRHelper.getConsentBoolean(app, key));
        }

        Robolectric.buildActivity(LoadingActivity.class).setup();
        assertTrue(EasyTracker.sentHits.isEmpty());
        assertTrue(Fabric.startedKits.isEmpty());
    }

    /** The consent screen among the screens the activity started, or null. */
    private static Intent startedConsentScreen(Activity activity) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(ComplianceActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}
