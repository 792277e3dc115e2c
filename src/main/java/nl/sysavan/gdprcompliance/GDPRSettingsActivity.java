/*
 * Lets the user review and change stored consent values on a settings screen. The caller's extras
 * choose which setting cards are visible. setUpSwitch loads the current values into fields, sets
 * the switches and then attaches listeners that only update those fields. Nothing is written until
 * the save button runs saveSettings, which stores all five keys. When the use_fabric consent goes
 * from on to off, a dialog explains the crash-report restart and relaunches the app on OK;
 * otherwise the screen shows a toast and closes.
 */
package nl.sysavan.gdprcompliance;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

public class GDPRSettingsActivity extends AppCompatActivity {
    /**
     * Snapshot of use_fabric taken at load; saveSettings compares it with canUseFabric to detect a
     * change from on to off.
     */
    boolean oldUseFabric;
    /**
     * Working copies of the five stored consent values, changed by the switch listeners and
     * written back together on save. canUsePersonalData has no switch, so it is saved with the
     * value it was loaded with.
     */
    boolean canUseFabric;
    boolean canUseAnalytics;
    boolean canUseLocation;
    boolean canUsePersonalData;
    boolean canUsePush;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_settings);

        // Only the five known keys are acted on; any other extra is ignored. A card whose key is
        // absent keeps its visibility from the layout.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                switch (key) {
                    case "gdpr.settings.hasfabric":
                    case "gdpr.settings.analytics":
                    case "gdpr.settings.datarequest":
                    case "gdpr.settings.location":
                    case "gdpr.settings.push":
                        // getBoolean yields false when the extra is not a boolean, which hides
                        // that card.
                        showSettingsCard(key, getIntent().getExtras().getBoolean(key));
                        break;
                }
            }
        }
        // Switches are set up after card visibility, independent of it, so hidden cards still hold
        // the loaded values and save them.
        setUpSwitch();

        findViewById(R.id.settings_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        });
    }

    /**
     * The superclass is not called, so Back only shows a toast; the screen is left by saving.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, R.string.press_to_save, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps each extras key to one card and shows it for true or removes it from layout for false.
     * The datarequest key is accepted but changes no view.
     */
    private void showSettingsCard(String key, boolean setVisible) {
        switch (key) {
            case "gdpr.settings.hasfabric":
                if (setVisible) {
                    findViewById(R.id.fabric_card).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.fabric_card).setVisibility(View.GONE);
                }
                break;
            case "gdpr.settings.analytics":
                if (setVisible) {
                    findViewById(R.id.analytics_card).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.analytics_card).setVisibility(View.GONE);
                }
                break;
            case "gdpr.settings.datarequest":
                break;
            case "gdpr.settings.location":
                if (setVisible) {
                    findViewById(R.id.location_card).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.location_card).setVisibility(View.GONE);
                }
                break;
            case "gdpr.settings.push":
                if (setVisible) {
                    findViewById(R.id.push_card).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.push_card).setVisibility(View.GONE);
                }
                break;
        }
    }

    private void setUpSwitch() {
        canUseFabric = GDPRHelper.getConsentBoolean(this, "gdpr.use_fabric");
        canUseAnalytics = GDPRHelper.getConsentBoolean(this, "gdpr.use_analytics");
        canUseLocation = GDPRHelper.getConsentBoolean(this, "gdpr.save_location");
        canUsePersonalData = GDPRHelper.getConsentBoolean(this, "gdpr.use_personal_data");
        canUsePush = GDPRHelper.getConsentBoolean(this, "gdpr.use_push");
        // Taken after loading and before any listener exists, so it always holds the value stored
        // when the screen opened.
        oldUseFabric = canUseFabric;

        ((SwitchCompat) findViewById(R.id.fabricConsentSwitch)).setChecked(canUseFabric);
        ((SwitchCompat) findViewById(R.id.analyticsConsentSwitch)).setChecked(canUseAnalytics);
        ((SwitchCompat) findViewById(R.id.locationConsentSwitch)).setChecked(canUseLocation);
        ((SwitchCompat) findViewById(R.id.pushConsentSwitch)).setChecked(canUsePush);

        ((SwitchCompat) findViewById(R.id.fabricConsentSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Each listener only copies the switch state into its field; storing waits for
                // saveSettings, so toggling and then pressing Back leaves stored values unchanged.
                if (checked) {
                    canUseFabric = true;
                } else {
                    canUseFabric = false;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.analyticsConsentSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    canUseAnalytics = true;
                } else {
                    canUseAnalytics = false;
                }
            }
        });


        ((SwitchCompat) findViewById(R.id.locationConsentSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    canUseLocation = true;
                } else {
                    canUseLocation = false;
                }
            }
        });

        ((SwitchCompat) findViewById(R.id.pushConsentSwitch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    canUsePush = true;
                } else {
                    canUsePush = false;
                }
            }
        });
    }

    /**
     * All five values are stored before the fabric check, so they are already saved even if the
     * user later cancels the warning dialog.
     */
    private void saveSettings() {
        GDPRHelper.storeConsentBoolean(this, "gdpr.use_fabric", canUseFabric);
        GDPRHelper.storeConsentBoolean(this, "gdpr.use_analytics", canUseAnalytics);
        GDPRHelper.storeConsentBoolean(this, "gdpr.save_location", canUseLocation);
        GDPRHelper.storeConsentBoolean(this, "gdpr.use_personal_data", canUsePersonalData);
        GDPRHelper.storeConsentBoolean(this, "gdpr.use_push", canUsePush);
        // Example: loaded true, switch turned off, so true && !false takes the warning path.
        // Loaded false and turned on, or unchanged, gives the toast and finish.
        if (oldUseFabric && !canUseFabric) {
            showWarningPopup();
        } else {
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Asks before restarting; only OK finishes and relaunches.
     */
    private void showWarningPopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
                .setMessage(R.string.crash_report_restart)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(GDPRSettingsActivity.this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
                        // The activity is finished first, then the package's launch activity is
                        // started with CLEAR_TOP so the app comes back from its entry screen.
                        finish();
                        // Relaunch the app so the changed crash report setting takes effect
                        PackageManager pm = getBaseContext().getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel keeps the screen open with the values already stored; since
                    // oldUseFabric is unchanged, pressing save again shows this dialog again.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
