/*
 * Robolectric tests of the discount confirmation screen, which receives a discount as JSON from a
 * Gson builder that keeps only exposed fields, together with an image url and a from_beacon flag.
 * kaas() builds a discount running from today 08:30 to tomorrow 20:00, and open() wraps it in that
 * intent. The tests check the fields shown on screen and what the save puts on the test server:
 * the discount, the push, and for a beacon the scenario and custom message. Offline, they check
 * what is queued in ShopClient's appdata, and that ServerSyncService2 updates the existing
 * discount once online. Every expected date is derived at run time from day(), so the tests hold
 * on any day.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.service.ServerSyncService2;
import com.sysavan.afgeprijsdstore.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DiscountConfirmActivityTest extends DiscountScreensTestBase {

    @Test
    public void showsTheDiscountAndStoresItWhenConfirmed() throws Exception {
        logIn("supermarkt", "super123");
        // Counted first so the test can wait for exactly one more discount node.
        int discounts = server.nodes("discount").size();
        DiscountConfirmActivity confirm = open(kaas(), false);
        assertEquals("JONGE KAAS 48+ 500G", text(confirm, R.id.discount_product_title));
        assertEquals("EAN 8710400000020", text(confirm, R.id.discount_product_ean));
        // Old price then new price, with a decimal comma and two non-breaking spaces between them.
        assertEquals("€ 5,98\u00a0\u00a0€ 2,99", text(confirm, R.id.discount_product_prices));
        assertEquals("Nog 6 beschikbaar", text(confirm, R.id.discount_product_amountleft));
        assertEquals("Tenminste houdbaar tot " + shownDay(1), text(confirm, R.id.tht_textview));
        assertEquals(shownDay(0), text(confirm, R.id.discount_start_date_edit));
        assertEquals(shownDay(1), text(confirm, R.id.discount_end_date_edit));
        // The follower count arrives after setup, so it is polled rather than read once.
        waitFor("the push count", () -> text(confirm, R.id.push_textview).equals("Pushbericht naar 3 volgers"));

        confirm.findViewById(R.id.adddiscount_ok).performClick();
        waitFor("the discount stored", () -> server.nodes("discount").size() == discounts + 1);
        JsonObject stored = newest("discount");
        assertEquals("JONGE KAAS 48+ 500G", stored.get("title").getAsString());
        assertEquals("1002", stored.get("productId").getAsString());
        assertEquals("100", stored.get("supermarketID").getAsString());
        assertEquals("5.98", stored.get("oldPrice").getAsString());
        assertEquals("2.99", stored.get("newPrice").getAsString());
        assertEquals("6", stored.get("quantityCurrent").getAsString());
        assertEquals("kaas.jpg", stored.get("imageurl").getAsString());
        // Stored dates are the exact times set in kaas(), formatted with DB_DATE; day() clears
        // seconds and milliseconds so the strings match to the second.
        assertEquals(new SimpleDateFormat(DB_DATE).format(day(0, 8, 30).getTime()), stored.get("startDate").getAsString());
        assertEquals(new SimpleDateFormat(DB_DATE).format(day(1, 20, 0).getTime()), stored.get("endDate").getAsString());
        waitFor("the push sent", () -> server.nodes("android_pushmessage").size() == 1);
        // User ids are sent as one comma-separated string with a trailing comma.
        assertEquals("601,602,604,", server.nodes("android_pushmessage").get(0).get("userIds").getAsString());
        assertEquals("Uw aanbieding is opgeslagen!", ShadowToast.getTextOfLatestToast());
        nextIntent(MainActivitySupermarkets.class);
    }

    @Test
    public void aBeaconPromotionGetsAScenarioForTheDiscountsTimes() throws Exception {
        logIn("supermarkt", "super123");
        // What the product form stored for the promotion
        RuntimeEnvironment.getApplication().getSharedPreferences("AfgeprijsdShop_Preferences", 0).edit()
                .putString("user_location_name_key", "Anna").putString("user_location_description", "Vraag \"Anna\"")
                .putString("user_location_filename", "1700000000000.jpg").commit();
        DiscountObject kaas = kaas();
        kaas.setBeaconid("70001");
        // Beacon 70001 with beaconcheck "-1" is what makes this save create a scenario for that
        // beacon.
        kaas.setBeaconcheck("-1");
        DiscountConfirmActivity confirm = open(kaas, true);
        confirm.findViewById(R.id.adddiscount_ok).performClick();

        // The beacon's scenarioid becomes non-empty only once the scenario exists, so it serves as
        // the signal that the save finished.
        waitFor("Zuivelafdeling's scenario", () -> !beaconNode("beacon", "70001").get("scenarioid").getAsString().isEmpty());
        JsonObject scenario = beaconNode("scenario", beaconNode("beacon", "70001").get("scenarioid").getAsString());
        // The scenario keeps date and time apart: the date as MM/dd/yyyy, and the time as HH:mm,
        // so 08:30 today becomes the date of day(0, 0, 0) plus "08:30".
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day(0, 0, 0).getTime()), scenario.get("start_date").getAsString());
        assertEquals("08:30", scenario.get("start_time").getAsString());
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(day(1, 0, 0).getTime()), scenario.get("end_date").getAsString());
        assertEquals("20:00", scenario.get("end_time").getAsString());
        JsonObject message = newest("custom_message");
        // The custom message links the scenario's nid and the stored discount's nid.
        assertEquals(scenario.get("nid").getAsString(), message.get("scenarioid").getAsString());
        assertEquals(newest("discount").get("nid").getAsString(), message.get("discountid").getAsString());
        assertEquals("Anna", message.get("employeename").getAsString());
        assertEquals("1700000000000.jpg", message.get("default_employeeimage").getAsString());
    }

    @Test
    public void offlineTheDiscountAndItsPushAreKeptForLater() throws Exception {
        logIn("supermarkt", "super123");
        int discounts = server.nodes("discount").size();
        // Going offline before the screen opens is what hides the push count and turns the save
        // into a queued one.
        setOnline(false);
        // Offline the product form hands the photo itself on
        DiscountObject kaas = kaas();
        // A blank 90×120 bitmap, base64-encoded by Utils, stands in the image url field.
        kaas.setImageurl(Utils.encodeTobase64(Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888)));
        DiscountConfirmActivity confirm = open(kaas, false);
        assertEquals(View.INVISIBLE, confirm.findViewById(R.id.push_textview).getVisibility());
        confirm.findViewById(R.id.adddiscount_ok).performClick();
        assertEquals("Er is momenteel geen verbinding met internet. Deze aanbieding zal worden toegevoegd zodra er weer een verbinding met internet is.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        DiscountObject queued = ShopClient.Companion.getAppdata().getUnsyncedDiscounts().get(0);
        // A discount queued offline without an existing nid carries -1.
        assertEquals(-1, queued.getNid());
        assertEquals("JONGE KAAS 48+ 500G", queued.getTitle());
        // The pending push is keyed by the supermarket id "100".
        assertTrue(ShopClient.Companion.getAppdata().getUnsyncedPush().containsKey("100"));
        // After waiting, the server still has the same number of discounts, so nothing was sent
        // while offline.
        settle(500);
        assertEquals(discounts, server.nodes("discount").size());
    }

    @Test
    public void offlineEditIsQueuedWithItsNidAndUpdatesThatDiscountOnceOnline() throws Exception {
        logIn("supermarkt", "super123");
        int discounts = server.nodes("discount").size();
        setOnline(false);
        DiscountObject kaas = kaas();
        // Nid 4003 is an existing discount; with update_discount true the queued entry keeps that
        // nid instead of -1.
        kaas.setNid(4003);
        // Built by hand because open() has no way to set update_discount.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountConfirmActivity.class)
                .putExtra("discountjson", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(kaas))
                .putExtra("imageurl", "kaas.jpg").putExtra("update_discount", true);
        Robolectric.buildActivity(DiscountConfirmActivity.class, intent).setup().get().findViewById(R.id.adddiscount_ok).performClick();
        assertEquals(4003, ShopClient.Companion.getAppdata().getUnsyncedDiscounts().get(0).getNid());

        setOnline(true);
        // Runs the sync service once, with startId 1, after going back online.
        Robolectric.buildService(ServerSyncService2.class).create().startCommand(0, 1);
        waitFor("the sync", () -> ShopClient.Companion.getAppdata().getUnsyncedDiscounts().isEmpty());
        assertEquals("2.99", node("discount", "nid", "4003").get("newPrice").getAsString());
        // The count is unchanged, so the queued edit updated 4003 in place rather than adding a
        // discount.
        assertEquals(discounts, server.nodes("discount").size());
    }

    /** A discount on Jonge kaas from today 08:30 to tomorrow 20:00, as DiscountInputActivity builds one. */
    private static DiscountObject kaas() {
        // Extra holds the best-before date as shown on screen, which the screen prefixes with
        // "Tenminste houdbaar tot".
        DiscountObject d = kaasDiscount();
        d.setSupermarketId("100");
        d.setFresh_or_frozen("fresh");
        d.setStartDate(day(0, 8, 30).getTime());
        d.setEndDate(day(1, 20, 0).getTime());
        d.setExtra(shownDay(1));
        return d;
    }

    private static DiscountConfirmActivity open(DiscountObject discount, boolean fromBeacon) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountConfirmActivity.class)
                .putExtra("discountjson", new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(discount))
                .putExtra("imageurl", "kaas.jpg")
                .putExtra("from_beacon", fromBeacon);
        return Robolectric.buildActivity(DiscountConfirmActivity.class, intent).setup().get();
    }

    /**
     * Returns today plus fromToday days at hour:minute with seconds and milliseconds zero, so
     * day(1, 20, 0) is tomorrow at 20:00:00.000.
     */
    private static Calendar day(int fromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
