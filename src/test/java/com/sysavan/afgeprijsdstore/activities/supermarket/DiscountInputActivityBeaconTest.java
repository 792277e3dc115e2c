/*
 * Robolectric tests of linking discounts to the store's beacons. openInput starts
 * DiscountInputActivity with a discount as JSON plus update and from_beacon flags, beacons() waits
 * for the spinner to fill, and each test ticks the beacon toggle, picks a position and saves.
 * Results are then polled and read from the beacon server's nodes (beacon, scenario, trigger,
 * details, custom_message), where only() insists on exactly one match. The asserts rely on three
 * beacons, 70001 Zuivelafdeling, 70002 Ingang and 70003 Kassa, with 70002 already promoting
 * discount 4003 through scenario 70010. The last test runs the full promotion path from
 * ProductAddActivity with a staff photo, name and description into the custom message.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.ToggleButton;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.utils.MySpinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Linking discounts to the store's beacons, and the beacon promotion with a staff photo, name and description. */
public class DiscountInputActivityBeaconTest extends DiscountScreensTestBase {

    @Test
    public void linkingAFreeBeaconCreatesItsScenarioTriggerAndDetails() throws Exception {
        logIn("supermarkt", "super123");
        DiscountInputActivity input = openInput(kaasDiscount(), false, false);
        MySpinner beacons = beacons(input);
        // The spinner keeps this order, so positions 0, 1 and 2 stand for beacons 70001, 70002 and
        // 70003 in every test here.
        assertEquals(Arrays.asList("Zuivelafdeling", "Ingang", "Kassa"), names(beacons.getAdapter()));
        assertEquals(View.VISIBLE, input.findViewById(R.id.lay_beacon_field).getVisibility());

        // The toggle is switched on before choosing; position 2 is Kassa, beacon 70003, which has
        // no scenario yet.
        input.findViewById(R.id.tgb_beacon_field).performClick();
        beacons.setSelection(2);
        input.findViewById(R.id.addproduct_ok).performClick();

        // The beacon's scenarioid turns non-empty only after the whole chain is written, so it is
        // the wait condition.
        waitFor("Kassa's scenario", () -> !beaconNode("beacon", "70003").get("scenarioid").getAsString().isEmpty());
        String nid = newest("discount").get("nid").getAsString();
        assertEquals("70003", node("discount", "nid", nid).get("beaconid").getAsString());
        JsonObject scenario = only("scenario", "beaconid", "70003");
        // The scenario covers all of today, from 00:00 to 23:59, with dates in MM/dd/yyyy.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertEquals(today, scenario.get("start_date").getAsString());
        assertEquals("00:00", scenario.get("start_time").getAsString());
        assertEquals(today, scenario.get("end_date").getAsString());
        assertEquals("23:59", scenario.get("end_time").getAsString());
        assertEquals("JONGE KAAS 48+ 500G", scenario.get("title").getAsString());
        // Scenario, trigger and details form a chain where each points to the next and both
        // trigger and details carry the discount's nid; only() fails unless each link is unique.
        JsonObject trigger = only("trigger", "scenarioid", scenario.get("nid").getAsString());
        assertEquals(nid, trigger.get("discountid").getAsString());
        assertEquals(nid, only("details", "triggerid", trigger.get("nid").getAsString()).get("discountid").getAsString());
        assertEquals(scenario.get("nid").getAsString(), beaconNode("beacon", "70003").get("scenarioid").getAsString());

        // Editing an older discount links the beacon chosen there to that discount, not to the newest one
        DiscountInputActivity edit = openInput(discount4003(), true, false);
        // Position 0 is Zuivelafdeling, beacon 70001; the toggle is already on because 4003 comes
        // with a beacon.
        beacons(edit).setSelection(0);
        edit.findViewById(R.id.addproduct_ok).performClick();
        waitFor("Zuivelafdeling's scenario", () -> !beaconNode("beacon", "70001").get("scenarioid").getAsString().isEmpty());
        // Waiting longer lets any later writes land, so a link wrongly made to the newest discount
        // would show in the asserts below.
        settle(3000);
        assertEquals("70001", node("discount", "nid", "4003").get("beaconid").getAsString());
        assertEquals("70003", node("discount", "nid", nid).get("beaconid").getAsString());
    }

