package com.sysavan.afgeprijsdstore.activities.supermarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sysavan.afgeprijsdstore.ShopTestBase;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The discount screens' tests: each test starts from the seed plus two more running discounts
 * (4003, Jonge kaas, linked to beacon 70002 whose scenario 70010 promotes it; 4004, Rundergehakt,
 * the oldest) and a free beacon 70003 ("Kassa"), with the app started from its launcher.
 */
public abstract class DiscountScreensTestBase extends ShopTestBase {

    protected static final String DB_DATE = "yyyy-MM-dd HH:mm:ss";

    /** The seed's node with that nid, copied. */
    static JsonObject seedCopy(JsonObject seed, String nid) {
        for (JsonElement e : seed.getAsJsonArray("nodes")) {
            if (e.getAsJsonObject().get("nid").getAsString().equals(nid)) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    @Before
    public void freshServer() throws Exception {
        restartServer(DiscountScreensTestBase::addDiscountsAndKassa);
        startApp();
    }

    private static void addDiscountsAndKassa(JsonObject seed) {
        JsonObject kaas = seedCopy(seed, "4002"), gehakt = seedCopy(seed, "4001");
        kaas.addProperty("nid", "4003");
        kaas.addProperty("createdAt", "2024-06-02 09:00:00");
        kaas.addProperty("updatedAt", "2024-06-02 09:00:00");
        kaas.addProperty("startDate", "2024-06-02 09:00:00");
        kaas.addProperty("endDate", "2099-12-31 21:00:00");
        kaas.addProperty("newPrice", "3.99");
        kaas.addProperty("percentage", "33");
        kaas.addProperty("quantityCurrent", "5");
        kaas.addProperty("extra", "31/12/2099");
        kaas.addProperty("beaconid", "70002");
        kaas.addProperty("views", "3");
        seed.getAsJsonArray("nodes").add(kaas);
        gehakt.addProperty("nid", "4004");
        gehakt.addProperty("title", "Rundergehakt 500g");
        gehakt.addProperty("productId", "1003");
        for (String date : new String[]{"createdAt", "updatedAt", "startDate"}) {
            gehakt.addProperty(date, "2024-05-01 08:00:00");
        }
        gehakt.addProperty("oldPrice", "4.49");
        gehakt.addProperty("newPrice", "2.99");
        gehakt.addProperty("imageurl", "");
        seed.getAsJsonArray("nodes").add(gehakt);
        for (JsonElement e : seed.getAsJsonArray("beacon_nodes")) {
            if (e.getAsJsonObject().get("nid").getAsString().equals("70011")) {
                e.getAsJsonObject().addProperty("discountid", "4003");
            }
        }
        JsonObject kassa = new JsonObject();
        kassa.addProperty("nid", "70003");
        kassa.addProperty("type", "beacon");
        kassa.addProperty("beaconname", "Kassa");
        kassa.addProperty("company_name", "Demo Super Centrum");
        kassa.addProperty("scenarioid", "");
        seed.getAsJsonArray("beacon_nodes").add(kassa);
    }

    /** Opens the main screen from the login's intent and waits until it has stored the running discounts. */
    protected static MainActivitySupermarkets openMainScreen(Intent fromLogin) throws InterruptedException {
        MainActivitySupermarkets home = Robolectric.buildActivity(MainActivitySupermarkets.class, fromLogin).setup().get();
        waitFor("the running discounts in Realm", () -> stored("4001") != null && stored("4003") != null);
        return home;
    }

    /** Waits for the next screen of that class to be started (skipping others, such as the consent screen) and starts it. */
    protected static <T extends Activity> T startNext(Class<T> screen) throws InterruptedException {
        return Robolectric.buildActivity(screen, nextIntent(screen)).setup().get();
    }

    protected static Intent nextIntent(Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName() + " started", () -> (found[0] = started(screen)) != null);
        return found[0];
    }

    protected static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /** A discount as the server's active list gives it, running from start to end (yyyy-MM-dd HH:mm:ss). */
    protected static RealmDiscount discount(String nid, String title, String productId, String start, String end) {
        RealmDiscount d = new RealmDiscount();
        d.setNid(nid);
        d.setNode_title(title);
        d.setProductId(productId);
        d.setStartDate(start);
        d.setEndDate(end);
        d.setOldPrice("2.50");
        d.setNewPrice("1.25");
        d.setPercentage("50");
        d.setQuantityCurrent("4");
        d.setQuantityTot("4");
        d.setCurrency("€");
        d.setImageurl("kaas.jpg");
        d.setBeaconcheck_new("0");
        return d;
    }

    /** A new discount on Jonge kaas, as the product form passes it on. */
    protected static DiscountObject kaasDiscount() {
        DiscountObject d = new DiscountObject(RuntimeEnvironment.getApplication());
        d.setProductId("1002");
        d.setOldPrice("5.98");
        d.setNewPrice("2.99");
        d.setQuantityCurrent(6);
        d.setQuantityTot(6);
        d.setPercentage(50.0);
        d.setTitle("JONGE KAAS 48+ 500G");
        d.setEan("8710400000020");
        d.setImageurl("kaas.jpg");
        return d;
    }

    protected static String inDays(int days) {
        return new SimpleDateFormat(DB_DATE, Locale.getDefault()).format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /** A day from today as the screens show it. */
    static String shownDay(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day.getTime());
    }

    protected static JsonObject beaconNode(String type, String nid) {
        for (JsonObject n : server.beaconNodes(type)) {
            if (n.get("nid").getAsString().equals(nid)) {
                return n;
            }
        }
        return null;
    }

    /** The newest node of that type, on the main server or (scenario, trigger, details, custom_message) the beacon server. */
    protected static JsonObject newest(String type) {
        JsonObject newest = null;
        boolean beacon = Arrays.asList("scenario", "trigger", "details", "custom_message").contains(type);
        for (JsonObject n : beacon ? server.beaconNodes(type) : server.nodes(type)) {
            if (newest == null || n.get("nid").getAsLong() > newest.get("nid").getAsLong()) {
                newest = n;
            }
        }
        return newest;
    }

    /** Milliseconds since the epoch of a stored yyyy-MM-dd HH:mm:ss date. */
    protected static long time(String dbDate) {
        try {
            return new SimpleDateFormat(DB_DATE, Locale.getDefault()).parse(dbDate).getTime();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the server's discount has ended by now. */
    protected static boolean ended(JsonObject discount) {
        return time(discount.get("endDate").getAsString()) <= System.currentTimeMillis();
    }

    private static NetworkInfo network;

    /** Turns the device's network off, or back on. */
    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }
}
