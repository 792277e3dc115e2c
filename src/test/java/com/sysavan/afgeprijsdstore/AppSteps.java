package com.sysavan.afgeprijsdstore;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysavan.afgeprijsdstore.activities.LoadingActivity;
import com.sysavan.afgeprijsdstore.models.AppConfig;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

import standin.StandInServer;

/** Steps that several test classes share, beside ShopTestBase. */
public final class AppSteps {

    private AppSteps() {
    }

    /**
     * The app's start as on a device: a new process, where AppConfig has read no configuration yet
     * (its cache is static, and statics outlive a test), then LoadingActivity fetching the
     * configuration from the server and storing it, as the screens after it expect.
     */
    public static void startApp() throws Exception {
        Field cache = AppConfig.class.getDeclaredField("appConfig");
        cache.setAccessible(true);
        cache.set(null, null);
        Robolectric.buildActivity(LoadingActivity.class).setup();
        ShopTestBase.waitFor("the configuration", () -> !ShopClient.prefs.getString("config", "").isEmpty());
    }

    /** Restarts the test class's server from a copy of the seed, changed first. */
    public static void restartServer(Consumer<JsonObject> change) throws Exception {
        ShopTestBase.server.stop();
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8)).getAsJsonObject();
        change.accept(seed);
        Path copy = Files.createTempFile("seed", ".json");
        copy.toFile().deleteOnExit();
        Files.write(copy, seed.toString().getBytes(UTF_8));
        ShopTestBase.server = StandInServer.start(copy);
    }
}
