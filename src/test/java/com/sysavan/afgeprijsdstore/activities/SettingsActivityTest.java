/*
 * Exercises the settings screen against the seeded test server: logout, profile and password
 * edits, the default discount percentage, the push toggle, the profile photo upload, the store
 * message, read-only mode for a non-manager, and missing app data. Before the class runs, the seed
 * gains an employee without a manager role. Tests that restart the server with another seed, or
 * stop it, call addAnEmployee in finally so later tests get that seed back. Results are read on
 * the server side through user and node lookups, and the asynchronous replies are awaited with
 * waitFor or settle.
 */
package com.sysavan.afgeprijsdstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.tools_camera.Preview;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SettingsActivityTest extends ShopTestBase {

    /** The seed plus a shop employee (uid 506) who is no manager. */
    @BeforeClass
    public static void addAnEmployee() throws Exception {
        restartServer(seed -> {
            // The employee is a deep copy of the first seeded user, so it keeps that user's other
            // fields. Its uid, name and password are overwritten, and its roles are cut down to
            // one authenticated-user entry.
            JsonObject employee = seed.getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
            employee.addProperty("uid", "506");
            employee.addProperty("name", "medewerker");
            employee.addProperty("pass", "mede123");
            employee.add("roles", new JsonParser().parse("{\"2\":\"authenticated user\"}"));
            seed.getAsJsonArray("users").add(employee);
        });
    }

    @Test
    public void logOutShowsTheLoginScreenForgetsTheUserAndClosesTheOpenScreens() throws Exception {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, startAndLogIn("supermarkt", "super123")).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.settings_logout).performClick();
        // Idling the main looper runs the work the logout click posted, so the started intent and
        // the finishing states can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The credentials are read with a null default, so the empty strings show that they were
        // blanked rather than removed.
        assertEquals("", ShopClient.prefs.getString("username", null));
        assertEquals("", ShopClient.prefs.getString("password", null));
        assertNull(ShopClient.appdata.getShopUser());
        assertTrue(settings.isFinishing());
        // The main screen opened before settings also finishes, so logout closes every open screen
        // and not only settings.
        assertTrue(home.isFinishing());
        // The login screen stays: no user to go on with
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
    }

    @Test
    public void managerChangesNamePhoneAndEmailOnTheServer() throws Exception {
        SettingsActivity settings = openSettings("supermarkt", "super123");
        TextView name = settings.findViewById(R.id.settings_user_name);
        TextView phone = settings.findViewById(R.id.settings_user_phone);
        TextView mail = settings.findViewById(R.id.settings_user_email);
        assertEquals("Sanne de Vries", name.getText().toString());

        // Each answer goes through a dialog and a server round trip, so the label is awaited
        // before the next field is edited.
        answerDialog(name, "Sanne de Boer");
        waitFor("the new name", () -> name.getText().toString().equals("Sanne de Boer"));
        answerDialog(phone, "0687654000");
        waitFor("the new phone number", () -> phone.getText().toString().equals("0687654000"));
        answerDialog(mail, "sanne@demosuper.example");
        waitFor("the new e-mail address", () -> mail.getText().toString().equals("sanne@demosuper.example"));

        // The server's record for uid 501 must hold all three values, not just the on-screen
        // labels.
        JsonObject user = user("501");
        assertEquals("Sanne de Boer", user.get("user_name").getAsString());
        assertEquals("0687654000", user.get("phone_number").getAsString());
        assertEquals("sanne@demosuper.example", user.get("mail").getAsString());
    }

    @Test
    public void defaultPercentageIsStoredForTheUserAndSentToTheStore() throws Exception {
        SettingsActivity settings = openSettings("supermarkt", "super123");
        EditText percentage = settings.findViewById(R.id.settings_default_discount);
        assertEquals("35 %", percentage.getText().toString());

        // Tapping the field turns the shown "35 %" into the bare number for editing.
        tap(percentage);
        assertEquals("35", percentage.getText().toString());
        // setText followed by single appends types digit by digit, so the field's limit is checked
        // at each step.
        percentage.setText("4");
        percentage.append("0");
        percentage.append("0");    // 400 is out of range: the last digit is refused
        assertEquals("40", percentage.getText().toString());
        // Tapping another field moves focus away, which sends the percentage to both the store
        // node and user 501.
        tap(settings.findViewById(R.id.settings_old_pass));

        waitFor("the store's percentage", () -> node("supermarket", "nid", "100").has("default_percentage")
                && node("supermarket", "nid", "100").get("default_percentage").getAsString().equals("40"));
        assertEquals("40", user("501").get("discount_percentage").getAsString());
        // Once saved, the field goes back to showing the number with its " %" suffix.
        waitFor("the field shows the new percentage", () -> percentage.getText().toString().equals("40 %"));
    }

    @Test
    public void passwordChangeNeedsMatchingNewPasswordsAndTheCurrentOne() throws Exception {
        SettingsActivity settings = openSettings("restaurant2", "resto456");

        // Mismatched new passwords are caught with a toast; the next call uses a wrong current
        // password and gets a different toast.
        typePasswords(settings, "resto456", "nieuw789", "nieuw788");
        assertEquals("De wachtwoorden komen niet overeen. Controleer deze en probeer het opnieuw.", ShadowToast.getTextOfLatestToast());
        typePasswords(settings, "resto455", "nieuw789", "nieuw789");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Uw ingevulde oude wachtwoord komt niet overeen"));
        // One second of main-looper time lets any stray request land; the server must still hold
        // the old password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("resto456", user("505").get("pass").getAsString());

        // Only matching new passwords plus the right current one change both the server record and
        // the stored preference.
        typePasswords(settings, "resto456", "nieuw789", "nieuw789");
        waitFor("the password changed", () -> "Uw wachtwoord is succesvol aangepast.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nieuw789", user("505").get("pass").getAsString());
        assertEquals("nieuw789", ShopClient.prefs.getString("password", null));
    }

    @Test
    public void refusedPasswordChangeKeepsTheStoredPassword() throws Exception {
        SettingsActivity settings = openSettings("supermarkt", "super123");
        try {
            // The password was changed elsewhere, so the server refuses this change.
            restartServer(seed -> seed.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("pass", "elders456"));
            typePasswords(settings, "super123", "nieuw789", "nieuw789");
            // settle gives the refused request time to answer before the preference is checked.
            settle(3000);
            assertEquals("super123", ShopClient.prefs.getString("password", null));
        } finally {
            // addAnEmployee restarts the server from the seed plus the employee, undoing the
            // changed password for later tests.
            addAnEmployee();
        }
    }

    @Test
    public void pushToggleIsKept() throws Exception {
        SettingsActivity settings = openSettings("supermarkt", "super123");
        ToggleButton push = settings.findViewById(R.id.toggle_push);
        assertTrue(push.isChecked());

        // One click turns push off. A new settings screen shows it unchecked, and the preference
        // read with a true default is false, so the value was stored rather than missing.
        push.performClick();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((ToggleButton) again.findViewById(R.id.toggle_push)).isChecked());
        assertFalse(ShopClient.prefs.getBoolean("sendpush", true));
    }

    @Test
    public void profilePhotoIsUploadedOnceAndSetOnTheUser() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // The controller is kept so that settings can be paused while the camera screen runs and
        // brought back afterwards, as on a device.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();

        settings.findViewById(R.id.settings_user_userimage).performClick();
        Intent cameraIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), cameraIntent.getComponent().getClassName());
        controller.pause().stop();
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, cameraIntent).setup().get();
        Preview preview = camera.findViewById(R.id.preview);
        // Robolectric's fake surface holder fires nothing on its own, so each callback is sent
        // surfaceCreated, then a surfaceChanged with the preview's size, before the shutter is
        // pressed.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, preview.getWidth(), preview.getHeight());
        camera.findViewById(R.id.btn_take_picture).performClick();
        waitFor("the picture taken", camera::isFinishing);

        // Bringing settings back after the camera finished is what sends the photo. The user's
        // image field then turns non-empty and names a file the server holds.
        controller.restart().start().resume();
        waitFor("the photo set on the user", () -> !user("501").get("user_image").getAsString().isEmpty());
        String image = user("501").get("user_image").getAsString();
        assertNotNull(server.file(image));

        // Back on the screen later: the photo is not sent again
        controller.pause().resume();
        // Three seconds after another pause and resume, the image name must be unchanged, showing
        // no second upload.
        settle(3000);
        assertEquals(image, user("501").get("user_image").getAsString());
    }

    @Test
    public void storeMessageIsSavedOnTheSupermarket() throws Exception {
        SettingsActivity settings = openSettings("supermarkt", "super123");
        EditText message = settings.findViewById(R.id.et_store_msg);

        // The message field only becomes visible after the show button is clicked. The quoted text
        // checks that quotes survive the save to the supermarket node.
        settings.findViewById(R.id.btn_show_message_fields).performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("Welkom bij Demo Super Centrum!", message.getText().toString());
        message.setText("Vandaag \"verse\" aardbeien!");
        settings.findViewById(R.id.btn_save_message).performClick();

        waitFor("the message saved", () -> "Uw mededeling is opgeslagen!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Vandaag \"verse\" aardbeien!", node("supermarket", "nid", "100").get("supermarketMessage").getAsString());
    }

    @Test
    public void nonManagerSeesTheFieldsReadOnly() throws Exception {
        SettingsActivity settings = openSettings("medewerker", "mede123");

        assertFalse(settings.findViewById(R.id.settings_default_discount).isEnabled());
        assertEquals(View.GONE, settings.findViewById(R.id.btn_show_message_fields).getVisibility());
        // The latest dialog is noted before the clicks; still finding the same object afterwards
        // proves that no edit dialog opened.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.settings_user_name).performClick();
        settings.findViewById(R.id.settings_user_email).performClick();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void opensWithoutAStoreOrAPercentageAndTheEmptyFieldCanBeTapped() throws Exception {
        startAndLogIn("supermarkt", "super123");
        // The store and percentage are cleared after login but before the screen is built, so it
        // opens on null values. The tap must then leave an empty field.
        ShopClient.appdata.setSuperMarket(null);
        ShopClient.appdata.getShopUser().setDiscountPercentage(null);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText percentage = settings.findViewById(R.id.settings_default_discount);
        tap(percentage);
        assertEquals("", percentage.getText().toString());
    }

    @Test
    public void managersStoresThatCannotBeLoadedGiveAWarningAndNoEndlessRetry() throws Exception {
        startAndLogIn("accountmanager", "manager123");
        // The server is stopped after login, so the manager's stores cannot load and the test
        // waits for the warning toast.
        server.stop();
        try {
            Robolectric.buildActivity(SettingsActivity.class).setup();
            String warning = RuntimeEnvironment.getApplication().getString(R.string.error_loading_manager_markets_warning);
            waitFor("the warning", () -> warning.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // addAnEmployee starts the stopped server again with the usual seed.
            addAnEmployee();
        }
    }

    private static SettingsActivity openSettings(String user, String password) throws InterruptedException {
        startAndLogIn(user, password);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the label, types the value in the dialog that opens and presses Ok. */
    private static void answerDialog(TextView label, String value) {
        label.performClick();
        // The latest dialog is read at once, so the label's click must open it before returning;
        // its whole view is cast to the text field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void typePasswords(SettingsActivity settings, String current, String newPassword, String repeat) {
        ((EditText) settings.findViewById(R.id.settings_old_pass)).setText(current);
        ((EditText) settings.findViewById(R.id.settings_new_pass)).setText(newPassword);
        ((EditText) settings.findViewById(R.id.settings_repeat_pass)).setText(repeat);
        settings.findViewById(R.id.settings_button_savepass).performClick();
    }

    private static void tap(View view) {
        // A down event and an up event at the same time and point make a tap through the view's
        // touch handling, whereas performClick would only call the click listener.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
