// The start (README): the back-end stand-in, then the app from its launcher under Robolectric, which
// plays the host: it starts the activities and services the app asks for, runs the main looper
// until nothing new has shown for a while, and writes a PNG of each screen (and dialog) to
// target/screens/. With -Dstart.user and -Dstart.password it types them into the login screen and
// presses its button, as a person would. Run it with -Dtest=StartApp; `mvn test` does not pick it up.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A stack of activity controllers stands for the back stack. Each pass of the loop in run idles
 * the main looper for 50 ms, launches the next activity or service the app started, and drops
 * finished activities. It then checks whether the top activity or dialog has changed. A change
 * restarts the 6-second settle clock and takes a first shot, which is overwritten once 1.5 s have
 * passed. The login fields are filled only after that second shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final long SETTLED_MS = 6000, MAX_MS = 120000, SHOT_AGAIN_MS = 1500;
    private static final File SCREENS = new File("target/screens");

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int shots;

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Paths.get(System.getProperty("start.seed", "stubs/server/seed.json")));
        try {
            run(System.getProperty("start.user"), System.getProperty("start.password"));
        } finally {
            server.stop();
        }
    }

    private void run(String user, String password) throws Exception {
        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles()) old.delete();
        Application app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        boolean typed = user == null;
        Object shown = null;
        File shot = null;
        boolean again = false;
        long start = System.currentTimeMillis(), changed = start;
        while (!stack.isEmpty() && System.currentTimeMillis() - changed < SETTLED_MS && System.currentTimeMillis() - start < MAX_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                launch(next);
                changed = System.currentTimeMillis();
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) startService(app, service);
            closeFinished();
            if (stack.isEmpty()) break;
            Activity top = stack.get(stack.size() - 1).get();
            Dialog dialog = topDialog(top);
            Object now = dialog != null ? dialog : top;
            if (now != shown) {
                shown = now;
                changed = System.currentTimeMillis();
                shot = null;
                again = true;
            }
            if (shot == null && again) {
                shot = screenshot(top, dialog, null);
            } else if (again && System.currentTimeMillis() - changed > SHOT_AGAIN_MS) {
                screenshot(top, dialog, shot);   // again, once pictures and late text have arrived
                again = false;
                if (!typed && top instanceof LoginActivity && dialog == null) {
                    ((EditText) top.findViewById(R.id.login_email_field)).setText(user);
                    ((EditText) top.findViewById(R.id.login_password_field)).setText(password);
                    screenshot(top, null, null);
                    top.findViewById(R.id.login_okbutton).performClick();
                    typed = true;
                    changed = System.currentTimeMillis();
                }
            }
        }
        System.out.println(stack.isEmpty() ? "The app closed." : "Settled on " + stack.get(stack.size() - 1).get().getClass().getSimpleName()
                + "; " + shots + " screens in " + SCREENS);
    }

    /** Starts the activity an intent names, if it is one of the app's; anything else is only told. */
    private void launch(Intent intent) throws Exception {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Unlike Android, an intent that resolves to another package or to nothing is not
        // delivered anywhere; it is only printed.
        if (target == null || !target.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            System.out.println("The app asks the system for: " + intent);
            return;
        }
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent).setup());
        if (stack.size() > 1) stack.get(stack.size() - 2).stop();
    }

    private static void startService(Application app, Intent intent) throws Exception {
        ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
        if (target == null) return;
        Class<? extends Service> type = Class.forName(target.serviceInfo.name).asSubclass(Service.class);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        System.out.println("Service " + type.getSimpleName() + " started");
    }

    /** Ends the activities that finished; the one below the top comes back. */
    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            c.pause().stop().destroy();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** The last dialog shown over this activity that is still showing. */
    private static Dialog topDialog(Activity activity) {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == activity) top = d;
        }
        return top;
    }

    /** Draws the activity's window, and a dialog over it, into a PNG; a new file unless one is given. */
    private File screenshot(Activity activity, Dialog dialog, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        if (file == null) {
            file = new File(SCREENS, String.format("%02d-%s%s.png", ++shots, activity.getClass().getSimpleName(), dialog == null ? "" : "-dialog"));
            System.out.println("Screen " + file.getName());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