    @Test
    public void aBeaconInUseIsTakenOverOnlyWhenConfirmed() throws Exception {
        logIn("supermarkt", "super123");
        // "Ingang" promotes 4003; the first time the user declines to replace it
        DiscountInputActivity declined = openInput(kaasDiscount(), false, false);
        MySpinner beacons = beacons(declined);
        declined.findViewById(R.id.tgb_beacon_field).performClick();
        // Ingang already promotes 4003, so choosing it opens a confirmation dialog, answered here
        // with the negative button.
        beacons.setSelection(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dialog's click handler before the toggle is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!((ToggleButton) declined.findViewById(R.id.tgb_beacon_field)).isChecked());
        declined.findViewById(R.id.addproduct_ok).performClick();
        // Waits until the newest discount has a nid above 4101, meaning this save created a new
        // one.
        waitFor("the discount stored", () -> newest("discount").get("nid").getAsInt() > 4101);
        String first = newest("discount").get("nid").getAsString();
        settle(3000);
        // After the decline the new discount has no beacon, scenario 70010 keeps its old title, no
        // trigger exists, and 4003 still holds 70002.
        assertEquals("", node("discount", "nid", first).get("beaconid").getAsString());
        assertEquals("Welkom bij de ingang", beaconNode("scenario", "70010").get("title").getAsString());
        assertEquals(0, server.beaconNodes("trigger").size());
        assertEquals("70002", node("discount", "nid", "4003").get("beaconid").getAsString());

        // The second time they confirm: its scenario now promotes the new discount
        DiscountInputActivity confirmed = openInput(kaasDiscount(), false, false);
        beacons = beacons(confirmed);
        confirmed.findViewById(R.id.tgb_beacon_field).performClick();
        beacons.setSelection(1);
        // The positive button confirms taking Ingang over from 4003.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmed.findViewById(R.id.addproduct_ok).performClick();
        waitFor("Ingang taken from 4003", () -> node("discount", "nid", "4003").get("beaconid").getAsString().isEmpty());
        String second = newest("discount").get("nid").getAsString();
        assertEquals("70002", node("discount", "nid", second).get("beaconid").getAsString());
        // Scenario 70010 is reused rather than replaced: it is retitled, its trigger points to the
        // second discount, and beacon 70002 still refers to it.
        assertEquals("JONGE KAAS 48+ 500G", beaconNode("scenario", "70010").get("title").getAsString());
        assertEquals(second, only("trigger", "scenarioid", "70010").get("discountid").getAsString());
        assertEquals("70010", beaconNode("beacon", "70002").get("scenarioid").getAsString());
    }

    @Test
    public void switchingTheBeaconOffDeletesItsScenario() throws Exception {
        logIn("supermarkt", "super123");
        DiscountInputActivity input = openInput(discount4003(), true, false);
        MySpinner beacons = beacons(input);
        ToggleButton toggle = input.findViewById(R.id.tgb_beacon_field);
        // Opened as an update with beaconid 70002, the toggle starts on and the spinner on
        // position 1.
        assertTrue(toggle.isChecked());
        assertEquals(1, beacons.getSelectedItemPosition());

        // Switching the toggle off and saving removes scenario 70010 and clears the discount's
        // beacon.
        toggle.performClick();
        input.findViewById(R.id.addproduct_ok).performClick();
        waitFor("the scenario deleted", () -> beaconNode("scenario", "70010") == null);
        waitFor("the discount saved without beacon", () -> node("discount", "nid", "4003").get("beaconid").getAsString().isEmpty());
        // The end is stored as 23:59:00 although discount4003 passes 21:00:00, so the save moves
        // the end time to the close of that day.
        assertEquals("2099-12-31 23:59:00", node("discount", "nid", "4003").get("endDate").getAsString());
    }

    @Test
    public void thePromotionSendsTheStaffPhotoNameAndDescriptionWithTheDiscount() throws Exception {
        logIn("supermarkt", "super123");
        // As Beacon1Activity opens it for a typed or scanned EAN
        Intent promotion = new Intent(RuntimeEnvironment.getApplication(), ProductAddActivity.class)
                .putExtra("ean", "8710400000020").putExtra("from_beacon", true);
        // The controller is kept so the form can be paused and resumed after the camera step.
        ActivityController<ProductAddActivity> controller = Robolectric.buildActivity(ProductAddActivity.class, promotion).setup();
        ProductAddActivity form = controller.get();
        // With from_beacon the form shows the beacon header and the staff section and hides the
        // best-before button bar.
        assertEquals("Beaconactie", text(form, R.id.screen_header_title));
        assertEquals(View.VISIBLE, form.findViewById(R.id.lay_user_loc).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.thtbuttonbar).getVisibility());
        // Waits both for the looked-up title and for the private productImage field, read through
        // reflection.
        waitFor("the product and its photo", () -> text(form, R.id.productinput_producttitle).equals("JONGE KAAS 48+ 500G")
                && ReflectionHelpers.getField(form, "productImage") != null);

        // The staff photo, as the camera screen hands it back
        form.findViewById(R.id.img_user_loc).performClick();
        // Tapping the staff image starts the camera screen with image_delegate 3.
        assertEquals(3, nextIntent(CameraPreviewActivity.class).getIntExtra("image_delegate", 0));
        ((ShopClient) form.getApplication()).setLatestUserLocImage(Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888));
        // With the latest staff image set on the application and this static flag at 1, resuming
        // the form picks up the photo; waitForPhoto then waits for its uploaded file name.
        ProductAddActivity.user_photo_shot = 1;
        controller.pause().resume();
        String photo = waitForPhoto(form);

