package com.sysavan.afgeprijsdstore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Size;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.common.BitMatrix;
import com.sysavan.afgeprijsdstore.activities.LoadingActivity;
import com.sysavan.afgeprijsdstore.activities.LoginActivity;
import com.sysavan.afgeprijsdstore.activities.restaurant.RestaurantMainScreen;
import com.sysavan.afgeprijsdstore.activities.supermarket.MainActivitySupermarkets;
import com.sysavan.afgeprijsdstore.async.beacons.BeaconManager;
import com.sysavan.afgeprijsdstore.models.AppConfig;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import io.realm.Realm;
import okhttp3.Dispatcher;
import standin.StandInServer;

/**
 * Each test class talks to its own back-end stand-in, started from the seed, so it begins from a
 * known state. The app's work runs on real background threads and posts back to the main looper,
 * which the tests run (with its clock) while they wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

    private static final Path SEED = Paths.get("stubs/server/seed.json");

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(SEED);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Statics outlive a test: each test starts with them as a new process has them. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(AppConfig.class, "appConfig", null);
        // ButterKnife drops clicks until the click it let through is re-armed from the main looper.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        BeaconManager.setBeacons(null);
        BeaconManager.scenario_id = BeaconManager.trigger_id = BeaconManager.details_id = "";
        BeaconManager.last_beacon_id = BeaconManager.trigger_no = BeaconManager.rnd_message_id = "";
    }

    /** Lets the app's requests and background tasks of this test end and deliver, so that none reaches the next test. */
    @After
    public void letWorkEnd() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Dispatcher requests = AfgeprijsdApiManager.getOkHttpClient().dispatcher();
        waitFor("the app's background work", () -> requests.runningCallsCount() == 0 && tasks.getActiveCount() == 0
                && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Restarts the test class's server from a copy of the seed, changed first. */
    protected static void restartServer(Consumer<JsonObject> change) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(SEED), UTF_8)).getAsJsonObject();
        change.accept(seed);
        Path copy = Files.createTempFile("seed", ".json");
        Files.write(copy, seed.toString().getBytes(UTF_8));
        server.stop();
        server = StandInServer.start(copy);
        Files.delete(copy);
    }

    /** Every user's password changed on another device: the server answers the app's calls with 403. */
    protected static void passwordsChanged() throws IOException {
        restartServer(seed -> seed.getAsJsonArray("users").forEach(u -> u.getAsJsonObject().addProperty("pass", "elders")));
    }

    /**
     * The app's start from its launcher: the loading screen stores the server's configuration and
     * moves on. Returns the screen it moved on to.
     */
    protected static Intent startApp() throws InterruptedException {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor("the configuration and the next screen", () -> ShopClient.prefs.contains("config") && loading.isFinishing());
        List<Intent> started = drainStarted();
        return started.get(started.size() - 1);
    }

    /** Logs in at the login screen, as a person would, and returns the screen it opens next. */
    protected static Intent logIn(String user, String password) throws InterruptedException {
        LoginActivity login = pressLogIn(user, password);
        // It finishes right after starting the main screen; a refused login never does (see pressLogIn).
        waitFor("the login", login::isFinishing);
        Intent next = null;
        for (Intent started : drainStarted()) {
            if (next == null || !isMainScreen(next)) next = started;
        }
        return next;
    }

    /** The app as it is used: started from its launcher, then logged in. */
    protected static Intent startAndLogIn(String user, String password) throws InterruptedException {
        startApp();
        return logIn(user, password);
    }

    /** Opens the login screen, types the user and password and presses Ok. */
    protected static LoginActivity pressLogIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email_field, user);
        type(login, R.id.login_password_field, password);
        login.findViewById(R.id.login_okbutton).performClick();
        return login;
    }

    private static boolean isMainScreen(Intent intent) {
        String screen = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        return screen.equals(MainActivitySupermarkets.class.getName()) || screen.equals(RestaurantMainScreen.class.getName());
    }

    /** Takes every screen started so far off Robolectric's list (one for the whole application), oldest first. */
    protected static List<Intent> drainStarted() {
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(next);
        }
        return started;
    }

    /** Takes started screens off the list up to the first of that class and returns it, or null. */
    protected static Intent started(Class<? extends Activity> screen) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, so that work which should not happen has had its chance. */
    protected static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The server's nodes of a type whose field has that value. */
    protected static List<JsonObject> nodes(String type, String key, String value) {
        return server.nodes(type).stream().filter(n -> n.has(key) && value.equals(n.get(key).getAsString())).collect(Collectors.toList());
    }

    /** The server's first node of a type whose field has that value, or null. */
    protected static JsonObject node(String type, String key, String value) {
        List<JsonObject> found = nodes(type, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    protected static JsonObject user(String uid) {
        return server.users().stream().filter(u -> u.get("uid").getAsString().equals(uid)).findFirst().get();
    }

    /** The discount kept in Realm with that nid, or null. */
    protected static RealmDiscount stored(String nid) {
        return Realm.getDefaultInstance().where(RealmDiscount.class).equalTo("nid", nid).findFirst();
    }

    protected static void store(RealmDiscount... discounts) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(Arrays.asList(discounts));
        realm.commitTransaction();
    }

    /** An NV21 camera frame (only the grey plane is read) with the code black on white in its middle. */
    protected static byte[] frame(BitMatrix code, Size size) {
        int width = size.getWidth(), height = size.getHeight();
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int cx = x - left, cy = y - top;
                boolean black = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                frame[y * width + x] = (byte) (black ? 16 : 235);
            }
        }
        return frame;
    }
}
