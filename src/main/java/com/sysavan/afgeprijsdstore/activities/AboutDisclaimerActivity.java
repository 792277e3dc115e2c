/*
 * Renders one HTML field of the server's info reply as clickable text. onCreate picks the field
 * from the intent, shows any copy kept in shared preferences, then starts GetAppDisclaimerTask.
 * The task's reply comes back through processFinish, and both paths go through showText, which
 * unwraps the array and replaces the text only when the chosen field is present.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.GetAppDisclaimerTask;
import com.sysavan.afgeprijsdstore.models.AppDisclaimer;
import com.sysavan.afgeprijsdstore.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the disclaimer (extra "disclaimer" = "1") or the about text ("2") from the server's info
 * node. The last stored copy is shown at once and replaced when the fresh one arrives.
 */
public class AboutDisclaimerActivity extends SlidingFragmentActivity implements AsyncResponse {

    private static final String TAG = AboutDisclaimerActivity.class.getSimpleName();
    /**
     * Tags this screen's request so processFinish can tell its reply from other AsyncResponse
     * results; replies with any other provider are ignored.
     */
    private static final int PROVIDER_DISCLAIMER = 1;

    private boolean showDisclaimer;
    private TextView contentText;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_disclaimer);

        Utils.setUpSlidingMenu(this);

        // Any value other than "1", including a missing extra, selects the about text.
        showDisclaimer = "1".equals(getIntent().getStringExtra("disclaimer"));

        TextView screenTitle = (TextView) findViewById(R.id.screen_header_title);
        screenTitle.setText(showDisclaimer ? "Disclaimer" : "Over ons");

        // Must be looked up before the showText call below, which writes into it.
        contentText = (TextView) findViewById(R.id.about_disclaimer_text);
        // Without this, links in the HTML from Html.fromHtml would show but not respond to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

        // GetAppDisclaimerTask calls back only with a usable reply, so the stored copy stays
        // on screen when the load fails.
        String storedJson = getSharedPreferences("AfgeprijsdShop_Preferences", Context.MODE_PRIVATE)
                .getString("app_disclaimer_json", null);
        if (storedJson != null) {
            showText(storedJson);
        }

        new GetAppDisclaimerTask(this, this, PROVIDER_DISCLAIMER).execute();
    }

    @Override
    public void processFinish(String output, int provider) {
        if (provider == PROVIDER_DISCLAIMER) {
            showText(output);
        }
    }

    private void showText(String json) {
        try {
            // The reply is a one-element array; a bare object is accepted too
            JsonElement element = new JsonParser().parse(json);
            if (element.isJsonArray()) {
                // An empty array leaves whatever text is already shown, such as the stored copy.
                if (element.getAsJsonArray().size() == 0) {
                    return;
                }
                element = element.getAsJsonArray().get(0);
            }
            AppDisclaimer appDisclaimer = new Gson().fromJson(element, AppDisclaimer.class);
            String html = showDisclaimer ? appDisclaimer.getDisclaimer_message() : appDisclaimer.getOver_message();
            // A reply lacking the chosen field also keeps the previous text instead of blanking
            // it.
            if (html != null) {
                contentText.setText(Html.fromHtml(html));
            }
        } catch (JsonParseException e) {
            Log.e(TAG, "showText: could not read " + json, e);
        }
    }
}
