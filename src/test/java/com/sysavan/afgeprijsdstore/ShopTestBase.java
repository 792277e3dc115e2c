package com.sysavan.afgeprijsdstore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sysavan.afgeprijsdstore.activities.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Each test class talks to its own back-end stand-in, started from the seed, so it begins from a
 * known state. The app's work runs on real background threads and posts back to the main looper,
 * which the tests run (with its clock) while they wait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {

    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // As on a device, where Retrofit hands its callbacks to the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        server = StandInServer.start(Paths.get("stubs/server/seed.json"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Logs in at the login screen, as a person would, and returns the screen it opens next. */
    protected static Intent logIn(String user, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_field)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_field)).setText(password);
        login.findViewById(R.id.login_okbutton).performClick();
        waitFor("the screen after logging in", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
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
}
