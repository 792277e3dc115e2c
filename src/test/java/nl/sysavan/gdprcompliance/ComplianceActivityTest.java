/*
 * Tests the first-run consent screen. Consenting or refusing records that the screen was seen, and
 * the stored answers decide whether LoadingActivity later sends an analytics hit and starts the
 * Crashlytics kit. The @Before step starts the app and empties EasyTracker.sentHits and
 * Fabric.startedKits, the lists the tests read to see what was sent or started. GDPRHelper reads
 * the stored answers back through the application context.
 */
package nl.sysavan.gdprcompliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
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
        startApp();
        EasyTracker.sentHits.clear();
        Fabric.startedKits.clear();
    }

    @Test
    public void consentScreenShowsOnFirstRunOnlyAndConsentKeepsAnalyticsAndCrashReports() throws Exception {
        Intent mainIntent = logIn("supermarkt", "super123");
        Robolectric.buildActivity(MainActivitySupermarkets.class, mainIntent).setup();
        // The first main screen launches the consent screen; that launch intent is then used to
        // build it, as the app would.
        Intent consentIntent = started(ComplianceActivity.class);

        ComplianceActivity consent = Robolectric.buildActivity(ComplianceActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.consent_button).performClick();
        assertTrue(consent.isFinishing());
        assertTrue(GDPRHelper.getConsentBoolean(app, "gdpr.has_seen"));
        // Answered once more, it stays seen
        Robolectric.buildActivity(ComplianceActivity.class).setup().get().findViewById(R.id.consent_button).performClick();
        assertTrue(GDPRHelper.getConsentBoolean(app, "gdpr.has_seen"));

        // Reusing mainIntent keeps the same login, so the only change from the first build is the
        // recorded answer.
        Robolectric.buildActivity(MainActivitySupermarkets.class, mainIntent).setup();
        assertNull(started(ComplianceActivity.class));

        // Clears the hits from the screens opened above, so index 0 is the hit LoadingActivity
        // sends.
        EasyTracker.sentHits.clear();
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // &cd is the hit's screen-name parameter, expected to be the activity's class name.
        assertEquals(LoadingActivity.class.getName(), EasyTracker.sentHits.get(0).get("&cd"));
        assertTrue(Fabric.getKit(Crashlytics.class) != null);
    }

    @Test
    public void refusingStopsAnalyticsAndCrashReports() throws Exception {
        ComplianceActivity consent = Robolectric.buildActivity(ComplianceActivity.class).setup().get();

        // Cancel in the warning changes nothing
        consent.findViewById(R.id.no_consent_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the button posted to the main looper before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isFinishing());
        // Cancelling leaves analytics allowed: before any answer, canUseAnalytics reports true.
        assertTrue(GDPRHelper.canUseAnalytics(app));

        consent.findViewById(R.id.no_consent_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(consent.isFinishing());
        assertTrue(GDPRHelper.getConsentBoolean(app, "gdpr.has_seen"));
        // A refusal turns every listed consent key off, not only analytics and Fabric.
        for (String key : new String[]{"gdpr.use_fabric", "gdpr.save_location", "gdpr.use_personal_data", "gdpr.use_analytics", "gdpr.use_push"}) {
            assertFalse(key, GDPRHelper.getConsentBoolean(app, key));
        }
        // Refused once more, it stays seen
        Robolectric.buildActivity(ComplianceActivity.class).setup().get().findViewById(R.id.no_consent_label).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GDPRHelper.getConsentBoolean(app, "gdpr.has_seen"));

        Robolectric.buildActivity(LoadingActivity.class).setup();
        // The @Before step emptied both lists, so empty lists mean nothing sent a hit or started a
        // kit since then, LoadingActivity included.
        assertTrue(EasyTracker.sentHits.isEmpty());
        assertTrue(Fabric.startedKits.isEmpty());
    }
}
