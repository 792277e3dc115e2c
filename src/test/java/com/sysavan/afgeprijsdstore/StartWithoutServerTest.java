/*
 * Starts the loading screen without starting any server for it, since this class does not extend
 * ShopTestBase, and checks that the app answers the failed start with the not-connected dialog.
 */
package com.sysavan.afgeprijsdstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.activities.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @Test
    public void startShowsNotConnectedDialogWhenNoServerAnswers() throws Exception {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        // Runs the main looper's clock in 50 ms steps for up to 20 seconds until some dialog
        // appears, because the failed request reports back through work posted to the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The alert's text sits in the platform's android.R.id.message view, so it is compared
        // with the app's not_connected string.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_connected), message.getText().toString());
    }
}