        ((EditText) form.findViewById(R.id.productinput_newprice)).setText("2,99");
        ((EditText) form.findViewById(R.id.productinput_amount)).setText("6");
        ((EditText) form.findViewById(R.id.et_user_loc_description)).setText("Vraag Anna naar de \"kaas van vandaag\"");
        // Without the staff member's name the form is refused
        form.findViewById(R.id.addproduct_ok).performClick();
        // Name is still empty here, so the save is refused with the missing-fields message.
        assertEquals(form.getString(R.string.missing_fields_product), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) form.findViewById(R.id.et_user_loc_name)).setText("Anna");
        form.findViewById(R.id.addproduct_ok).performClick();

        DiscountInputActivity input = startNext(DiscountInputActivity.class);
        // The discount screen learns through has_beacon_photo that a staff photo exists, and shows
        // the beacon fields with the name and description typed on the form.
        assertTrue(input.getIntent().getBooleanExtra("has_beacon_photo", false));
        assertEquals(View.VISIBLE, input.findViewById(R.id.lay_beacon_fields).getVisibility());
        assertEquals("Anna", text(input, R.id.tv_user_loc_name));
        assertEquals("Vraag Anna naar de \"kaas van vandaag\"", text(input, R.id.tv_user_loc_desc));
        // Position 0 is beacon 70001; no toggle click is needed on this path.
        beacons(input).setSelection(0);
        input.findViewById(R.id.addproduct_ok).performClick();

        waitFor("Zuivelafdeling's scenario", () -> !beaconNode("beacon", "70001").get("scenarioid").getAsString().isEmpty());
        JsonObject discount = newest("discount");
        assertEquals("70001", discount.get("beaconid").getAsString());
        // A discount from the promotion path is stored with beaconcheck_new "-1".
        assertEquals("-1", discount.get("beaconcheck_new").getAsString());
        JsonObject scenario = only("scenario", "beaconid", "70001");
        JsonObject message = only("custom_message", "scenarioid", scenario.get("nid").getAsString());
        assertEquals(discount.get("nid").getAsString(), message.get("discountid").getAsString());
        // The message's employee image is the very file name the upload stored in preferences.
        assertEquals(photo, message.get("default_employeeimage").getAsString());
        assertEquals("Anna", message.get("employeename").getAsString());
        assertEquals("Vraag Anna naar de \"kaas van vandaag\"", message.get("default_description").getAsString());
        assertEquals(scenario.get("nid").getAsString(), beaconNode("beacon", "70001").get("scenarioid").getAsString());
    }

    /**
     * The one-element array lets the lambda keep the last value it read; it polls until
     * user_location_filename is non-empty and returns that name.
     */
    private static String waitForPhoto(ProductAddActivity form) throws InterruptedException {
        String[] name = new String[1];
        waitFor("the staff photo uploaded", () -> !(name[0] = form.getSharedPreferences("AfgeprijsdShop_Preferences", 0)
                .getString("user_location_filename", "")).isEmpty());
        return name[0];
    }

    /** 4003 as the product form passes it on for an update. */
    private static DiscountObject discount4003() {
        DiscountObject kaas = kaasDiscount();
        kaas.setNid(4003);
        kaas.setStartDate("2024-06-02 09:00:00");
        kaas.setEndDate("2099-12-31 21:00:00");
        kaas.setExtra("31/12/2099");
        kaas.setBeaconid("70002");
        kaas.setBeaconcheck("0");
        return kaas;
    }

    /**
     * Uses the extra key "discount", while the confirm screen is opened with "discountjson".
     */
    static DiscountInputActivity openInput(DiscountObject discount, boolean update, boolean fromBeacon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountInputActivity.class)
                .putExtra("discount", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(discount))
                .putExtra("update_discount", update)
                .putExtra("from_beacon", fromBeacon);
        return Robolectric.buildActivity(DiscountInputActivity.class, intent).setup().get();
    }

    /** The beacon spinner, once the store's beacons have arrived. */
    private static MySpinner beacons(DiscountInputActivity input) throws InterruptedException {
        MySpinner spinner = input.findViewById(R.id.spinner_beacon_field);
        waitFor("the store's beacons", () -> spinner.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return spinner;
    }

    /**
     * Each spinner item is cast to String, since the items are the beacon names.
     */
    private static List<String> names(SpinnerAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    /** The one beacon-server node of that type whose field has that value. */
    private static JsonObject only(String type, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject n : server.beaconNodes(type)) {
            if (n.has(field) && n.get(field).getAsString().equals(value)) {
                found.add(n);
            }
        }
        assertEquals(type + " with " + field + " " + value, 1, found.size());
        return found.get(0);
    }
}
