/*
 * Runs the consent screen that the user answers before the app goes on. Agreeing records only that
 * the screen was seen and closes it. The privacy button opens the policy link in whatever app
 * handles it. Tapping the no-consent label opens a confirm dialog: confirming writes false to the
 * five consent keys, marks the screen as seen and closes it, while cancelling changes nothing. The
 * two explanation texts are built from HTML string resources.
 */
package nl.sysavan.gdprcompliance;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class ComplianceActivity extends AppCompatActivity {
    private static final String TAG = "ComplianceActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_main);

        // Agreeing does not write any of the five consent keys, so each keeps whatever value
        // GDPRHelper already returns for it; only the seen flag changes.
        findViewById(R.id.consent_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: clicked GDPR consent button");

                // The screen has been answered, whatever was stored before.
                GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.has_seen", true);

                finish();
            }
        });

        findViewById(R.id.privacy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: clicked policy  button");
                // The policy address comes from a string resource, so the link can be changed
                // without touching code; the system picks the app that shows it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.gdpr_privacy_policy_url)));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.no_consent_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWarningPopup();
            }
        });

        // The text resources are parsed as HTML, so markup in them shows as styled text rather
        // than as literal tags.
        TextView whatContent = findViewById(R.id.whatContent);
        whatContent.setText(Html.fromHtml(getString(R.string.gdpr_what_content)));
        TextView whyContent = findViewById(R.id.whyContent);
        whyContent.setText(Html.fromHtml(getString(R.string.gdpr_why_content)));
    }


    /**
     * Builds a two-button confirm dialog so that refusing takes a second step; only the positive
     * button stores anything or leaves the screen.
     */
    private void showWarningPopup() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning)
                .setMessage(R.string.gdpr_disagree)
                .setPositiveButton(R.string.dont_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining writes false to all five consent keys before has_seen is
                        // set and the screen closes.
                        GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.use_fabric", false);
                        GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.save_location",  false);
                        GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.use_personal_data",  false);
                        GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.use_analytics",  false);
                        GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.use_push",  false);

                        GDPRHelper.storeConsentBoolean(ComplianceActivity.this, "gdpr.has_seen", true);

                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel stores nothing and leaves the activity open, so the user can still
                    // agree or read the policy.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
