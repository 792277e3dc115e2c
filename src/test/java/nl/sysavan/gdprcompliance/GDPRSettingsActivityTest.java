/*
 * Opens the GDPR settings screen as a user would, through the app's SettingsActivity after a
 * supermarket login. It checks which consent cards show, that back keeps the user on the screen
 * until they save, and that saving stores the switches. It also checks that turning crash reports
 * off asks to restart the app through LoadingActivity.
 */
package nl.sysavan.gdprcompliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.LoadingActivity;
import com.sysavan.afgeprijsdstore.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GDPRSettingsActivityTest extends ShopTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsShowTheUsedConsentsAndSaveTheSwitches() throws Exception {
        GDPRSettingsActivity gdpr = openFromSettings();

        assertEquals(View.VISIBLE, gdpr.findViewById(R.id.fabric_card).getVisibility());
        assertEquals(View.VISIBLE, gdpr.findViewById(R.id.analytics_card).getVisibility());
        // Only the consents in use get a card; the location and push cards are GONE and take no
        // space.
        assertEquals(View.GONE, gdpr.findViewById(R.id.location_card).getVisibility());
        assertEquals(View.GONE, gdpr.findViewById(R.id.push_card).getVisibility());
        SwitchCompat analytics = gdpr.findViewById(R.id.analyticsConsentSwitch);
        // Both switches start on, reflecting the consents stored before any answer.
        assertTrue(analytics.isChecked());
        assertTrue(((SwitchCompat) gdpr.findViewById(R.id.fabricConsentSwitch)).isChecked());

        // Back does not leave without saving
        gdpr.onBackPressed();
        assertFalse(gdpr.isFinishing());
        assertEquals(app.getString(R.string.press_to_save), ShadowToast.getTextOfLatestToast());

        // One click turns analytics off; the save that follows stores it, while the untouched
        // Fabric switch stays allowed.
        analytics.performClick();
        gdpr.findViewById(R.id.settings_save_button).performClick();
        assertTrue(gdpr.isFinishing());
        assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(GDPRHelper.canUseAnalytics(app));
        assertTrue(GDPRHelper.canUseFabric(app));

        // A new screen reads the saved value back, so the switch comes up off.
        GDPRSettingsActivity again = openFromSettings();
        assertFalse(((SwitchCompat) again.findViewById(R.id.analyticsConsentSwitch)).isChecked());
    }

    @Test
    public void turningCrashReportsOffRestartsTheApp() throws Exception {
        GDPRSettingsActivity gdpr = openFromSettings();

        gdpr.findViewById(R.id.fabricConsentSwitch).performClick();
        gdpr.findViewById(R.id.settings_save_button).performClick();
        // Save stores the Fabric refusal at once, before the restart dialog is answered.
        assertFalse(GDPRHelper.canUseFabric(app));
        // Turning Fabric off brings up a restart dialog instead of finishing at once; its positive
        // button does the restart.
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(gdpr.isFinishing());
        Intent launch = shadowOf(gdpr).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP closes the screens above LoadingActivity if it is already in the
        // task, as a restart needs.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private static GDPRSettingsActivity openFromSettings() throws InterruptedException {
        // The intent logIn returns is not used here, since SettingsActivity is built without one.
        logIn("supermarkt", "super123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings item's id is in the app's R class; the unqualified R here is this package's
        // and holds the GDPR screen's ids.
        settings.findViewById(com.sysavan.afgeprijsdstore.R.id.gdpr_settings).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(GDPRSettingsActivity.class, intent).setup().get();
    }
}
